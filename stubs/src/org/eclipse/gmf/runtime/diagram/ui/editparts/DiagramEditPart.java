package org.eclipse.gmf.runtime.diagram.ui.editparts;

import com.ibm.xtools.uml.msl.internal.operations.ElementOperations;
import com.ibm.xtools.uml.msl.internal.util.URLLinkUtil;
import com.ibm.xtools.uml.type.UMLElementTypes;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.ui.commands.ICommandProxy;
import org.eclipse.gmf.runtime.diagram.ui.requests.CreateViewAndElementRequest;
import org.eclipse.gmf.runtime.diagram.ui.services.editpolicy.EditPolicyService;
import org.eclipse.gmf.runtime.emf.commands.core.command.AbstractTransactionalCommand;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * Stand-in for the host's GMF runtime diagram edit part: its children are the diagram's visible
 * views, and it answers a request to create a URL element with a command that creates the URL
 * comment on the given element and hands the comment to the request's adapter.
 */
public class DiagramEditPart extends AbstractGraphicalEditPart implements IGraphicalEditPart {
	private final PreferencesHint preferencesHint;

	public DiagramEditPart(View diagram, PreferencesHint preferencesHint) {
		setModel(diagram);
		this.preferencesHint = preferencesHint;
	}

	public PreferencesHint getDiagramPreferencesHint() {
		return preferencesHint;
	}

	@Override
	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		return figure;
	}

	@Override
	protected void createEditPolicies() {
		EditPolicyService.createEditPolicies(this);
	}

	@Override
	protected List<?> getModelChildren() {
		return ((View) getModel()).getVisibleChildren();
	}

	@Override
	public Command getCommand(Request request) {
		// In this stub, a create request for the URL element type whose owner is a UML element
		// gets a command built right here. That command creates the URL comment, sets its display
		// name and, if asked, annotates the owner. GMF's DiagramEditPart does not special-case
		// this type and takes such commands from its edit policies.
		if (request instanceof CreateViewAndElementRequest) {
			CreateViewAndElementRequest.ViewAndElementDescriptor descriptor = ((CreateViewAndElementRequest) request)
					.getViewAndElementDescriptor();
			if (descriptor.getElementType() == UMLElementTypes.URL && descriptor.getOwner() instanceof Element) {
				Element owner = (Element) descriptor.getOwner();
				Map<?, ?> data = request.getExtendedData();
				return new ICommandProxy(new AbstractTransactionalCommand(MEditingDomain.getInstance(),
						UMLElementTypes.URL.getDisplayName(), AbstractTransactionalCommand.getWorkspaceFiles(owner)) {
					@Override
					protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) {
						Comment url = ElementOperations.createURL(owner, (String) data.get("uml.comment.body"));
						URLLinkUtil.setURLDisplayName(url, (String) data.get("uml.url.displayName"));
						if (Boolean.TRUE.equals(data.get("uml.url.createReference"))) {
							url.getAnnotatedElements().add(owner);
						}
						descriptor.getCreateElementRequestAdapter().setNewElement(url);
						return CommandResult.newOKCommandResult(url);
					}
				});
			}
		}
		return super.getCommand(request);
	}
}
