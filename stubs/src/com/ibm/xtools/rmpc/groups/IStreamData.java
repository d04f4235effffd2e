package com.ibm.xtools.rmpc.groups;

/**
 * Stand-in for the host IDE's stream (configuration) of a project.
 */
public interface IStreamData {
	String getUri();
}
