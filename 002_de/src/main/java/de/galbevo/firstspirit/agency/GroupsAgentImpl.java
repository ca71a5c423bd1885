/*
 * Answers which groups a user belongs to by handing each query to the project it was built with;
 * it keeps no state of its own.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;

import java.util.Collection;

public class GroupsAgentImpl implements GroupsAgent {

	private final Project _project;

	public GroupsAgentImpl(Project project) {
		_project = project;
	}

	@Override
	public Collection<Group> getUserGroups(User user) {
		return _project.getGroups(user);
	}

}
