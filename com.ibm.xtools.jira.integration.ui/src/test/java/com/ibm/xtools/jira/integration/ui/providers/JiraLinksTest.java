/*
 * Exercises the Jira link support with GMF edit parts built over the diagram in
 * ../example/Example/Example.emx. The first test drops two tasks and one plain string on the
 * Customer shape and expects one URL-stereotyped comment per task. The second runs the link-type
 * popup command with a type already chosen. Both tests do their work in Display.syncExec, helped
 * by a task builder and a drop event made by reflection.
 */
package com.ibm.xtools.jira.integration.ui.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xtools.jira.integration.ui.commands.LinkTypeJiraPopupMenuCommand;
import com.ibm.xtools.jira.integration.ui.editpolicies.AddJiraLinksEditPolicy;
import com.ibm.xtools.jira.integration.ui.editpolicies.JiraLinksDropEditPolicy;
import com.ibm.xtools.jira.integration.ui.requests.CreateJiraLinkRequest;
import com.ibm.xtools.rm.integration.preferences.LinkTypes;
import com.ibm.xtools.rmp.oslc.ui.constants.OSLCLinkConstants;
import com.ibm.xtools.rmp.oslc.ui.links.LinkTypeLabelProvider;

import java.lang.reflect.Constructor;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.gmf.runtime.common.ui.services.dnd.core.AbstractDragDropListenerProvider;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.AbstractDropTargetListener;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetContext;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetEvent;
import org.eclipse.gmf.runtime.common.ui.services.dnd.drop.IDropTargetListener;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ShapeNodeEditPart;
import org.eclipse.gmf.runtime.diagram.ui.menus.PopupMenu;
import org.eclipse.gmf.runtime.diagram.ui.services.editpolicy.CreateEditPoliciesOperation;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Model;
import org.junit.jupiter.api.Test;

/**
 * Jira tasks dropped on a shape of the example's class diagram, with the edit parts the diagram
 * editor would create.
 */
public class JiraLinksTest {

	static ITask task(String id, String summary) {
		return new ITask() {
			@Override
			public String getUrl() {
				return "https://jira.example.com/browse/" + id;
			}

			@Override
			public String getSummary() {
				return summary;
			}

			@Override
			public String getRepositoryUrl() {
				return "https://jira.example.com";
			}
		};
	}

	/** SWT's DNDEvent is package-private: the drop event is made from one by reflection. */
	static DropTargetEvent dropEvent(Widget widget, TransferData dataType) {
		try {
			// Loaded through DropTargetEvent's class loader, so the package-private class comes
			// from the same SWT bundle.
			Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent", true,
					DropTargetEvent.class.getClassLoader()).getDeclaredConstructor();
			// The constructor is not public, so access has to be opened before newInstance.
			constructor.setAccessible(true);
			Event dndEvent = (Event) constructor.newInstance();
			// The DropTargetEvent built next takes its widget from this event, so the widget must
			// be set first.
			dndEvent.widget = widget;
			DropTargetEvent event = DropTargetEvent.class.getConstructor(dndEvent.getClass()).newInstance(dndEvent);
			event.currentDataType = dataType;
			event.operations = DND.DROP_LINK | DND.DROP_COPY;
			return event;
		} catch (ReflectiveOperationException e) {
			// Unchecked, so the helper can be called inside the syncExec lambda.
			throw new IllegalStateException(e);
		}
	}

	@Test
	void droppedTasksBecomeUrlCommentsOfTheShapesElement() throws Exception {
		// Instantiates the class of the first contribution to GMF's drag-and-drop listener
		// providers; the index and the cast assume that contribution is the one under test.
		AbstractDragDropListenerProvider provider = (AbstractDragDropListenerProvider) Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.gmf.runtime.common.ui.services.dnd.dragDropListenerProviders")[0]
				.createExecutableExtension("class");
		// One TransferData is shared by the init event and the SWT drop event, so both report the
		// same type.
		TransferData dataType = new TransferData();
		// The Shell and edit parts below need the display's thread.
		Display.getDefault().syncExec(() -> {
			URI uri = URI.createFileURI(Paths.get("../example/Example/Example.emx").toAbsolutePath().normalize().toString());
			// Loads the model unless the editing domain's resource set has it already; its first
			// root must be the Model.
			Model model = (Model) MEditingDomain.INSTANCE.getResourceSet().getResource(uri, true).getContents().get(0);
			Diagram diagram = (Diagram) EcoreUtil.getObjectByType(model.getNestedPackage("domain").getEAnnotation("uml2.diagrams")
					.getContents(), NotationPackage.Literals.DIAGRAM);
			// The diagram's first child is taken as the Customer shape, so the check on Customer's
			// comments depends on the order of children in Example.emx.
			View customerNode = (View) diagram.getChildren().get(0);

			// The factory makes a DiagramEditPart for the diagram and a ShapeNodeEditPart for
			// every other view; setContents registers each part by its view, which the registry
			// lookup relies on.
			GraphicalViewerImpl viewer = new GraphicalViewerImpl();
			viewer.setRootEditPart(new ScalableRootEditPart());
			viewer.setEditPartFactory((context, view) -> view instanceof Diagram
					? new DiagramEditPart((View) view, PreferencesHint.USE_DEFAULTS) : new ShapeNodeEditPart((View) view));
			viewer.setContents(diagram);
			EditPart shape = (EditPart) viewer.getEditPartRegistry().get(customerNode);

			// The provider must accept the shape, and the shape must carry both Jira policies
			// under their roles.
			assertTrue(new JiraLinksDropEditPolicyProvider().provides(new CreateEditPoliciesOperation(shape)));
			assertInstanceOf(AddJiraLinksEditPolicy.class, shape.getEditPolicy(OSLCLinkConstants.EditPolicyRoles.CREATE_JIRA_URL));
			assertInstanceOf(JiraLinksDropEditPolicy.class,
					shape.getEditPolicy("com.ibm.xtools.rmp.oslc.ui.editpolicies.dropjiraserverelement"));

			// the host's drop service: the listener of the registered provider, a drop on the shape
			IDropTargetListener[] listeners = provider.getDropTargetListeners(() -> "tasks");
			AbstractDropTargetListener listener = (AbstractDropTargetListener) listeners[0];
			// The context targets the shape at (30, 30). The selection puts a plain string between
			// the two tasks, so the result also shows that non-tasks are skipped and that order is
			// kept.
			listener.init(new IDropTargetContext() {
				@Override
				public Object getCurrentTarget() {
					return shape;
				}

				@Override
				public org.eclipse.swt.graphics.Point getCurrentLocation() {
					return new org.eclipse.swt.graphics.Point(30, 30);
				}
			}, new IDropTargetEvent() {
				@Override
				public TransferData getCurrentDataType() {
					return dataType;
				}

				@Override
				public int getOperations() {
					return DND.DROP_LINK | DND.DROP_COPY;
				}
			}, data -> new StructuredSelection(List.of(task("EX-1", "Store the customers"), "not a task",
					task("EX-2", "Total the orders"))));
			assertTrue(listener.canSupport());
			// The SWT drop event needs a widget; the shell is disposed even if the drop throws.
			Shell shell = new Shell(Display.getDefault());
			try {
				listener.drop(dropEvent(shell, dataType));
			} finally {
				shell.dispose();
			}

			// Only comments with the Default::URL stereotype count, so other comments of Customer
			// do not disturb the check.
			List<Comment> links = model.getNestedPackage("domain").getOwnedType("Customer").getOwnedComments().stream()
					.filter(c -> c.getAppliedStereotype("Default::URL") != null).collect(Collectors.toList());
			assertEquals(List.of("https://jira.example.com/browse/EX-1", "https://jira.example.com/browse/EX-2"),
					links.stream().map(Comment::getBody).collect(Collectors.toList()));
			Comment first = links.get(0);
			assertEquals("Store the customers", first.getValue(first.getAppliedStereotype("Default::URL"), "displayName"));
			assertEquals(LinkTypes.JIRA.getDisplayLabel(), first.getValue(first.getAppliedStereotype("Default::URL"), "type"));
			// Comparing the whole details map fails on any extra or missing annotation entry.
			assertEquals(Map.of("com.ibm.xtools.rmp.oslc.annotation.server", "https://jira.example.com",
					"com.ibm.xtools.rmp.oslc.annotation.linktype", LinkTypes.JIRA.getTypeUri()),
					first.getEAnnotation("com.ibm.xtools.rmp.oslc.annotation").getDetails().map());
		});
	}

	@Test
	void popupMenuCommandSetsTheChosenTypeWithoutAMenu() throws Exception {
		Display.getDefault().syncExec(() -> {
			// Runs the command with JIRA preselected and expects execute to succeed without
			// showing the popup and to set that type on the registered descriptor.
			CreateJiraLinkRequest.JiraUrlDescriptor descriptor = new CreateJiraLinkRequest.JiraUrlDescriptor(
					"https://jira.example.com/browse/EX-3", "EX-3", "https://jira.example.com", null);
			LinkTypeJiraPopupMenuCommand command = new LinkTypeJiraPopupMenuCommand("Link type",
					Display.getDefault().getActiveShell(), new PopupMenu(List.of(LinkTypes.values()), new LinkTypeLabelProvider(false)),
					new LinkTypes[] { LinkTypes.JIRA });
			command.registerDescriptors(descriptor);
			try {
				assertTrue(command.execute(new NullProgressMonitor(), null).isOK());
			} catch (Exception e) {
				// execute declares checked exceptions, which the Runnable passed to syncExec
				// cannot throw.
				throw new IllegalStateException(e);
			}
			assertEquals(LinkTypes.JIRA, descriptor.getLinkType());
		});
	}
}
