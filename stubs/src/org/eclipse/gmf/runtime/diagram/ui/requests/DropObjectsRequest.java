package org.eclipse.gmf.runtime.diagram.ui.requests;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;

/**
 * Stand-in for the host's GMF runtime request to drop objects on an edit part.
 */
public class DropObjectsRequest extends Request {
	private List<?> objects = Collections.emptyList();
	private Point location;
	private int allowedDetail;
	private int requiredDetail;
	private Object result;

	public DropObjectsRequest() {
		super("drop_objects");
	}

	public List<?> getObjects() {
		return objects;
	}

	public void setObjects(List<?> objects) {
		this.objects = objects;
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public int getAllowedDetail() {
		return allowedDetail;
	}

	public void setAllowedDetail(int allowedDetail) {
		this.allowedDetail = allowedDetail;
	}

	public int getRequiredDetail() {
		return requiredDetail;
	}

	public void setRequiredDetail(int requiredDetail) {
		this.requiredDetail = requiredDetail;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
