package org.eclipse.gmf.runtime.emf.core.edit;

import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.gmf.runtime.emf.core.exceptions.MSLActionAbandonedException;
import org.eclipse.gmf.runtime.emf.core.util.CrossReferenceAdapter;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Stand-in for the host's GMF runtime editing domain: the one resource set that holds every loaded
 * model, reading .emx models and .epx profiles with the UML2 resource factory, and a lock that lets
 * one write or exclusive action run at a time.
 */
public class MEditingDomain {

	public static final MEditingDomain INSTANCE = new MEditingDomain();

	private final ResourceSet resourceSet = new ResourceSetImpl();

	private final ReentrantLock lock = new ReentrantLock();

	private MEditingDomain() {
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("emx", UMLResource.Factory.INSTANCE);
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("epx", UMLResource.Factory.INSTANCE);
		resourceSet.eAdapters().add(new CrossReferenceAdapter());
	}

	public static MEditingDomain getInstance() {
		return INSTANCE;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public Object runAsWrite(MRunnable runnable) throws MSLActionAbandonedException {
		lock.lock();
		try {
			return runnable.run();
		} finally {
			lock.unlock();
		}
	}

	public void runExclusive(Runnable runnable) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			runnable.run();
		} finally {
			lock.unlock();
		}
	}
}
