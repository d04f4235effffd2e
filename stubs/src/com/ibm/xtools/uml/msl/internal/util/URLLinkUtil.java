package com.ibm.xtools.uml.msl.internal.util;

import java.util.Base64;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Stand-in for the host IDE's URL link utilities. A URL is a comment with the stereotype URL of the
 * profile Default (extending Comment, with the String properties displayName, type and icon). The
 * profile is created in the model's resource set when it is missing there and applied to the
 * model's root package when not applied yet.
 */
public class URLLinkUtil {
	public static final String URL_STEREOTYPE = "Default::URL";
	public static final URI DEFAULT_PROFILE_URI = URI.createURI("pathmap://DEFAULT_PROFILES/Default.epx");

	public static EObject getURLStereotype(Comment comment) {
		Stereotype stereotype = comment.getAppliedStereotype(URL_STEREOTYPE);
		return stereotype != null ? comment.getStereotypeApplication(stereotype) : null;
	}

	public static void setURLType(Comment comment, String type) {
		comment.setValue(comment.getAppliedStereotype(URL_STEREOTYPE), "type", type);
	}

	public static void setURLDisplayName(Comment comment, String name) {
		comment.setValue(comment.getAppliedStereotype(URL_STEREOTYPE), "displayName", name);
	}

	public static void setURLIcon(Comment comment, byte[] icon) {
		comment.setValue(comment.getAppliedStereotype(URL_STEREOTYPE), "icon", Base64.getEncoder().encodeToString(icon));
	}

	/**
	 * The URL stereotype of the Default profile, applied to the root package of the element's model.
	 */
	public static Stereotype getDefaultURLStereotype(Element element) {
		Package root = (Package) EcoreUtil.getRootContainer(element);
		Profile profile = getDefaultProfile(element.eResource().getResourceSet());
		if (!root.isProfileApplied(profile)) {
			root.applyProfile(profile);
		}
		return profile.getOwnedStereotype("URL");
	}

	static Profile getDefaultProfile(ResourceSet resourceSet) {
		Resource resource = resourceSet.getResource(DEFAULT_PROFILE_URI, false);
		if (resource != null) {
			return (Profile) resource.getContents().get(0);
		}
		Model metamodel = (Model) resourceSet.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true)
				.getContents().get(0);
		Package types = (Package) resourceSet
				.getResource(URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI), true).getContents().get(0);
		PrimitiveType string = (PrimitiveType) types.getOwnedType("String");
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("Default");
		Class comment = (Class) metamodel.getOwnedType(UMLPackage.Literals.COMMENT.getName());
		profile.createMetaclassReference(comment);
		Stereotype url = profile.createOwnedStereotype("URL", false);
		url.createExtension(comment, false);
		for (String property : new String[] { "displayName", "type", "icon" }) {
			url.createOwnedAttribute(property, string);
		}
		resourceSet.createResource(DEFAULT_PROFILE_URI).getContents().add(profile);
		profile.define();
		return profile;
	}
}
