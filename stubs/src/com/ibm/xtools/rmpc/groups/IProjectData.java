package com.ibm.xtools.rmpc.groups;

/**
 * Stand-in for the host IDE's project of a design management server.
 */
public interface IProjectData {
	String getProjectName();

	String getProjectId();

	String getProjectUri();
}
