/*
 * Opens the export wizard from the workbench's export registry on the example project, which
 * ProjectImporter imports before each test. The wizard starts with the model file selected and the
 * design name set, and the dialog is closed after each test. All widget work goes through ui,
 * which runs the code synchronously on the display thread and rethrows on the test thread whatever
 * it threw. One test finishes an export to a temporary folder and polls until the log editor
 * opens. Another test saves the configuration and loads it back, and a third test points the
 * wizard at a server with another version and expects finish to be refused.
 */
package com.hcl.design.room.exporter.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.design.room.exporter.ui.ExampleBuild;
import com.hcl.design.room.exporter.ui.impl.Configuration;
import com.hcl.design.room.exporter.ui.impl.JSONExporter;
import com.hcl.design.room.exporter.ui.impl.ProjectImporter;

import host.stubs.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Export wizard as File > Export opens it, on the example workspace.
 */
public class DesignExportWizardTest {

	/**
	 * Unlike Runnable, run may throw a checked exception, which ui carries back to the caller.
	 */
	interface UI {
		void run() throws Exception;
	}

	@TempDir
	Path out;

	IProject project;
	IFile model;
	DesignExportWizard wizard;
	WizardDialog dialog;

	static void ui(UI code) throws Exception {
		// A one-element array lets the lambda hand the exception out, since captured locals must
		// be effectively final.
		Exception[] failure = new Exception[1];
		Display.getDefault().syncExec(() -> {
			try {
				code.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	@BeforeEach
	void openWizard() throws Exception {
		project = ProjectImporter.createExternalProject(ExampleBuild.EXAMPLE.resolve("Example/.project").toString(),
				new NullProgressMonitor());
		model = project.getFile("Example.emx");
		ui(() -> {
			wizard = (DesignExportWizard) PlatformUI.getWorkbench().getExportWizardRegistry()
					.findWizard(DesignExportWizard.class.getName()).createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(model));
			dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// open then returns at once instead of running an event loop until the dialog closes,
			// so the test can keep driving the pages.
			dialog.setBlockOnOpen(false);
			dialog.open();
			wizard.page1.designNameText.setText("Example");
		});
	}

	@AfterEach
	void closeWizard() throws Exception {
		ui(() -> dialog.close());
	}

	@Test
	void finishExportsTheSelectedModelAndOpensTheLog() throws Exception {
		ui(() -> {
			// Editors are closed first, so a log editor found later can only have been opened by
			// this finish.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			assertEquals(3, wizard.getPageCount());
			// The selection passed to init must have become the wizard's resource list.
			assertEquals(Arrays.asList(model), Arrays.asList(wizard.resources.toArray()));
			wizard.page1.url.setText("file:" + out);
			// The advanced-settings script turns off image embedding, which the images folder
			// check at the end relies on.
			wizard.page3.extra.setText("JE.setEmbedImages(false)");
			assertTrue(wizard.canFinish());
			assertTrue(wizard.performFinish());
		});
		String[] editor = new String[1];
		// Up to 600 polls 200 ms apart, about two minutes: the log editor shows up only after
		// performFinish has returned. Each poll reads the editors on the UI thread and sleeps
		// outside it, so UI events keep running.
		for (int i = 0; i < 600 && editor[0] == null; i++) {
			Thread.sleep(200);
			ui(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				Stream.of(page.getEditorReferences()).map(e -> e.getTitle()).filter(t -> t.endsWith(".log"))
						.forEach(t -> editor[0] = t);
			});
		}
		assertEquals("drexport.log", editor[0]);
		try (Stream<Path> files = Files.list(out)) {
			Path zip = files.filter(f -> f.toString().endsWith(".zip")).findFirst().get();
			// the advanced settings script made the exporter write its images as files
			assertTrue(Files.isDirectory(out.resolve(zip.getFileName().toString().replace(".zip", "")).resolve("images")));
		}
	}

	@Test
	void savedConfigurationLoadsBack() throws Exception {
		Path file = out.resolve("config.xml");
		ui(() -> {
			IWorkingSet workingSet = PlatformUI.getWorkbench().getWorkingSetManager().createWorkingSet("ExampleModels",
					new IAdaptable[] { project, model });
			workingSet.setLabel("Example models");
			// The working set holds both the project and the model; the saved XML must carry its
			// label and name.
			wizard.page2.selectWorkingSets(new IWorkingSet[] { workingSet });
			wizard.page1.url.setText("http://127.0.0.1:8765");
			// saveConfigTo names the file that saveConfiguration writes.
			wizard.saveConfigTo = file.toString();
			wizard.saveConfiguration();
		});
		Configuration loaded = new Configuration().load(file);
		// Loading must restore the design name and a resource list that includes the model.
		assertEquals("Example", loaded.apply(new JSONExporter()).getDesignName());
		assertTrue(loaded.allResources().anyMatch(model::equals));
		Path copy = out.resolve("copy.xml");
		loaded.save(copy.toString());
		// Saving the loaded configuration again must give exactly the same text, so nothing is
		// lost or reordered on the way.
		assertEquals(Files.readString(file), Files.readString(copy));
		String xml = Files.readString(file);
		assertTrue(xml.contains("serverURL=\"http://127.0.0.1:8765\""));
		assertTrue(xml.contains("<workingSet label=\"Example models\" name=\"ExampleModels\">"));
	}

	@Test
	void finishKeepsTheWizardOpenWhenTheServerVersionDiffers() throws Exception {
		// The server's data reports version 11, so the exporter's version check fails.
		StandInServer server = ExampleBuild.startServer(out, "\"internalVersion\": \"12\"", "\"internalVersion\": \"11\"");
		try {
			// Starts true, so only a false returned by performFinish passes the check.
			boolean[] finished = new boolean[] { true };
			ui(() -> {
				wizard.page1.url.setText(server.getBaseURL());
				// the error dialog is closed as soon as it shows
				Display.getDefault().asyncExec(() -> {
					for (Shell shell : Display.getDefault().getShells()) {
						if (shell.getData() instanceof MessageDialog) {
							((MessageDialog) shell.getData()).close();
						}
					}
				});
				finished[0] = wizard.performFinish();
			});
			assertFalse(finished[0]);
			// The server's uploads folder lies in out, the folder handed to startServer, so a
			// missing zip means nothing was stored.
			assertFalse(Files.exists(out.resolve("uploads/Example.zip")));
		} finally {
			server.stop();
		}
	}
}
