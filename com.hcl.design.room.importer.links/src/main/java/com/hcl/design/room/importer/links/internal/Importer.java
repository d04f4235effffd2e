/*
 * Imports or reports links for a set of projects on a server, as a workbench busy-cursor job. For
 * each project it fetches recent links as Atom JSON and reads each link's subject as Turtle to
 * learn the model element's id and title. It then writes one CSV row to a report file or attaches
 * a URL comment carrying OSLC annotation details to the matching UML element. call() schedules
 * run() once on the UI thread, run() wraps each project's doImport in an editing-domain write, and
 * doImport calls migrate, which uses the inner Builder to find or create the comment. The log
 * stream from ImportLogger is shared by every method and closed after the job, while the report
 * stream lives only inside run().
 */
package com.hcl.design.room.importer.links.internal;

import com.hcl.design.room.importer.links.i18n.Messages;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.xtools.oslc.integration.core.OSLCDiscoveryService;
import com.ibm.xtools.oslc.integration.core.connection.Connection;
import com.ibm.xtools.oslc.integration.core.connection.ConnectionRegistry;
import com.ibm.xtools.oslc.integration.core.internal.connection.RmpsConnection;
import com.ibm.xtools.rmp.oslc.ui.OslcUrlUtil;
import com.ibm.xtools.rmpc.groups.IProjectData;
import com.ibm.xtools.rmpc.groups.IRmpsStreamService;
import com.ibm.xtools.rmpc.groups.IStreamData;
import com.ibm.xtools.rmpc.groups.RmpsStreamServiceFactory;
import com.ibm.xtools.rmpx.common.util.HttpUtils;
import com.ibm.xtools.rmpx.common.util.UriUtils;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicator;
import com.ibm.xtools.uml.msl.internal.operations.ElementOperations;
import com.ibm.xtools.uml.msl.internal.util.URLLinkUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.emf.core.edit.MRunnable;
import org.eclipse.gmf.runtime.emf.core.exceptions.MSLActionAbandonedException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

public class Importer implements IRunnableWithProgress {

	final OAuthCommunicator communicator;
	final IProjectData[] data;
	final String serverURL;
	final String user;

	/**
	 * Guards call() so that a given instance schedules its job at most once.
	 */
	final AtomicBoolean executed = new AtomicBoolean(false);
	/**
	 * True only when setReportMode got a non-null path; report mode writes CSV rows and changes no
	 * model.
	 */
	boolean reportMode = false;
	Path  	 reportFile;
	
	ImportLogger logger;
	PrintStream log;
	PrintStream reportOut;
	
	/**
	 * Counts links whose Builder chain ran; printed in the final import message.
	 */
	int migratedCounter = 0;
	
	public Importer(OAuthCommunicator communicator, IProjectData[] data, String serverURL, String user) throws IOException {
		this.communicator = communicator;
		this.data = data;
		this.serverURL = serverURL;
		this.user = user;
		this.logger = new ImportLogger();
		this.log = logger.getOutStream();
	}
	
	/**
	 * Must be called before call() to take effect; a null path switches report mode off again, and
	 * returning this allows chaining.
	 */
	public Importer setReportMode(Path file) {
		this.reportMode = file != null;
		this.reportFile = file;
		return this;
	}
	
	/**
	 * Later calls are no-ops because compareAndSet fails. The job is queued with asyncExec, so
	 * this returns at once, and the logger is closed in finally whether the job succeeds or fails.
	 */
	public void call() {
		if (executed.compareAndSet(false, true)) {
			Display.getDefault().asyncExec(() -> {
				try {
					PlatformUI.getWorkbench().getProgressService().busyCursorWhile(this);
				} catch (Exception e) {
					DRImportLinksPlugin.log(e.getLocalizedMessage(), e);
				} finally {
					logger.close();
				}
			});
		}
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		String title =  reportMode ? Messages.wzJobKindReport : Messages.wzJobKindImport;
		// Each project is worth 100 units, later split as 30 for fetching its links and 70 spread
		// over its links.
		monitor.beginTask(title, data.length*100);
		try {
			if (reportMode) {
				log("Generating report to %s",reportFile);
				// Opened before any project is processed, so the header is written once at the top
				// of the file.
				this.reportOut = new PrintStream(Files.newOutputStream(reportFile));
				reportHeader();
			}
			for (IProjectData it : data) {
				// A separate write action per project lets migrate change models; if one is
				// abandoned, the exception ends the loop and skips the remaining projects.
				MEditingDomain.INSTANCE.runAsWrite(new MRunnable() {
					public Object run() {
						doImport(it, SubMonitor.convert(monitor, it.getProjectName(), 100));
						return null;
					}
				});
			}
			if (reportMode) {
				log("Report generation completed");
			} else {
				log("Import completed. Migrated %d links", migratedCounter);
			}
		} catch (MSLActionAbandonedException | IOException e) {
			throw new InvocationTargetException(e);
		} finally {
			// Closes the report even when a project's write action was abandoned.
			if (reportOut != null) {reportOut.close();}
		}
	}

	void reportHeader() {
		reportOut.println("Project Uri,Project Name,Subject,Predicate,Object,Label,Subject Uri,RSA Uri");
	}
	
	/**
	 * Decodes percent-escapes, keeps the raw text if decoding fails, then encodes commas as %2C so
	 * CSV columns stay aligned. For example, "a%20b,c" becomes "a b,c" and then "a b%2Cc"; null or
	 * empty input becomes a single space.
	 */
	String escape(String line) { 
		if(line!=null && line.length()!=0) 
		{
			try {
				line = URLDecoder.decode(line, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			}
			if (line.indexOf(',')>=0)
				return line.replace(",", "%2C");
			else
				return line;			
		}
		else
			return " ";
	}
	
	@SuppressWarnings("unchecked")
	void doImport(IProjectData projectData, IProgressMonitor monitor) {
		
		try {
			IRmpsStreamService streamsService = RmpsStreamServiceFactory.create();
			// The default stream's URI is the configuration context for both the link query and
			// every subject fetch below.
			IStreamData defaultStream = streamsService.getDefaultStream(communicator, serverURL, projectData.getProjectId());

			String linkServiceUrl = serverURL;
			linkServiceUrl = UriUtils.appendSegmentToUrl(linkServiceUrl, "links/recent", false);
			linkServiceUrl = UriUtils.appendParamToUrl(linkServiceUrl, "projectUri", projectData.getProjectUri(), true);
			linkServiceUrl = UriUtils.appendParamToUrl(linkServiceUrl, "projectId", projectData.getProjectId(), true);
			linkServiceUrl = UriUtils.appendParamToUrl(linkServiceUrl, "oslc_config.context", defaultStream.getUri(), true);

			log("Fetching links from %s", linkServiceUrl);

			HttpGet linkServiceReq = new HttpGet(linkServiceUrl);
			linkServiceReq.addHeader("Accept", "application/atom+json");
			linkServiceReq.addHeader("X-ibm-rmps-internal", Boolean.TRUE.toString());

			HttpResponse linkServiceResp = communicator.execute(linkServiceReq);

			// The body is read fully into a map before the connection is released.
			Map<?,?> f = (Map<?, ?>) HttpUtils.retrieveObjectFromEntity(linkServiceResp.getEntity(),	Map.class);
			communicator.cleanupConnections(linkServiceResp);

			monitor.worked(30);

			List<Map<?,?>> entries = (List<Map<?, ?>>) getElements(f, "entry");
			if (entries == null || entries.isEmpty()) {
				log("No links found");	
				monitor.done();
				return;
			} 
			
			// The project URI for the annotations comes from the href of the feed's first "link"
			// element.
			String projectURI = getProjectURI((List<Map<?, ?>>) getElements(f, "link"));
			
			int total = entries.size(), counter = 0;
			int previous = 0;
			
			log("Fetched '%d' links", total);

			for (Map<?, ?> entry : entries) {
				// Cancelling returns for this project only; each later project still fetches its
				// links and then stops at this same check.
				if (monitor.isCanceled()) {
					log("Import has been canceled by user");
					return;
				}

				// Reads entry["content"][0]["oslc_am:Link"][0], taking the first item at each
				// level.
				Map<?, ?> content = getElement(entry, "content", "oslc_am:Link");

				String subject = getAttribute(content, "rdf:subject", "rdf:resource");
				String predicate= getAttribute(content, "rdf:predicate", "rdf:resource");
				String object = getAttribute(content, "rdf:object", "rdf:resource");
				String label =  getAttribute(content, "rdfs:label", "value");

				String subjectUrl = UriUtils.appendParamToUrl(subject, "oslc_config.context",  defaultStream.getUri(), true);

				// GET subject
				HttpGet httpGet = new HttpGet(subjectUrl);
				httpGet.addHeader("Accept", "application/x-turtle");				
				httpGet.addHeader("X-ibm-rmps-internal", Boolean.TRUE.toString());

				HttpResponse resp = communicator.execute(httpGet);
				Model model = ModelFactory.createDefaultModel();
				try {
					// A null base URI means relative URIs in the Turtle stay unresolved.
					model.read(resp.getEntity().getContent(),
							null, "Turtle");
				} finally {
					communicator.cleanupConnections(resp);
				}

				Resource subjectResource = model.createResource(subject);

				Property rdft_title = model
						.createProperty("http://purl.org/dc/terms/title");
				Property rdf_source = model
						.createProperty("http://purl.org/dc/terms/source");
				Property rdf_nick = model
						.createProperty("http://xmlns.com/foaf/0.1/nick");

				// Only the first value of each property is used. If one is missing, next() throws,
				// and the outer catch abandons the rest of this project.
				String subjectTitle = model
						.listObjectsOfProperty(subjectResource, rdft_title)
						.next().asLiteral().getString();
				String subjectId = model
						.listObjectsOfProperty(subjectResource, rdf_source)
						.next().asResource().getURI();
				// The element id is the source URI joined to the nick with "#"; for example,
				// source "m.emx" and nick "_a1" give "m.emx#_a1".
				subjectId += "#"
						+ model.listObjectsOfProperty(subjectResource,
								rdf_nick).next().asLiteral().getString();

				String mon = String.format("Processing link [%d/%d] %s %s:", counter+1, total, subjectTitle, subjectId);
				monitor.subTask(mon);

				if (reportMode) {
					// Cells follow the header's column order, with subjectId filling the "RSA Uri"
					// column.
					String[] cells = new String[]{projectData.getProjectUri(), projectData.getProjectName(), 
							subject, predicate, object, label, subjectUrl, subjectId};
					StringJoiner joiner = new StringJoiner(",");
					for (String it : cells) joiner.add(escape(it));
					reportOut.println(joiner.toString());										
				} else {
					DMLink dmLink = new DMLink(subjectId, predicate, object, subjectTitle, projectURI, label);
					
					log("Processing link [%d/%d]:", counter+1, total);
					logWithoutTime("%s",dmLink);
					
					migrate(monitor, dmLink);
					
					log("Done");
				}
				
				counter++;
				
				// Integer progress out of 70. With 200 links, counter 3 gives 1 unit, so units are
				// reported only when this value grows, and they total 70 after the last link.
				int work = counter * 70/total;
				
				if ((work-previous) > 0) {
					monitor.worked(work-previous);
					previous = work;					
				}
				
			}
			
			monitor.done();
		} catch (Exception e) {
			String msg = String.format("Failed to process links from %s", projectData.getProjectName()); 
			DRImportLinksPlugin.log(msg, e);
		}
	}
	
	/**
	 * Extracts the text between "projectUri=" and the next '&' in the first link's decoded href.
	 * For example, "...?projectUri=abc&x=1" gives "abc"; null comes back when the parameter is
	 * absent or is the last one.
	 */
	String getProjectURI(List<Map<?, ?>> m) {
		if (m == null || m.isEmpty())
			return null;
		
		Map<?, ?> item = m.get(0);
		
		String href = URI.decode(getAttribute(item, "href"));
		
		int begin = href.indexOf("projectUri=");
		int end = href.indexOf('&', begin);
		if (begin < 0 || end < 0) {
			return null;
		}
		
		return href.substring(begin + "projectUri=".length(), end);
	}

	/**
	 * Finds or creates a URL comment on an element, then fills in its display name, type, icon and
	 * OSLC annotation details through chained calls.
	 */
	class Builder {
		
		final String url;
		final Element context;
		boolean created = false;
		
		Comment comment;
		EAnnotation annotation;
		EObject  urlStereotype;		
		
		Builder(Element context, String url) {
			this.url = url;
			this.context = context;
			findExisting(context, url);

			// A comment matching the URL but lacking the URL stereotype is left as it is, and a
			// new comment is built beside it.
			if (comment == null || urlStereotype == null) {
				build(context, url);
			} else if (annotation == null) {
				// A URL comment made without the OSLC annotation gets one to hold the link.
				annotation = comment.createEAnnotation("com.ibm.xtools.rmp.oslc.annotation");
			}
		}

		void findExisting(Element context, String url) {
			// The early return exits only the lambda for one comment, so the first comment whose
			// trimmed body equals the URL is the one kept.
			context.getOwnedComments().forEach(comm -> {
				if (comment != null) {
					return;
				}
				if (comm.getBody() != null && url.equals(comm.getBody().trim())) {
					log("Found existing comment holding link. Performing update.");
					this.comment = comm;
					this.urlStereotype = URLLinkUtil.getURLStereotype(comment);
					this.annotation = comment.getEAnnotation("com.ibm.xtools.rmp.oslc.annotation");
				}
			});
		}

		void build(Element context, String url) {
			log("Creating new comment to hold link");
			comment = ElementOperations.createURL(context, url);
			urlStereotype = URLLinkUtil.getURLStereotype(comment);	
			// Adds the owning element as an annotated element of the new comment, in addition to
			// owning it.
			comment.getAnnotatedElements().add(context);
			annotation = comment.createEAnnotation("com.ibm.xtools.rmp.oslc.annotation");
			created = true;
		}
		
		/**
		 * A null project area leaves any detail already stored on the annotation unchanged.
		 */
		Builder projectArea(String pa) {
			if (pa != null) {
				annotation.getDetails().put("com.ibm.xtools.rmp.oslc.annotation.projectarea", pa);
			}
			return this;
		}

		/**
		 * Putting into the details map replaces an earlier value, so importing again updates an
		 * existing link rather than adding a second one.
		 */
		Builder oslcLinkType(String predicate) {
			annotation.getDetails().put("com.ibm.xtools.rmp.oslc.annotation.linktype", predicate);
			return this;
		}

		Builder server(String server) {
			annotation.getDetails().put("com.ibm.xtools.rmp.oslc.annotation.server", server);
			return this;
		}
		
		Builder linkType(String type) {
			URLLinkUtil.setURLType(comment, type);
			return this;
		}
		
		Builder displayName(String name) {
			URLLinkUtil.setURLDisplayName(comment, name);
			return this;
		}
		
		/**
		 * The icon is set only when image bytes were fetched, so a failed fetch keeps any earlier
		 * icon.
		 */
		Builder icon() {
			byte[] image = getImageData(url);
			if (image != null) {
				URLLinkUtil.setURLIcon(comment, image);
			}
			return this;
		}
	}

	void migrate(IProgressMonitor monitor, DMLink dmLink) {
		if (monitor.isCanceled()) {
			return;
		}
		
		EObject eObject = resolve(dmLink);
		
		// A proxy means the element's resource could not be resolved, so its links are skipped.
		if (eObject == null || eObject.eIsProxy()) {
			log("Cannot find element: %s. Ignoring related links", dmLink.rsaURI);
			return;
		}
		
		// migrate
		Element element = null;

		// Walks up the containment chain to the nearest UML Element and attaches the link there,
		// logging a warning.
		if (!(eObject instanceof Element)) {
			EObject container = eObject;
			for(; container != null; container = container.eContainer()) {
				if (container instanceof Element) {
					element = (Element) container;
					break;
				}
			}
			// The container is null only when the loop ran past the root without finding a UML
			// Element.
			if (container == null) {
				log("WARNING: Cannot create link from non-UML element: <%s>::<%s> %s. Unable to find UML context.", 
						eObject.eClass().getEPackage().getName(), eObject.eClass().getName(), dmLink.rsaURI);
			} else {
				log("WARNING: Moved link from non-UML element: <%s>::<%s> %s to <%s>::<%s> %s", 
						eObject.eClass().getEPackage().getName(), eObject.eClass().getName(), dmLink.rsaURI,
						container.eClass().getEPackage().getName(), container.eClass().getName(), EcoreUtil.getURI(container).toString());
			}
		} else {
			element = (Element) eObject;
		}
		
		if (element != null) {
			// The display name falls back to the target URL when the link has no description.
			new Builder(element, dmLink.object)
			.displayName(dmLink.targetDescription != null ? dmLink.targetDescription : dmLink.object)
			.linkType(dmLink.rsaLinkType())
			.server(dmLink.serverKey())
			.oslcLinkType(dmLink.linkType())
			.projectArea(dmLink.projectArea())		
			.icon();
			
			migratedCounter++;
		}
		
	}
	
	
	/**
	 * Loads the element's resource on demand; any exception yields null, which migrate treats as a
	 * missing element.
	 */
	EObject resolve(DMLink dmLink) {
		try {
			return MEditingDomain.INSTANCE.getResourceSet().getEObject(dmLink.eURI(), true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fetches an icon only through a registered RmpsConnection. It returns null when there is no
	 * such connection, no shape, no image, or any exception.
	 */
	byte[] getImageData(String resourceUrl) {
		Image icon = null;
		
		try {
			Connection conn = ConnectionRegistry.INSTANCE.findConnectionByElementURI(resourceUrl);
			if (conn instanceof RmpsConnection) {
				String resourceShape = OSLCDiscoveryService.getInstanceShape(((RmpsConnection)conn).getOAuthComm(), resourceUrl);  
				if (resourceShape != null) {	
					icon = OSLCDiscoveryService.getImageForResource(((RmpsConnection)conn).getOAuthComm(),  resourceUrl, resourceShape);
				}
			}
			
			if (icon == null) {
				return null;
			}
			
			return OslcUrlUtil.getBytes(icon);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The message goes through String.format only when arguments are given, so a message
	 * containing '%' and no arguments prints literally.
	 */
	public void log(String msg, Object...args) {
		log.print(ImportLogger.timePrefix());
		log.print(" : ");
		if (args != null && args.length>0) {
			log.println(String.format(msg, args));						
		} else {
			log.println(msg);	
		}
	}
	
	public void logWithoutTime(String msg, Object...args){
		if (args != null && args.length>0) {
			log.println(String.format(msg, args));						
		} else {
			log.println(msg);	
		}
	}

	/**
	 * All names except the last form a path through nested elements, and the last is the key of a
	 * string value. For example, (content, "rdf:subject", "rdf:resource") reads
	 * content["rdf:subject"][0]["rdf:resource"]; at least one name is required.
	 */
	static String getAttribute(Map<?, ?> jsonElement, String... names) {
		if (jsonElement == null)
			return null;
		jsonElement = getElement(jsonElement,
				Arrays.copyOf(names, names.length - 1));
		return jsonElement != null ? (String) jsonElement
				.get(names[names.length - 1]) : null;
	}

	/**
	 * Takes the first item of the list found at the path; an empty list there makes get(0) throw.
	 */
	static Map<?, ?> getElement(Map<?, ?> jsonElement, String... names) {
		if (jsonElement == null)
			return null;
		List<?> lst = getElements(jsonElement, names);
		return lst != null ? (Map<?, ?>) lst.get(0) : null;
	}

	/**
	 * Each step looks up a name in the first map of the current list, and that value must itself
	 * be a list. A missing key returns null, and an empty intermediate list makes get(0) throw.
	 */
	static List<?> getElements(Map<?, ?> jsonElement, String... names) {
		if (jsonElement == null)
			return null;
		List<?> result = Collections.singletonList(jsonElement);
		for (String name : names) {
			if (result == null)
				return null;
			result = (List<?>) ((Map<?, ?>) result.get(0)).get(name);
		}
		return result;
	}
}
