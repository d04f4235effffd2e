/*
 * Drives the link import wizard and the Importer against a StandInServer that reads the example's
 * servers.json. The example project is opened in the workspace once for the class, and one server
 * serves all tests. The wizard test logs in, selects the listed project, finishes and waits for
 * the import log. It then checks the URL comments on two model elements and that a second import
 * adds no duplicates. The other tests call the Importer directly: one updates a URL comment that
 * lost its annotation, and two write reports with one CSV row per link, checking how labels with a
 * comma or a percent sign are written. All tests share the same loaded model, so a link one test
 * creates is seen by the tests after it.
 */
package com.hcl.design.room.importer.links.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.design.room.importer.links.internal.Importer;
import com.ibm.xtools.rmpc.groups.IProjectData;
import com.ibm.xtools.rmpc.groups.RmpsGroupsServiceFactory;
import com.ibm.xtools.rmpx.oauth.IUserCredentials;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicator;
import com.ibm.xtools.uml.msl.internal.operations.ElementOperations;

import host.stubs.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The link import wizard and its importer against the stand-in DM server and the example model.
 */
public class DMLinkImportWizardTest {

	static final Path EXAMPLE = Paths.get("../example").toAbsolutePath().normalize();
	/**
	 * Model element URIs, each holding an XMI ID from the example model; links are checked on
	 * these two elements.
	 */
	static final String CUSTOMER = "platform:/resource/Example/Example.emx#_zGe90fYwEfGz-ODlRZ5P7w";
	static final String ORDER = "platform:/resource/Example/Example.emx#_zGgzAPYwEfGz-ODlRZ5P7w";

	/**
	 * Static so that the server the whole class shares can keep its uploads folder here.
	 */
	@TempDir
	static Path folder;

	static StandInServer server;
	static String serverURL;

	@BeforeAll
	static void startServerWithTheExampleProject() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace.loadProjectDescription(
				new org.eclipse.core.runtime.Path(EXAMPLE.resolve("Example/.project").toString()));
		IProject project = workspace.getRoot().getProject(description.getName());
		if (!project.exists()) {
			// The project is created at its own folder in the example rather than being copied
			// into the workspace.
			description.setLocation(new org.eclipse.core.runtime.Path(EXAMPLE.resolve("Example").toString()));
			project.create(description, null);
		}
		project.open(null);
		server = StandInServer.start(0, EXAMPLE.resolve("servers.json"), folder.resolve("uploads"));
		// The link service is reached under /dm on the server's base URL.
		serverURL = server.getBaseURL() + "/dm";
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * Credentials the server accepts; the wizard test types the same user and password.
	 */
	static OAuthCommunicator communicator() {
		return new OAuthCommunicator(new IUserCredentials() {
			@Override
			public String getUserId() {
				return "alice";
			}

			@Override
			public String getPassword() {
				return "wonderland";
			}
		});
	}

	static IProjectData[] projects() throws Exception {
		// Projects of the first group the server returns, as the Importer takes them.
		return RmpsGroupsServiceFactory.create().getAllGroups(communicator(), serverURL)[0].getProjects();
	}

	/**
	 * Resolves the URI through the shared editing domain's resource set, loading the resource on
	 * demand, so every test sees the same model objects.
	 */
	static Element element(String uri) {
		return (Element) MEditingDomain.INSTANCE.getResourceSet().getEObject(URI.createURI(uri), true);
	}

	/**
	 * Only owned comments with the Default::URL stereotype count as links; plain comments are left
	 * out.
	 */
	static List<Comment> links(String uri) {
		return element(uri).getOwnedComments().stream().filter(c -> c.getAppliedStereotype("Default::URL") != null)
				.collect(Collectors.toList());
	}

	static String log() throws Exception {
		Path log = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("dmimport.log").toFile().toPath();
		// Gives an empty text until the importer has written its log, so the polling loop can
		// start before the file exists.
		return Files.exists(log) ? Files.readString(log) : "";
	}

	@Test
	void importsTheLinksOfTheSelectedProjectsAsUrlComments() throws Exception {
		DMLinkImportWizard[] created = new DMLinkImportWizard[1];
		// Wizard creation and every widget call must run on the UI thread; the CoreException is
		// wrapped because the lambda cannot throw a checked exception.
		Display.getDefault().syncExec(() -> {
			try {
				created[0] = (DMLinkImportWizard) PlatformUI.getWorkbench().getImportWizardRegistry()
						.findWizard(DMLinkImportWizard.class.getName()).createWizard();
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
			DMLinkImportWizard wizard = created[0];
			wizard.init(PlatformUI.getWorkbench(), null);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			wizard.page1.serverCombo.setText(serverURL);
			wizard.page1.userText.setText("alice");
			wizard.page1.passwdText.setText("wrong");
			// notifyListeners fires the login button's selection handlers as a click would; a
			// wrong password must leave the page incomplete and show the refusal.
			wizard.page1.loginButton.notifyListeners(SWT.Selection, null);
			assertFalse(wizard.page1.isPageComplete());
			assertTrue(wizard.page1.loginInfo.getText().contains("Not authorized"), wizard.page1.loginInfo.getText());
			wizard.page1.passwdText.setText("wonderland");
			wizard.page1.loginButton.notifyListeners(SWT.Selection, null);
			assertTrue(wizard.page1.isPageComplete());
			// Editing the user after a login must drop it, and logging in again must bring it
			// back.
			wizard.page1.userText.setText("bob");
			assertFalse(wizard.page1.isPageComplete(), "an edit drops the login");
			wizard.page1.userText.setText("alice");
			wizard.page1.loginButton.notifyListeners(SWT.Selection, null);
			assertTrue(wizard.page1.isPageComplete());
			dialog.showPage(wizard.page2);
			assertEquals("Example project", wizard.page2.viewer.getTable().getItem(0).getText());
			// Selecting the viewer's whole current input selects every listed project.
			wizard.page2.viewer.setSelection(new StructuredSelection(wizard.page2.currentInput));
			assertTrue(wizard.canFinish());
			assertTrue(wizard.performFinish());
			dialog.close();
		});
		// Up to 600 checks 200 ms apart for the importer's closing log line, because the import
		// goes on after performFinish returns.
		for (int i = 0; i < 600 && !log().contains("Import completed"); i++) {
			Thread.sleep(200);
		}

		// The Customer link: its body is the target resource, the stereotype holds the display
		// name and link type, and the annotation records server, link type URI and project area.
		Comment satisfies = links(CUSTOMER).get(0);
		assertEquals("https://rm.example.com:9443/rm/resources/R1", satisfies.getBody());
		EObject values = satisfies.getStereotypeApplication(satisfies.getAppliedStereotype("Default::URL"));
		assertEquals("Customers, orders and invoices", values.eGet(values.eClass().getEStructuralFeature("displayName")));
		assertEquals("Satisfies", values.eGet(values.eClass().getEStructuralFeature("type")));
		assertEquals("https://rm.example.com:9443/rm",
				satisfies.getEAnnotation("com.ibm.xtools.rmp.oslc.annotation").getDetails().get("com.ibm.xtools.rmp.oslc.annotation.server"));
		assertEquals("http://example.com/dm/linktypes#satisfies",
				satisfies.getEAnnotation("com.ibm.xtools.rmp.oslc.annotation").getDetails().get("com.ibm.xtools.rmp.oslc.annotation.linktype"));
		assertEquals(server.getBaseURL() + "/dm/projects/example", satisfies.getEAnnotation("com.ibm.xtools.rmp.oslc.annotation")
				.getDetails().get("com.ibm.xtools.rmp.oslc.annotation.projectarea"));
		assertEquals("Trace", links(ORDER).get(0).getValue(links(ORDER).get(0).getAppliedStereotype("Default::URL"), "type"));
		// A link whose subject lies in a model that is not in the workspace is reported in the
		// log.
		assertTrue(log().contains("Cannot find element: platform:/resource/Billing/Billing.emx#_invoice"));

		// A second import over the same links must update them, so each element still has exactly
		// one link.
		new Importer(communicator(), projects(), serverURL, "alice").run(new NullProgressMonitor());
		assertEquals(1, links(CUSTOMER).size());
		assertEquals(1, links(ORDER).size());
	}

	@Test
	void updatesAUrlCommentWithoutAnnotationNextToAnEmptyComment() throws Exception {
		// This new comment has no stereotype, so links ignores it; the import must still find the
		// existing link and add no second one.
		element(CUSTOMER).createOwnedComment();
		// Creates the Order link when this test runs before the wizard test has made it.
		if (links(ORDER).isEmpty()) {
			ElementOperations.createURL(element(ORDER), "https://rm.example.com:9443/rm/resources/R2");
		}
		// With its annotation gone, the link must be matched some other way, and the import must
		// write the link type back.
		links(ORDER).get(0).getEAnnotations().clear();

		new Importer(communicator(), projects(), serverURL, "alice").run(new NullProgressMonitor());
		assertEquals(1, links(CUSTOMER).size());
		assertEquals(1, links(ORDER).size());
		assertEquals("http://example.com/dm/linktypes#trace", links(ORDER).get(0).getEAnnotation("com.ibm.xtools.rmp.oslc.annotation")
				.getDetails().get("com.ibm.xtools.rmp.oslc.annotation.linktype"));
	}

	@Test
	void reportKeepsALabelThatIsNotEncoded() throws Exception {
		// A second server whose label contains a percent sign shows that report mode writes that
		// sign unchanged.
		Path data = Files.writeString(folder.resolve("servers.json"), Files.readString(EXAMPLE.resolve("servers.json"))
				.replace("Customers, orders and invoices", "100% of customers"));
		StandInServer other = StandInServer.start(0, data, folder.resolve("uploads"));
		Path report = folder.resolve("percent.csv");
		try {
			String otherURL = other.getBaseURL() + "/dm";
			IProjectData[] projects = RmpsGroupsServiceFactory.create().getAllGroups(communicator(), otherURL)[0].getProjects();
			new Importer(communicator(), projects, otherURL, "alice").setReportMode(report).run(new NullProgressMonitor());
		} finally {
			other.stop();
		}

		List<String> rows = Files.readAllLines(report);
		// One header row plus three link rows.
		assertEquals(4, rows.size());
		assertTrue(rows.get(1).contains(",100% of customers,"), rows.get(1));
	}

	@Test
	void reportModeWritesOneRowPerLink() throws Exception {
		Path report = folder.resolve("report.csv");
		new Importer(communicator(), projects(), serverURL, "alice").setReportMode(report).run(new NullProgressMonitor());

		List<String> rows = Files.readAllLines(report);
		assertEquals("Project Uri,Project Name,Subject,Predicate,Object,Label,Subject Uri,RSA Uri", rows.get(0));
		assertEquals(4, rows.size());
		// The comma in the label is written as %2C, so the row keeps its column count; a percent
		// sign, by contrast, stays as it is.
		assertTrue(rows.get(1).contains(",Customers%2C orders and invoices,"), rows.get(1));
		// The last column holds the model element's URI, here the Customer class.
		assertTrue(rows.get(1).endsWith("," + CUSTOMER), rows.get(1));
	}
}
