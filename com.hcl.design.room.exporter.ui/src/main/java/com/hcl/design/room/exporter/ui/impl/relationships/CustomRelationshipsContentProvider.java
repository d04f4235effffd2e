/*
 * Lists the relationships of one UML element for either its incoming (target) side or its outgoing
 * side, and for each relationship the elements at its other ends. The constructor and inputChanged
 * set the element and mark the cached list stale. getRelationships then rebuilds the list through
 * internal_getRelationships, which sorts each relationship with isElementTargetOf.
 * getRelatedElements works on one relationship at a time and uses the same side flag to decide
 * which ends drop the element itself.
 */
package com.hcl.design.room.exporter.ui.impl.relationships;

import com.ibm.xtools.uml.msl.internal.operations.AssociationOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Relationship;

/**
 *
 * Custom Content Provider computing the relationships of a UML element.
 *
 */
public class CustomRelationshipsContentProvider implements IRelationshipsInfoProvider {
    /**
     * Null when the constructor was given a non-Element; every query then returns an empty result.
     */
    Element inputElement;
    /**
     * True for the incoming side, which holds relationships where the element is a target, plus
     * ambiguous reflexive ones resolved toward this side.
     */
    boolean isForTargetRelSection;
    boolean refreshNeeded;
    /**
     * Cache filled by getRelationships; it stays null until the first call and is rebuilt only
     * after refreshNeeded is set again.
     */
    List<EObject> relationshipsList;

    public CustomRelationshipsContentProvider(EObject element, boolean isForTargetRelSection) {
        this.isForTargetRelSection = isForTargetRelSection;
        this.refreshNeeded = true;
        inputElement = (element instanceof Element) ? (Element) element : null;
    }

    public void dispose() {
        // do nothing
    }

    /**
     * The parameter shadows the field and is ignored, so the viewer gets the cached list for the
     * current inputElement.
     */
    public Object[] getElements(Object inputElement) {
        return getRelationships().toArray();
    }

    /**
     * @param relationship
     * @return the set of Elements which are related to the selected element
     * reference by the given relationship
     */
    public Set<EObject> getRelatedElements(EObject relationship) {
        Set<EObject> relatedElements = new HashSet<EObject>();
        if (inputElement == null) {
            return relatedElements;
        }

        if (relationship instanceof Association) {
            List<Property> members = ((Association) relationship).getMemberEnds();
            // Counts the ends typed by the element so that a reflexive association keeps it: ends
            // typed A (the input) and B give a count of 1 and the set {B}, while two ends typed A
            // give a count of 2 and the set {A} stays.
            int elementCount = 0;
            for (Iterator<Property> i = members.iterator(); i.hasNext();) {
                Property memberProp = i.next();
                if ((memberProp != null) && (memberProp.getType() == inputElement)) {
                    elementCount++;
                }
                relatedElements.add(memberProp.getType());
            }
            if (elementCount == 1) {
                relatedElements.remove(inputElement);
            }
        } else if (relationship instanceof DirectedRelationship) {
            DirectedRelationship directedRel = (DirectedRelationship) relationship;
            List<Element> sourceElements = directedRel.getSources();
            List<Element> targetElements = directedRel.getTargets();

            // List.remove drops only the first occurrence of the element from the near side, and
            // the far side is added whole. For a dependency from S to the input T on the incoming
            // side, targets [T] become [] and the sources add S, giving {S}.
            if (isForTargetRelSection) {
                List<Element> tempList = new ArrayList<Element>();
                tempList.addAll(targetElements);
                tempList.remove(inputElement);
                relatedElements.addAll(tempList);
                relatedElements.addAll(sourceElements);
            } else {
                List<Element> tempList = new ArrayList<Element>();
                tempList.addAll(sourceElements);
                tempList.remove(inputElement);
                relatedElements.addAll(tempList);
                relatedElements.addAll(targetElements);
            }
        } else if (relationship instanceof Relationship) {
            // Any other relationship kind contributes all its related elements, the input element
            // included.
            relatedElements.addAll(((Relationship) relationship).getRelatedElements());
        }

        return relatedElements;
    }

    public List<EObject> getRelationships() {
        // Rebuilt only when flagged, so repeated calls return the same list instance until a new
        // Element arrives.
        if (refreshNeeded) {
            relationshipsList = internal_getRelationships();
            refreshNeeded = false;
        }
        return relationshipsList;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Non-Element inputs, null included, leave the previous element and cache in place.
        if (newInput instanceof Element) {
            this.inputElement = (Element) newInput;
            refreshNeeded = true;
        }
    }

    protected List<EObject> internal_getRelationships() {
        List<EObject> validRelationships = new ArrayList<EObject>();
        if (inputElement == null) {
            return validRelationships;
        }

        List<Relationship> allRelationships = inputElement.getRelationships();
        for (Iterator<Relationship> i = allRelationships.iterator(); i.hasNext();) {
            Relationship relationship = i.next();
            if (relationship == null) {
                continue;
            }
            /**
             * Case 1: Incoming Relationships and the element is a target of
             * the relationship
             **/
            boolean selectedElementTargetOf = isElementTargetOf(relationship);
            // On the incoming side, isElementTargetOf alone decides; related elements are not
            // checked.
            if (isForTargetRelSection && selectedElementTargetOf) {
                validRelationships.add(relationship);
                continue;
            }

            /** Case 2: Outgoing Relationships and not a target of relationship **/
            if (!isForTargetRelSection && !selectedElementTargetOf) {
                // The outgoing side also requires the element among the related elements, and
                // plain Relationships, never reported as targets, can only appear here.
                Collection<Element> relatedElements = relationship.getRelatedElements();
                if (relatedElements.contains(inputElement)) {
                    validRelationships.add(relationship);
                }
            }
        }

        return validRelationships;
    }

    /**
     * @param relationship
     * @return true if the inputElement is a target of the given relation, else
     * returns false
     */
    protected boolean isElementTargetOf(EObject relationship) {
        if (relationship instanceof Association) {
            List<Property> memberEnds = ((Association) relationship).getMemberEnds();
            if ((memberEnds == null) || memberEnds.isEmpty()) {
                // invalid association; has no set ends
                return false;
            }

            // Get both ends of the association
            Property end1 = AssociationOperations.getEnd1((Association) relationship);
            Property end2 = AssociationOperations.getEnd2((Association) relationship);

            // For example, a reflexive association where both ends
            // have the same type as the source.
            // Hard to tell without other clues who is source or target
            if ((end1 != null) && (end2 != null) && (end1.getType() == end2.getType())
                    && (end1.getType() == inputElement)) {
                // A reflexive association goes to whichever side this provider serves: true on the
                // incoming side, and false on the outgoing side, where internal_getRelationships
                // then keeps it.
                return this.isForTargetRelSection;
            }

            // Only end1 being typed by the element marks a target; an element on end2 alone falls
            // through to false.
            if ((end1 != null) && (end1.getType() == inputElement)) {
                return true;
            }
        } else if (relationship instanceof DirectedRelationship) {
            DirectedRelationship directedRel = (DirectedRelationship) relationship;
            boolean targetContains = directedRel.getTargets().contains(inputElement);
            boolean sourceContains = directedRel.getSources().contains(inputElement);
            if (targetContains && sourceContains) {
                // An element that is both source and target is likewise resolved to this
                // provider's own side.
                return isForTargetRelSection;
            } else if (targetContains) {
                // inputElement is a target of the relationship
                return true;
            }
        }

        return false;
    }
}
