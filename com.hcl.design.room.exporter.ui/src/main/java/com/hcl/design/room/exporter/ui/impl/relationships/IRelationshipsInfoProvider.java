package com.hcl.design.room.exporter.ui.impl.relationships;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Interface used as an abstraction to providing a list of relationships 
 */
public interface IRelationshipsInfoProvider {

    /**
     * Returns the list of relationships related to the selected element.
     * 
     * @return a list of eobjects which are relationships expected to be shown
     *         in the relationships section
     */
    List<EObject> getRelationships();

    /**
     * Returns the set of elements related through the given relationship
     * element.
     * 
     * @param relationship
     *            - the relationship eobject
     * @return set of related eobjects.
     */
    Collection<? extends EObject> getRelatedElements(EObject relationship);

}
