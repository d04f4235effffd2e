/*
 * Picks the relationships provider for an element: the property-based adapter when a specific
 * bundle is installed, otherwise the custom UML provider.
 */
package com.hcl.design.room.exporter.ui.impl.relationships;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.osgi.framework.Bundle;

/**
 * Factory class to handle version-specific differences related to retrieving RSA "relationships".
 */
public class RelationshipsProviderFactory {

    public static IRelationshipsInfoProvider getProvider(EObject element, boolean bIsIncoming) {
        // Platform.getBundle returns null when no such bundle is resolved, which selects the
        // custom provider.
        Bundle rsa9_5 = Platform.getBundle("com.ibm.rational.rsa.product.v95"); //$NON-NLS-1$

        return (rsa9_5 != null) ? new PropertyBasedRelationshipsInfoProvider(element, bIsIncoming)
                : new CustomRelationshipsContentProvider(element, bIsIncoming);
    }

}
