/*
 * Adapts a RelationshipsContentProvider to IRelationshipsInfoProvider by forwarding both queries
 * to one wrapped instance built per element.
 */
package com.hcl.design.room.exporter.ui.impl.relationships;

import com.hcl.design.room.exporter.ui.impl.RelationshipsContentProvider;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Adapter class to add interface IRelationshipsInfoProvider to the
 * RelationshipsContentProvider class.
 */
public class PropertyBasedRelationshipsInfoProvider implements IRelationshipsInfoProvider {

    final RelationshipsContentProvider propertyRelProvider;

    /**
     * The element is handed over through inputChanged with no viewer and no old input, so the
     * wrapped provider is set up before any query; bIsIncoming passes straight through.
     */
    public PropertyBasedRelationshipsInfoProvider(EObject element, boolean bIsIncoming) {
        propertyRelProvider = new RelationshipsContentProvider(bIsIncoming);

        // Initialize the provider
        propertyRelProvider.inputChanged(null, null, element);
    }

    @Override
    public List<EObject> getRelationships() {
        // Results come unchanged from the wrapped provider.
        return propertyRelProvider.getRelationships();
    }

    @Override
    public Collection<? extends EObject> getRelatedElements(EObject relationship) {
        return propertyRelProvider.getRelatedElements(relationship);
    }

}
