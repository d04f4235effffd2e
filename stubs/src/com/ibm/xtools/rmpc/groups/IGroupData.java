package com.ibm.xtools.rmpc.groups;

/**
 * Stand-in for the host IDE's group of projects of a design management server.
 */
public interface IGroupData {
	String getName();

	IProjectData[] getProjects();
}
