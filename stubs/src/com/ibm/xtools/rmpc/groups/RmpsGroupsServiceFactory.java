package com.ibm.xtools.rmpc.groups;

import com.ibm.xtools.rmpx.common.util.HttpUtils;
import com.ibm.xtools.rmpx.common.util.UriUtils;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Stand-in for the host IDE's groups service: GET {server}/groups answers
 * [{"name":..,"projects":[{"name":..,"id":..,"uri":..}]}].
 */
public class RmpsGroupsServiceFactory {

	public static IRmpsGroupsService create() {
		return (communicator, serverURL) -> {
			HttpResponse response = communicator.execute(new HttpGet(UriUtils.appendSegmentToUrl(serverURL, "groups", false)));
			try {
				List<?> groups = HttpUtils.retrieveObjectFromEntity(response.getEntity(), List.class);
				return groups.stream().map(group -> newGroup((Map<?, ?>) group)).toArray(IGroupData[]::new);
			} catch (IOException e) {
				throw new OAuthCommunicatorException(e.getMessage(), e);
			} finally {
				communicator.cleanupConnections(response);
			}
		};
	}

	static IGroupData newGroup(Map<?, ?> group) {
		IProjectData[] projects = ((List<?>) group.get("projects")).stream().map(p -> newProject((Map<?, ?>) p))
				.toArray(IProjectData[]::new);
		return new IGroupData() {
			@Override
			public String getName() {
				return (String) group.get("name");
			}

			@Override
			public IProjectData[] getProjects() {
				return projects;
			}
		};
	}

	static IProjectData newProject(Map<?, ?> project) {
		return new IProjectData() {
			@Override
			public String getProjectName() {
				return (String) project.get("name");
			}

			@Override
			public String getProjectId() {
				return (String) project.get("id");
			}

			@Override
			public String getProjectUri() {
				return (String) project.get("uri");
			}
		};
	}
}
