package org.eclipse.mylyn.tasks.core;

/**
 * Stand-in for Mylyn's task: the members the Jira link drop reads.
 */
public interface ITask {
	String getUrl();

	String getSummary();

	String getRepositoryUrl();
}
