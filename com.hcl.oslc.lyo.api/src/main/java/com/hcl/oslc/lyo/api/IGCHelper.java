/*
 * Declares lookups of global configurations, the local configurations under a global configuration
 * URI, and a check on a local configuration URI, each done through an IJazzAuthHelper and
 * returning an Eclipse IStatus.
 */
package com.hcl.oslc.lyo.api;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public interface IGCHelper {
	public interface ILocalConfiguration {
		public String getURI();
		public String getTitle();
	}
	public interface IConfiguration {
		public String getURI();
		public String getTitle();
		public Set<String> getTypes();
		
		public Collection<String> getConfigurations();
	}
	
	/**
	 * The caller supplies the collection parameter, while the IStatus return value is kept apart
	 * from it.
	 */
	public IStatus getGlobalConfigurations(IJazzAuthHelper helper, Collection<IConfiguration> outGlobalConfigurations);
	public IStatus getLocalConfiguration(IJazzAuthHelper helper, String globalConfigurationURI, Collection<ILocalConfiguration> outLocalConfigurations);
	public IStatus checkIsAccessible(IJazzAuthHelper helper, String localConfigurationURI);	
}
