/*
 * Supplies a JFace structured viewer with the UML relationships of one input element, filtered to
 * either the side where that element is a target or the opposite side, depending on a constructor
 * flag. inputChanged stores a new input element and marks the cached list stale. getRelationships
 * rebuilds the list through internal_getRelationships only when stale. isElementTargetOf decides
 * which side each relationship belongs to, and getRelatedElements yields the elements at the other
 * end of a listed relationship.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.ibm.xtools.uml.msl.internal.operations.AssociationOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Relationship;

public class RelationshipsContentProvider
  implements IStructuredContentProvider
{
  Element inputElement;
  /**
   * Fixed at construction; it selects both the filtering in internal_getRelationships and which
   * ends getRelatedElements keeps.
   */
  boolean isForTargetRelSection;
  /**
   * Starts true so the first getRelationships call builds the list.
   */
  boolean refreshNeeded;
  List<EObject> relationshipsList;
  
  public RelationshipsContentProvider(boolean isForTargetRelSection)
  {
    this.isForTargetRelSection = isForTargetRelSection;
    refreshNeeded = true;
  }
  
  public void dispose() {}
  
  /**
   * The argument is ignored; results come from the element last passed to inputChanged.
   */
  public Object[] getElements(Object inputElement)
  {
    return getRelationships().toArray();
  }
  
  /**
   * Returns an empty set until an Element input has been set.
   */
  public Set<EObject> getRelatedElements(EObject relationship)
  {
    Set<EObject> relatedElements = new HashSet<>();
    if (inputElement == null) {
      return relatedElements;
    }
    if (relationship instanceof Association)
    {
      List<Property> members = ((Association)relationship).getMemberEnds();
      int elementCount = 0;
      for (Iterator<Property> memberIterator = members.iterator(); memberIterator.hasNext();)
      {
        Property memberProp = memberIterator.next();
        // Counting how many ends are typed by the input is what lets the check below tell a
        // self-association apart: ends A and B with input A give count 1, so {A, B} becomes {B};
        // ends A and A give count 2, so {A} stays.
        if ((memberProp != null) && (memberProp.getType() == inputElement)) {
          elementCount++;
        }
        relatedElements.add(memberProp.getType());
      }
      // a self-association keeps the input element as its own related element
      if (elementCount == 1) {
        relatedElements.remove(inputElement);
      }
      return relatedElements;
    }
    if (relationship instanceof DirectedRelationship)
    {
      DirectedRelationship directedRel = (DirectedRelationship)relationship;
      List<Element> sourceElements = directedRel.getSources();
      List<Element> targetElements = directedRel.getTargets();
      if (isForTargetRelSection)
      {
        List<Element> tempList = new ArrayList<>();
        tempList.addAll(targetElements);
        // List.remove(Object) drops only the first occurrence of the input, and the opposite ends
        // are then added in full.
        tempList.remove(inputElement);
        relatedElements.addAll(tempList);
        relatedElements.addAll(sourceElements);
      }
      else
      {
        List<Element> tempList = new ArrayList<>();
        tempList.addAll(sourceElements);
        tempList.remove(inputElement);
        relatedElements.addAll(tempList);
        relatedElements.addAll(targetElements);
      }
    }
    else if (relationship instanceof Relationship)
    {
      relatedElements.addAll(((Relationship)relationship).getRelatedElements());
    }
    return relatedElements;
  }
  
  /**
   * Later calls return the same list instance until inputChanged marks it stale.
   */
  public List<EObject> getRelationships()
  {
    if (refreshNeeded)
    {
      relationshipsList = internal_getRelationships();
      refreshNeeded = false;
    }
    return relationshipsList;
  }
  
  /**
   * A non-Element input leaves both the previous element and the cached list untouched.
   */
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
    if (newInput instanceof Element)
    {
      inputElement = (Element)newInput;
      refreshNeeded = true;
    }
  }
  
  protected List<EObject> internal_getRelationships()
  {
    List<EObject> validRelationships = new ArrayList<>();
    if (inputElement == null) {
      return validRelationships;
    }
    List<Relationship> allRelationships = inputElement.getRelationships();
    for (Iterator<Relationship> relationshipIterator = allRelationships.iterator(); relationshipIterator.hasNext();)
    {
      Relationship relationship = relationshipIterator.next();
      if (relationship != null)
      {
        boolean selectedElementTargetOf = isElementTargetOf(relationship);
        // In the source section a relationship also needs the input among its related elements, so
        // ones not involving it are skipped.
        if (isForTargetRelSection && selectedElementTargetOf) {
          validRelationships.add(relationship);
        } else if (!isForTargetRelSection && 
          !selectedElementTargetOf && (relationship.getRelatedElements().contains(inputElement))) {
          validRelationships.add(relationship);
        }
      }
    }
    return validRelationships;
  }
  
  /**
   * Returning the section flag for elements on both ends puts self-relationships in both sections.
   */
  protected boolean isElementTargetOf(EObject relationship)
  {
    if (relationship instanceof Association)
    {
      List<Property> memberEnds = ((Association)relationship).getMemberEnds();
      if ((memberEnds != null) && !memberEnds.isEmpty())
      {
        Property end1 = AssociationOperations.getEnd1((Association)relationship);
        Property end2 = AssociationOperations.getEnd2((Association)relationship);
        if ((end1 != null) && (end2 != null) && (end1.getType() == end2.getType()) && (end1.getType() == inputElement)) {
          return isForTargetRelSection;
        }
        // For associations only end1 counts as the target side; an input typed only by end2 gives
        // false.
        if ((end1 != null) && (end1.getType() == inputElement)) {
          return true;
        }
      }
    }
    else if (relationship instanceof DirectedRelationship)
    {
      DirectedRelationship directedRel = (DirectedRelationship)relationship;
      boolean targetContains = directedRel.getTargets().contains(inputElement);
      boolean sourceContains = directedRel.getSources().contains(inputElement);
      // A directed relationship whose sources and targets both contain the input is treated like a
      // self-association.
      if (targetContains && sourceContains) {
        return isForTargetRelSection;
      }
      if (targetContains) {
        return true;
      }
    }
    return false;
  }
}
