/*
 * Sorts an EClass's stored structural features into four groups: attributes, cross references,
 * containments, and containments typed as UML value specifications. The result is cached per
 * EClass in a static map, so getFeaturesInfo does the sorting through fillFeaturesInfo only the
 * first time a class is seen.
 */
package com.hcl.design.room.exporter.ui.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Cache of structural feature information per EClass.
 */
public class ECache {

	public static class FeaturesInfo {
		EReference[] references = new EReference[] {};
		EAttribute[] attributes = new EAttribute[] {};
		EReference[] containments = new EReference[] {};
		EReference[] values = new EReference[] {};
	}

	/**
	 * Shared by all callers; it gains one entry for each distinct EClass and is not emptied in
	 * this class.
	 */
	final static Map<EClass, FeaturesInfo> eClassInfo = new HashMap<>();

	public static FeaturesInfo getFeaturesInfo(EObject eObject) {
		if (eObject == null)
			return null;
		return eClassInfo.computeIfAbsent(eObject.eClass(), eClass -> fillFeaturesInfo(eClass, new FeaturesInfo()));
	}
	
	static FeaturesInfo fillFeaturesInfo(EClass eClass, FeaturesInfo featuresInfo) {
		List<EReference> refs = new ArrayList<>();
		List<EAttribute> attrs = new ArrayList<>();
		List<EReference> cont = new ArrayList<>();
		List<EReference> values = new ArrayList<>();
		eClass.getEAllStructuralFeatures().forEach((feature) -> {
			// Transient and derived features are dropped, so only stored state is grouped.
			if (feature.isTransient() || feature.isDerived())
				return;
			if(eClass.equals(UMLPackage.Literals.ENUMERATION_LITERAL) 
					&& feature == UMLPackage.Literals.INSTANCE_SPECIFICATION__CLASSIFIER)
				return; // Skip classifier
			if (feature instanceof EReference) {
				EReference ref = (EReference) feature;
				if (ref.isContainment()) {
					// eAnnotations containment is left out of every group.
					if (ref == EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS)
						return;
					// A containment typed ValueSpecification or any subtype goes to values; for
					// example, one typed LiteralInteger counts as a value.
					if (ref.getEType() instanceof EClass
							&& UMLPackage.Literals.VALUE_SPECIFICATION.isSuperTypeOf((EClass) ref.getEType())) {
						values.add(ref);
					} else {
						cont.add(ref);
					}
				} else if (!ref.isContainer()) {
					refs.add(ref);
				}
			} else if (feature instanceof EAttribute) {
				attrs.add((EAttribute) feature);
			}
		});
		featuresInfo.attributes = attrs.toArray(new EAttribute[attrs.size()]);
		featuresInfo.references = refs.toArray(new EReference[refs.size()]);
		featuresInfo.containments = cont.toArray(new EReference[cont.size()]);
		featuresInfo.values = values.toArray(new EReference[values.size()]);
		return featuresInfo;
	}
}
