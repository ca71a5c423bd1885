/*
 * Pairs a project id with its name, given directly or read from a Project, so backup groups can be
 * listed and sorted by name.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.firstspirit.access.project.Project;

/**
 * Meta data for a project backup.
 *
 */
public class ProjectInfo
{
	private long _projectId;
	private String _projectName;

	public ProjectInfo(long projectId, String projectName)
	{
		_projectId = projectId;
		_projectName = projectName;
	}

	public ProjectInfo(Project project)
	{
		_projectId = project.getId();
		_projectName = project.getName();
	}

	public long getProjectId()
	{
		return _projectId;
	}

	public String getProjectName()
	{
		return _projectName;
	}
}
