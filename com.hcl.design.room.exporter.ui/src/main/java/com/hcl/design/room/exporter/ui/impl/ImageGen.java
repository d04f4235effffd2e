/*
 * Produces the image for one diagram. The cache id is computed at construction. A cached file is
 * reused unless the diagram is an interaction diagram; otherwise an SVG is generated into the
 * exporter's temporary file on the thread `SyncUtils.syncExec` runs on. The image is then either
 * copied into an `images` folder of the export store under its id (`externalImage`) or returned as
 * gzip-compressed bytes (`embedData`).
 */
package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;
import com.hcl.design.room.exporter.ui.svggen.Utils;
import com.ibm.xtools.modeler.ui.UMLModeler;
import com.ibm.xtools.uml.ui.diagram.internal.UMLDiagramHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * Exports an image for each diagram.
 */
public class ImageGen {
	public static final String DEFAULT_FORMAT = "svg";
	public static final String IMAGE_FOLDER = "images";

	final UMLDiagramHelper helper = (UMLDiagramHelper) UMLModeler.getUMLDiagramHelper();

	final String id;
	final Diagram diagram;
	/**
	 * Null when the exporter has no temporary image file. Both entry points then log and return
	 * null without generating anything.
	 */
	final IPath file;
	final JSONExporter exporter;
	/**
	 * Set from inside the runnable handed to syncExec and read afterwards, which needs a mutable
	 * holder visible across that boundary.
	 */
	final AtomicBoolean done = new AtomicBoolean(false);

	public ImageGen(JSONExporter exporter, Diagram diagram) {
		this.diagram = diagram;
		this.exporter = exporter;
		this.file = exporter.tempImageFile != null ? new Path(exporter.tempImageFile.toFile().getAbsolutePath()) : null;
		this.id = exporter.imageCache.sha1(diagram);
	}

	/**
	 * Returns the relative reference "images/<id>". An existing file with the same id is kept,
	 * since an equal id means equal content and settings.
	 */
	public String externalImage(IProgressMonitor monitor) {
		if (file == null) {
			exporter.log("Unable to create temporary file for image generation");
			return null;
		}
		java.nio.file.Path imageFile = makeImage(monitor);
		try {
			File container = new File(exporter.fsStore, IMAGE_FOLDER);
			container.mkdir();
			java.nio.file.Path target = container.toPath().resolve(id);
			if (!Files.exists(target)) {
				Files.copy(imageFile, target);
			}
			return IMAGE_FOLDER + "/" + id;
		} catch (Exception e) {
			exporter.log("Cant read generated image from %s", exporter.tempImageFile);
			e.printStackTrace(exporter.log);
		}
		return null;
	}

	public byte[] embedData(IProgressMonitor monitor) {
		if (file == null) {
			exporter.log("Unable to create temporary file for image generation");
			return null;
		}

		java.nio.file.Path imageFile = makeImage(monitor);

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The stream is closed before toByteArray is called so the gzip trailer is already
			// written into the buffer.
			try (GZIPOutputStream out = new GZIPOutputStream(bout, 1024 * 1024)) {
				Files.copy(imageFile, out);
			}
			byte[] result = bout.toByteArray();
			return result;
		} catch (Exception e) {
			exporter.log("Cant read generated image from %s", exporter.tempImageFile);
			e.printStackTrace(exporter.log);
		}
		return null;
	}

	/**
	 * Returns the cached image or generates the image into the temporary file.
	 * 
	 * @param monitor the progress monitor
	 * @return the image file, or null when generating it failed
	 */
	java.nio.file.Path makeImage(IProgressMonitor monitor) {
		// `cached` is null when caching is off. It is still passed to `storeFile`, which then does
		// nothing.
		java.nio.file.Path cached = exporter.imageCache.getImageFile(id);
		// Interaction diagrams are hashed only by URI, so their cached image could be stale; they
		// are always regenerated.
		if (!ImageCache.isInteractionDiagram(diagram) && cached != null && Files.exists(cached)) {
			return cached;
		}
		// generate file
		SyncUtils.syncExec(() -> {
			try {
				Utils.generateSVGForDiagram(diagram, file, new SubProgressMonitor(monitor, 1),
						helper.getPreferencesHint(), id, exporter);
				done.set(true);
				exporter.imageCache.storeFile(file.toFile().toPath(), cached);
			} catch (Exception e) {
				ExporterUIPlugin.log(e);
			}
		});
		// A failed generation leaves no image for this diagram rather than the temporary file's
		// content from an earlier one.
		return done.get() ? file.toFile().toPath() : null;
	}
}
