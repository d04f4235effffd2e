/*
 * Holds the export settings and moves them between an XML file, the workspace and a JSONExporter.
 * load parses the XML, then fills the fields inside a workspace job that holds the workspace root
 * rule. That job resolves paths and name patterns to workspace resources. save writes the same
 * element shape back through createDocument, and apply hands the settings to an exporter. Setters
 * return this so calls can be chained.
 */
package com.hcl.design.room.exporter.ui.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkingSet;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Configuration {

	/**
	 * Identifies a working set by name and label only, so a working set read from XML and a live
	 * one with the same two strings share one map entry; a null name or label is stored as an
	 * empty string.
	 */
	public static final class WorkingSetRef implements Comparable<WorkingSetRef> {

		public final String name;
		public final String label;
		/**
		 * Computed once, because both strings are final; it covers the same two strings that
		 * equals compares, so equal refs have equal hashes.
		 */
		public final int hashCode;

		public WorkingSetRef(String name, String label) {
			this.name = name != null ? name : "";
			this.label = label != null ? label : "";
			this.hashCode = Arrays.hashCode(new String[] { name, label });
		}

		public WorkingSetRef(IWorkingSet ws) {
			this.name = ws.getName() != null ? ws.getName() : "";
			this.label = ws.getLabel() != null ? ws.getLabel() : "";
			this.hashCode = Arrays.hashCode(new String[] { name, label });
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj.getClass() == WorkingSetRef.class) {
				WorkingSetRef other = (WorkingSetRef) obj;
				if (!other.name.equals(name))
					return false;
				if (!other.label.equals(label))
					return false;
				return true;
			}
			if (this == obj)
				return true;
			return false;
		}

		@Override
		public int compareTo(WorkingSetRef other) {
			if (other == this)
				return 0;
			// Orders by name followed by label as one string; for example ("A","x") sorts before
			// ("B","a") because "Ax" is less than "Ba".
			return (name + label).compareTo(other.name + other.label);
		}

	}

	static final String ROOT = "drexport";
	String designName = "Design";
	String serverURL;
	String filter;
	String extraSettings;
	/**
	 * Overwritten by load with the file's logFile attribute, which becomes an empty string if the
	 * attribute is absent.
	 */
	String logFile = "${workspace_loc}/drexport.log";
	String localConfiguration;
	boolean insecure = false;
	/**
	 * Directly chosen resources in insertion order; the set drops duplicates.
	 */
	final Set<IResource> resources = new LinkedHashSet<IResource>();
	/**
	 * Resources per working set; addWorkingSets and init merge a repeated working set into its
	 * existing entry through computeIfAbsent.
	 */
	final Map<WorkingSetRef, Set<IResource>> workingSets = new LinkedHashMap<>();
	/**
	 * Lazily filled list of every existing .emx and .efx file in the workspace; getAllResources
	 * builds it on the first pattern lookup, and this class does not clear it.
	 */
	final List<IResource> allResources = new ArrayList<>();

	/**
	 * Creates default configuration.
	 */
	public Configuration() {
	}

	public Configuration setDesignName(String name) {
		this.designName = name;
		return this;
	}

	public Configuration setServerURL(String url) {
		this.serverURL = url;
		return this;
	}

	public Configuration setFilter(String pattern) {
		this.filter = pattern;
		return this;
	}

	public Configuration setExtraSettings(String settings) {
		this.extraSettings = settings;
		return this;
	}

	public Configuration setLogFile(String file) {
		this.logFile = file;
		return this;
	}

	public Configuration addResources(Collection<? extends IResource> resources) {
		this.resources.addAll(resources);
		return this;
	}

	/**
	 * A null map is ignored; resources for a working set already present are added to that set
	 * rather than replacing it.
	 */
	public Configuration addWorkingSets(Map<IWorkingSet, Set<IResource>> map) {
		if (map == null)
			return this;
		map.forEach((ws, resourceSet) -> {
			Set<IResource> set = this.workingSets.computeIfAbsent(new WorkingSetRef(ws), key -> new LinkedHashSet<>());
			set.addAll(resourceSet);
		});
		return this;
	}

	/**
	 * Does the same merging as addWorkingSets, but into a fresh map, leaving this configuration
	 * untouched.
	 */
	public static Map<WorkingSetRef, Set<IResource>> convert(Map<IWorkingSet, Set<IResource>> map) {
		Map<WorkingSetRef, Set<IResource>> result = new LinkedHashMap<>();
		map.forEach((ws, resourceSet) -> {
			Set<IResource> set = result.computeIfAbsent(new WorkingSetRef(ws), key -> new LinkedHashSet<>());
			set.addAll(resourceSet);
		});
		return result;
	}

	/**
	 * Streams only the directly chosen resources; working-set members and the pattern cache are
	 * not included.
	 */
	public Stream<IResource> allResources() {
		return resources.stream();
	}

	/**
	 * Rewrites an absolute path under the workspace location as ${workspace_loc}/relative; for
	 * example, with the workspace at /ws, " /ws/logs/a.log " becomes ${workspace_loc}/logs/a.log.
	 * A path outside the workspace comes back trimmed but otherwise unchanged, and null stays
	 * null.
	 */
	public static String fixPath(String path) {
		if (path == null)
			return path;
		path = path.trim();
		IPath userPath = new Path(path);
		IPath root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		if (root.isPrefixOf(userPath))
			return "${workspace_loc}/" + userPath.makeRelativeTo(root).toString();
		return path;
	}

	/**
	 * Picks a handle type from the path's shape alone: one segment gives a project, a non-empty
	 * extension gives a file, and anything else gives a folder. For example, /P/m/model.emx is a
	 * file and /P/m is a folder. The handle need not exist.
	 */
	public static IResource resolve(String res) {
		IPath path = new Path(res);
		if (path.segmentCount() == 1)
			return ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0));
		if (path.getFileExtension() != null && path.getFileExtension().length() > 0)
			return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		return ResourcesPlugin.getWorkspace().getRoot().getFolder(path);
	}

	public Configuration load(java.nio.file.Path path) throws IOException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A DOCTYPE anywhere in the file makes parse fail, so no DTD or entity declarations
			// are processed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document doc = builder.parse(Files.newInputStream(path));
			WorkspaceJob job = new WorkspaceJob("Loading configuration") {

				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
					monitor.beginTask("Parsing configuration", -1);
					init(doc, Configuration.this, monitor);
					monitor.done();
					return Status.OK_STATUS;
				}
			};
			// Holding the root rule keeps other workspace changes from running while init resolves
			// paths and walks the resource tree.
			job.setRule(ResourcesPlugin.getWorkspace().getRoot());
			job.schedule();
			// Blocks until init has finished, so the fields are filled when load returns; a
			// failure of init is in the job's result and thrown from here.
			job.join();
			if (!job.getResult().isOK())
				throw new CoreException(job.getResult());
			return this;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// An IOException passes through unchanged; a parser, job or init failure is wrapped in
			// an IOException carrying the original as its cause.
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Works like the Path overload, except that the name goes through openStream, so the
	 * ${workspace_loc} prefix written by fixPath is expanded first.
	 */
	public Configuration load(String file) throws IOException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document doc = builder.parse(this.openStream(file));
			WorkspaceJob job = new WorkspaceJob("Loading configuration") {

				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
					monitor.beginTask("Parsing configuration", -1);
					init(doc, Configuration.this, monitor);
					monitor.done();
					return Status.OK_STATUS;
				}
			};
			job.setRule(ResourcesPlugin.getWorkspace().getRoot());
			job.schedule();
			job.join();
			if (!job.getResult().isOK())
				throw new CoreException(job.getResult());
			return this;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sets the fields of this configuration from the root's attributes and from the root's direct
	 * child elements. A missing attribute yields an empty string, not null. insecure is true only
	 * when the attribute is present and reads "true" in any case. Resources and working sets are
	 * added to whatever is already held.
	 */
	void init(Document doc, Configuration config, IProgressMonitor monitor) throws DOMException {
		doc.getDocumentElement().normalize();
		Element root = doc.getDocumentElement();
		if (!root.getNodeName().equals(ROOT))
			throw new IllegalStateException("Unexpected root node: " + root.getNodeName());
		this.designName = root.getAttribute("designName");
		this.serverURL = root.getAttribute("serverURL");
		this.logFile = root.getAttribute("logFile");
		this.insecure = root.hasAttribute("insecure") && Boolean.parseBoolean(root.getAttribute("insecure"));
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if (element.getTagName().equals("extraSettings"))
					this.extraSettings = element.getTextContent();
				if (element.getTagName().equals("filter"))
					this.filter = element.getTextContent();
				if (element.getTagName().equals("resources"))
					this.loadResources(element.getElementsByTagName("resource"), this.resources);
				if (element.getTagName().equals("workingSets")) {
					NodeList ws = element.getElementsByTagName("workingSet");
					for (int k = 0; k < ws.getLength(); k++) {
						Element xmlWS = (Element) ws.item(k);
						WorkingSetRef ref = new WorkingSetRef(xmlWS.getAttribute("name"), xmlWS.getAttribute("label"));
						Set<IResource> set = this.workingSets.computeIfAbsent(ref, key -> new LinkedHashSet<>());
						loadResources(xmlWS.getElementsByTagName("resource"), set);
					}
				}
				if (element.getTagName().equals("localConfiguration")) {
					this.localConfiguration = element.getAttribute("name");
				}
				// Advances once per element child against an unknown total, because beginTask was
				// given -1.
				monitor.worked(1);
			}
		}
	}

	/**
	 * A resource element may carry a pattern, a path or both. A pattern adds each matching .emx or
	 * .efx file, while a path adds a handle from resolve whether or not it exists. An element with
	 * neither adds nothing.
	 */
	void loadResources(NodeList list, Collection<IResource> collection) throws DOMException {
		if (list == null || collection == null)
			return;
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String path = element.hasAttribute("path") ? element.getAttribute("path") : null;
			String pattern = element.hasAttribute("pattern") ? element.getAttribute("pattern") : null;
			if (pattern != null) {
				collection.addAll(this.find(pattern.trim()));
			}
			if (path != null) {
				IResource res = Configuration.resolve(path);
				collection.add(res);
			}
		}
	}

	/**
	 * Each candidate's full path, for example /Proj/models/a.emx, must match the regex built from
	 * the pattern as a whole. A pattern that fails to compile gives an empty result.
	 */
	Collection<? extends IResource> find(String pattern) {
		Set<IResource> result = new LinkedHashSet<>();
		try {
			Pattern regex = Pattern.compile(TextUtils.asRegex(true, pattern));
			this.getAllResources().forEach(res -> {
				String path = res.getFullPath().toString();
				Matcher m = regex.matcher(path);
				if (m.matches())
					result.add(res);
			});
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

	/**
	 * The first call walks the whole workspace tree and keeps existing files whose extension is
	 * emx or efx in any case; later calls return the cached list. If nothing is found, the list
	 * stays empty and the next call walks the tree again.
	 */
	List<IResource> getAllResources() {
		if (!this.allResources.isEmpty())
			return this.allResources;
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
				@Override
				public boolean visit(IResource resource) throws CoreException {
					if (resource instanceof IFile && resource.exists()) {
						String ext = resource.getFileExtension();
						if ("emx".equalsIgnoreCase(ext) || "efx".equalsIgnoreCase(ext))
							allResources.add(resource);
					}
					// Returning true makes the visitor descend into the children of projects and
					// folders.
					return true;
				}
			});
		} catch (Exception e) {
		}
		return this.allResources;
	}

	/**
	 * Replaces each ${workspace_loc} with the workspace's file-system location, then opens the
	 * trimmed path. For example, with the workspace at /ws, ${workspace_loc}/cfg.xml opens
	 * /ws/cfg.xml.
	 */
	InputStream openStream(String file) throws IOException {
		file = file.replace("${workspace_loc}", ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
		return Files.newInputStream(Paths.get(file.trim()));
	}

	/**
	 * Writes createDocument's XML, indented, to the file, creating or truncating it. Unlike
	 * load(String), no ${workspace_loc} expansion happens here. Any failure becomes an
	 * IOException, and the stream is closed either way.
	 */
	public void save(String file) throws IOException {
		OutputStream out = null;
		try {
			java.nio.file.Path path = Paths.get(file);
			Document document = createDocument();
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(out = Files.newOutputStream(path));
			transformer.transform(source, result);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (out != null)
				out.close();
		}
	}

	Document createDocument() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element root = doc.createElement(ROOT);
		doc.appendChild(root);
		root.setAttribute("designName", this.designName);
		root.setAttribute("serverURL", this.serverURL);
		root.setAttribute("logFile", this.logFile);
		root.setAttribute("insecure", String.valueOf(this.insecure));
		if (this.extraSettings != null) {
			Element element = doc.createElement("extraSettings");
			root.appendChild(element);
			element.setTextContent(this.extraSettings);
		}
		if (this.filter != null) {
			Element element = doc.createElement("filter");
			root.appendChild(element);
			element.setTextContent(this.filter);
		}
		Element xmlResources = doc.createElement("resources");
		root.appendChild(xmlResources);
		// Only each resource's full path is written, so a pattern it was found by is not kept;
		// load reads these back as path entries.
		for (IResource res : this.resources) {
			Element xml = doc.createElement("resource");
			xml.setAttribute("path", res.getFullPath().toString());
			xmlResources.appendChild(xml);
		}

		Element xmlWS = doc.createElement("workingSets");
		root.appendChild(xmlWS);
		for (Map.Entry<WorkingSetRef, Set<IResource>> entry : this.workingSets.entrySet()) {
			Element xmlEntry = (Element) xmlWS.appendChild(doc.createElement("workingSet"));
			xmlEntry.setAttribute("name", entry.getKey().name);
			xmlEntry.setAttribute("label", entry.getKey().label);
			for (IResource res : entry.getValue()) {
				// Only files and projects in a working set are saved; folder members are left out
				// of the written file.
				if (res instanceof IFile || res instanceof IProject) {
					Element xml = doc.createElement("resource");
					xml.setAttribute("path", res.getFullPath().toString());
					xmlEntry.appendChild(xml);
				}
			}
		}

		if(this.localConfiguration != null) {
			Element activeGC = doc.createElement("localConfiguration");
			root.appendChild(activeGC);
			activeGC.setAttribute("name", this.localConfiguration);
		}

		return doc;
	}

	public Configuration setInsecure(boolean value) {
		this.insecure = value;
		return this;
	}

	public Configuration setLocalConfiguration(String name) {
		this.localConfiguration = name;
		return this;
	}

	/**
	 * Hands every stored setting except the pattern cache to the exporter in one chain and always
	 * turns log clearing on. The chain relies on each exporter setter returning the exporter.
	 */
	public JSONExporter apply(JSONExporter exporter) {
		return exporter.setTargetURL(this.serverURL).setResources(this.resources).setDesignName(this.designName)
				.setFilter(this.filter).setLogFile(this.logFile).setClearLog(true)
				.setExtraSettings(this.extraSettings).setWorkingSets(this.workingSets)
				.setLocalConfiguration(this.localConfiguration).setInsecure(this.insecure);
	}

}
