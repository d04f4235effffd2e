/*
 * Computes a SHA-1 fingerprint of a diagram and uses its hex form as a file name in an image cache
 * folder. The fingerprint covers the diagram's persisted notation content, each semantic element
 * its views show (with stereotype applications, keywords and contained children), the exporter's
 * encoded configuration and its ID mode. Results are memoized per diagram and per stereotype. The
 * `visited` set is shared by every recursive step and is cleared once per diagram hash.
 * `getImageFile` maps an id to a nested path under the lazily resolved cache folder, `storeFile`
 * copies a generated image there, and `clean` deletes the whole folder.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EDataTypeEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Computes an image hash for a given diagram. The hash is used as a file name in a cache folder.
 * 
 * If the cached image for the given diagram exists the cache is used as the image provider. Otherwise a new image must
 * be generated and placed in the cache.
 */
public class ImageCache {

	/**
	 * Passing this value, in any letter case, as the exporter's image cache path selects an
	 * `images` folder under the plugin's state location instead of a literal path.
	 */
	public static final String DEFAULT_VALUE = "local";

	final JSONExporter exporter;
	/**
	 * Memo of finished diagram ids. Entries are only ever added, so a diagram keeps its first id
	 * for the life of this instance; a failed hash is stored as "0" too.
	 */
	final Map<Diagram, String> diagramHash = new HashMap<>();
	final Map<Stereotype, String> stereotypeSHA = new HashMap<>();
	/**
	 * Resolved on the first `getImageFile` call and reused afterwards, so later changes to the
	 * exporter's path are not seen there.
	 */
	Path cachePath;
	final AtomicBoolean logged = new AtomicBoolean(false);
	/**
	 * Objects already fed into the digest. It guards the recursion against reference cycles, and
	 * nested stereotype hashing shares it with the diagram hash in progress.
	 */
	final Set<EObject> visited = new HashSet<>();

	public ImageCache(JSONExporter exporter) {
		this.exporter = exporter;
	}

	/**
	 * Hashes a stereotype's own structure once and caches the hex string. If digesting fails, the
	 * hex of the URI fragment's bytes is used instead, so the result is still stable per
	 * stereotype.
	 */
	String stereotypeSHA1(Stereotype stereotype) {
		if (stereotype == null) {
			return "null";
		}
		String result = stereotypeSHA.get(stereotype);
		if (result != null) {
			return result;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			sha1(stereotype, md);
			byte[] digest = md.digest();
			result = HashUtils.bytesToHexString(digest);
		} catch (Exception e) {
			byte[] bytes = EcoreUtil.getURI(stereotype).fragment().getBytes();
			result = HashUtils.bytesToHexString(bytes);
		}
		stereotypeSHA.put(stereotype, result);
		return result;
	}

	/**
	 * Feeds one semantic object into the digest. Its URI segments go in first, then (for a
	 * non-proxy object seen for the first time) its stereotype applications, keywords, persisted
	 * attribute values and references.
	 */
	void sha1(EObject eobj, MessageDigest md) {
		if (eobj == null) {
			return;
		}
		if (eobj instanceof EAnnotation) {
			return;
		}
		// The URI is digested before the visited check, so an object reached twice still adds its
		// location each time, though its content is added only once.
		URI uri = EcoreUtil.getURI(eobj);
		uri.segmentsList().forEach(seg -> md.update(seg.getBytes()));
		if (eobj.eIsProxy()) {
			return;
		}
		if (!visited.add(eobj)) {
			return;
		}
		if (eobj instanceof Element) {
			Element element = (Element) eobj;
			element.getStereotypeApplications().forEach(appl -> {
				md.update(stereotypeSHA1(UMLUtil.getStereotype(appl)).getBytes());

				sha1(appl, md);

			});
			element.getKeywords().forEach(k -> md.update(k.getBytes()));

		}

		eobj.eClass().getEAllAttributes().forEach(attr -> {
			// Only persisted, explicitly set values count. Changes to derived or transient state
			// therefore do not change the id.
			if (attr.isDerived() || attr.isTransient() || !eobj.eIsSet(attr)) {
				return;
			}
			EDataType type = attr.getEAttributeType();
			EFactory factory = type.getEPackage().getEFactoryInstance();
			Object value = eobj.eGet(attr);
			if (value == null) {
				return;
			}
			try {
				if (value instanceof EDataTypeEList<?>) {
					EDataTypeEList<?> lst = (EDataTypeEList<?>) value;
					for (Object v : lst) {
						String text = factory.convertToString(type, v);
						md.update(text.getBytes());
					}
				} else {
					String text = factory.convertToString(type, value);
					// Empty and null string forms add nothing, so an empty value hashes the same
					// as no value.
					if ((text != null) && (text.length() > 0)) {
						md.update(text.getBytes());
					}
				}
			} catch (Exception e) {
				md.update(value.toString().getBytes());
				ExporterUIPlugin.log(e);
			}
		});
		eobj.eClass().getEAllReferences().forEach(ref -> {
			if (ref.isDerived() || ref.isTransient() || !eobj.eIsSet(ref)) {
				return;
			}
			// Container references are skipped so the walk never climbs to the owner and re-hashes
			// the whole model.
			if (ref.isContainer()) {
				return;
			}
			// Passing false keeps proxies unresolved. Unloaded targets are then hashed by their
			// proxy URI, and loading resources is avoided.
			Object value = eobj.eGet(ref, false);
			if (value instanceof InternalEList) {
				InternalEList<?> lst = (InternalEList<?>) value;
				Iterator<?> it = lst.basicIterator();
				while (it.hasNext()) {
					EObject proxy = (EObject) it.next();
					if (null != proxy && proxy.eIsProxy()) {
						((InternalEObject) proxy).eProxyURI().segmentsList()
								.forEach(seg -> md.update(seg.getBytes()));
					} else if (null != proxy) {
						// Contained children are hashed in depth. Plain references contribute only
						// the target's URI, so edits inside a referenced object do not change this
						// hash.
						if (ref.isContainment()) {
							sha1(proxy, md);
						} else {
							URI id = EcoreUtil.getURI(proxy);
							if (id != null) {
								id.segmentsList().forEach(seg -> md.update(seg.getBytes()));
							}
						}
					}
				}
			} else if (value instanceof EObject) {
				if (ref.isContainment()) {
					sha1((EObject) value, md);
				} else {
					URI id = EcoreUtil.getURI((EObject) value);
					id.segmentsList().forEach(seg -> md.update(seg.getBytes()));
				}
			}
		});
	}

	public static boolean isInteractionDiagram(Diagram d) {
		return d.getElement() instanceof Interaction;
	}

	/**
	 * Returns "0" for a null diagram or on any failure. Otherwise the hex of a SHA-1 over either
	 * the URI segments alone or the full content walk, followed by the exporter's configuration
	 * and ID mode, so changing export settings yields a different id.
	 */
	public String sha1(Diagram diagram) {
		if (diagram == null) {
			return "0";
		}
		String result = diagramHash.get(diagram);
		if (result != null) {
			return result;
		}
		try {
			URI uri = EcoreUtil.getURI(diagram);
			Set<EObject> semantics = new LinkedHashSet<>();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			if (uri.isPlatformPlugin() || "pathmap".equals(uri.scheme()) || isInteractionDiagram(diagram)) {
				// plugin, pathmap and interaction diagrams - use the input URI's segments
				uri.segmentsList().forEach(seg -> md.update(seg.getBytes()));
			} else {
				// Each diagram starts with an empty visited set, so objects seen while hashing
				// another diagram are hashed again here.
				visited.clear();
				sha1(diagram, semantics, md);
			}
			md.update(exporter.getEncodedConfiguration());
			md.update(exporter.getIDMode().getBytes());

			byte[] digest = md.digest();
			result = HashUtils.bytesToHexString(digest);
		} catch (Exception e) {
			ExporterUIPlugin.log(e);
			result = "0";
		}
		diagramHash.put(diagram, result);
		return result;
	}

	/**
	 * Walks every object contained in the diagram (not the diagram object itself). Each attribute
	 * is hashed as above, and each distinct view element is hashed once through the semantics set.
	 * For references, only proxies contribute, via their URIs; containment is skipped because the
	 * content walk already visits those objects.
	 */
	void sha1(Diagram diagram, Set<EObject> semantics, MessageDigest md) {
		diagram.eAllContents().forEachRemaining(eobj -> {
			eobj.eClass().getEAllAttributes().forEach(attr -> {
				if (attr.isDerived() || attr.isTransient() || !eobj.eIsSet(attr)) {
					return;
				}
				EDataType type = attr.getEAttributeType();
				EFactory factory = type.getEPackage().getEFactoryInstance();
				Object value = eobj.eGet(attr);
				if (value == null) {
					return;
				}
				try {
					if (value instanceof EDataTypeEList<?>) {
						EDataTypeEList<?> lst = (EDataTypeEList<?>) value;
						for (Object v : lst) {
							String text = factory.convertToString(type, v);
							md.update(text.getBytes());
						}
					} else {
						String text = factory.convertToString(type, value);
						if ((text != null) && (text.length() > 0)) {
							md.update(text.getBytes());
						}
					}
				} catch (Exception e) {
					md.update(value.toString().getBytes());
					ExporterUIPlugin.log(e);
				}
			});
			if (eobj instanceof View) {
				EObject semantic = ((View) eobj).getElement();
				if (semantics.add(semantic)) {
					sha1(semantic, md);
				}
			}
			eobj.eClass().getEAllReferences().forEach(ref -> {
				if (ref.isDerived() || ref.isTransient() || !eobj.eIsSet(ref)) {
					return;
				}
				if (ref.isContainment() || ref.isContainer()) {
					return;
				}
				Object value = eobj.eGet(ref, false);
				if (value instanceof InternalEList) {
					InternalEList<?> lst = (InternalEList<?>) value; // includes proxies
					Iterator<?> it = lst.basicIterator();
					while (it.hasNext()) {
						EObject proxy = (EObject) it.next();
						if (null != proxy && proxy.eIsProxy()) {
							((InternalEObject) proxy).eProxyURI().segmentsList()
									.forEach(seg -> md.update(seg.getBytes()));
						}
					}
				}
			});
		});
	}

	/**
	 * Computes the image file in the cache.
	 * 
	 * @param id the image id created by {@link #sha1(Diagram)}
	 * @return the image file in the cache
	 */
	public Path getImageFile(String id) {
		// Returns null when caching is disabled (no configured path), when the id is null, or when
		// the folder does not exist or is not a directory.
		if (id == null || exporter.imageCachePath == null) {
			return null;
		}
		if (cachePath == null) {
			cachePath = resolve(exporter.imageCachePath);
		}
		if (!Files.exists(cachePath) || !Files.isDirectory(cachePath)) {
			// not existing
			return null;
		}
		logCache();
		return resolveImagePath(cachePath, id);
	}

	Path resolveImagePath(Path root, String imageId) {
		// the id is split into nested folders of six characters each
		int chunkSize = 6;
		int start = 0;
		Path path = root;
		int end = start + chunkSize;
		// Worked example for a 40-character SHA-1 id: end runs 6, 12, …, 36, giving six
		// six-character folders. The remaining 4 characters become a seventh folder, and the file
		// inside is named with the full id. An id of "0" gives root/0/0.
		while (end < imageId.length()) {
			path = path.resolve(imageId.substring(start, end));
			start += chunkSize;
			end += chunkSize;
		}
		if (start < imageId.length()) {
			path = path.resolve(imageId.substring(start));
		}
				
		// The folders are created here so callers can copy straight to the returned path. If
		// creation fails, the flat path root/id is returned instead.
		try {
			Files.createDirectories(path);
		} catch (IOException e1) {
			return root.resolve(imageId);
		}

		return path.resolve(imageId);
	}

	void logCache() {
		// compareAndSet lets only the first call write the message, even when several calls race.
		if (logged.compareAndSet(false, true)) {
			if (cachePath != null) {
				exporter.log("Using %s as image cache", cachePath);
			} else {
				exporter.log("Image cache has been disabled");
			}
		}
	}

	Path resolve(String imageCachePath) {
		if (DEFAULT_VALUE.equalsIgnoreCase(imageCachePath)) {
			// Failure to create the folder is ignored here; `getImageFile` then sees no directory
			// and disables caching.
			Path p = ExporterUIPlugin.getDefault().getStateLocation().append("images").toFile().toPath();
			try {
				Files.createDirectories(p);
			} catch (IOException e) {
			}
			return p;
		}
		return Paths.get(imageCachePath);
	}

	/**
	 * Copies the given image file to the cache.
	 * 
	 * @param source the image file to copy
	 * @param target the target of the copy operation
	 */
	public void storeFile(Path source, Path target) {
		// A null target is what `getImageFile` returns when caching is off, so the copy is then
		// silently skipped.
		if (exporter.imageCachePath == null || source == null || target == null) {
			return;
		}
		try {
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clean(IProgressMonitor monitor) {
		// Resolves the path again rather than using `cachePath`, so it works before any image was
		// looked up.
		Path path = resolve(exporter.imageCachePath);
		if (Files.exists(path)) {
			JSONExporter.deleteTree(path.toFile(), monitor);
		}
	}
}
