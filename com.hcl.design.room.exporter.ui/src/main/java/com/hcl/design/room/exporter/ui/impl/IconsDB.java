/*
 * Collects icons for model elements as gzip-compressed bytes keyed by their SHA-1 hex, so each
 * distinct icon is stored once and elements share a reference string. A stereotype uses its
 * profile icon bytes when it has any. Otherwise the GMF icon service gives an SWT image, which is
 * encoded as PNG, gzipped and cached by image. getIcons returns the entries in first-seen order.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;
import com.ibm.xtools.modeler.ui.UMLProfileUtility;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.common.ui.services.icon.IconOptions;
import org.eclipse.gmf.runtime.common.ui.services.icon.IconService;
import org.eclipse.gmf.runtime.emf.core.util.EObjectAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.uml2.uml.Stereotype;

public class IconsDB {

	/**
	 * Equality and hash use only ref, the hex digest, so entries with the same digest count as one
	 * icon.
	 */
	public static final class Data {
		final String ref;
		final byte[] data;

		Data(String ref, byte[] data) {
			this.ref = ref;
			this.data = data;
		}

		@Override
		public boolean equals(Object v) {
			if (v.getClass() == Data.class) {
				return ((Data) v).ref.equals(this.ref);
			}
			if (this == v) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return ref.hashCode();
		}
	}

	final JSONExporter exporter;

	final Map<Image, Data> image2Data = new HashMap<>();
	final Map<String, Data> ref2Data = new LinkedHashMap<>();

	public IconsDB(JSONExporter exporter) {
		this.exporter = exporter;
	}

	public String iconRef(EObject eObject) {
		try {
			if (eObject instanceof Stereotype) {
				// Stereotype icons are not cached by object; each call zips and hashes them again.
				byte[] iconBytes = zip(UMLProfileUtility.getIcon((Stereotype)eObject));
				if (iconBytes != null && iconBytes.length > 0) {
					Data tmp = new Data(HashUtils.sha1(iconBytes), iconBytes);
					// Keeps the first Data stored for a digest; the returned ref is the same
					// either way.
					ref2Data.computeIfAbsent(tmp.ref, (k)-> {return tmp; });
					return tmp.ref;
				}
			}
			Image image = IconService.getInstance().getIcon(new EObjectAdapter(eObject),
					IconOptions.GET_STEREOTYPE_IMAGE_FOR_ELEMENT.intValue());
			if (image == null) {
				return null;
			}
			// An image seen before skips the PNG encoding and hashing.
			Data data = image2Data.get(image);
			if (data != null) {
				return data.ref;
			}
			byte[] bytes = toByteArray(image);
			Data tmp = new Data(HashUtils.sha1(bytes), bytes);
			// Different images with identical encoded bytes share one entry, and image2Data points
			// at that entry.
			data = ref2Data.computeIfAbsent(tmp.ref, (k)-> {return tmp; });
			image2Data.put(image, data);
			return data.ref;
		} catch (Throwable e) {
			// Any Throwable is printed to the exporter's log stream and gives null, so the element
			// gets no icon reference.
			e.printStackTrace(exporter.log);
		}
		return null;
	}

	public Collection<Data> getIcons() {
		return ref2Data.values();
	}

	/**
	 * Returns null for null or empty input or on a write error; iconRef then falls through to the
	 * icon service.
	 */
	static byte[] zip(byte[] bytes) {
		if (bytes != null && bytes.length != 0) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				GZIPOutputStream gzout = new GZIPOutputStream(bout);
				gzout.write(bytes);
				gzout.close();
				return bout.toByteArray();
			} catch (Exception e) {
			}
		}
		return null;
	}

	static byte[] toByteArray(Image image) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gzout = new GZIPOutputStream(bout);
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(gzout, SWT.IMAGE_PNG);
			gzout.close();
			return bout.toByteArray();
		} catch (Exception e) {
			ExporterUIPlugin.log(e.getLocalizedMessage(), e);
			// Every failure returns the same one-byte zero array, so all failed images hash to one
			// shared entry.
			return new byte[1];
		}
	}
}
