package com.ibm.xtools.uml.msl.internal.operations;

import com.ibm.xtools.uml.msl.internal.util.URLLinkUtil;

import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;

/**
 * Stand-in for the host IDE's element operations: a URL is a comment owned by the element, with
 * the URL as body and the Default::URL stereotype applied.
 */
public class ElementOperations {
	public static Comment createURL(Element context, String url) {
		Comment comment = context.createOwnedComment();
		comment.setBody(url);
		comment.applyStereotype(URLLinkUtil.getDefaultURLStereotype(context));
		return comment;
	}
}
