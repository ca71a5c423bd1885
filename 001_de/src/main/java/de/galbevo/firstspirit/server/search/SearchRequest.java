/*
 * Holds a project and a search request in final public fields. toString shows the project id and
 * the request.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.Request;

public class SearchRequest {

	public final Project project;
	public final Request request;

	public SearchRequest(Project project, Request request) {
		this.project = project;
		this.request = request;
	}

	@Override
	public String toString() {
		return "Request[prj=" + project.getId() + ",req=" + request + ']';
	}

}
