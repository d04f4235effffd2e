package org.eclipse.gmf.runtime.diagram.ui.requests;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.diagram.core.edithelpers.CreateElementRequestAdapter;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.emf.type.core.IElementType;

/**
 * Stand-in for the host's GMF runtime request to create a model element of a type, on a given
 * element, with its view.
 */
public class CreateViewAndElementRequest extends CreateRequest {

	public static class ViewAndElementDescriptor {
		private final IElementType elementType;
		private final EObject owner;
		private final CreateElementRequestAdapter adapter = new CreateElementRequestAdapter();

		ViewAndElementDescriptor(IElementType elementType, EObject owner) {
			this.elementType = elementType;
			this.owner = owner;
		}

		public IElementType getElementType() {
			return elementType;
		}

		public EObject getOwner() {
			return owner;
		}

		public CreateElementRequestAdapter getCreateElementRequestAdapter() {
			return adapter;
		}
	}

	private final ViewAndElementDescriptor descriptor;
	private final PreferencesHint preferencesHint;

	/**
	 * This stub takes the owning element in its constructor and keeps it on the descriptor. GMF's
	 * request has no owner argument and extends CreateViewRequest.
	 */
	public CreateViewAndElementRequest(IElementType type, EObject owner, PreferencesHint preferencesHint) {
		this.descriptor = new ViewAndElementDescriptor(type, owner);
		this.preferencesHint = preferencesHint;
	}

	public ViewAndElementDescriptor getViewAndElementDescriptor() {
		return descriptor;
	}

	public PreferencesHint getPreferencesHint() {
		return preferencesHint;
	}
}
