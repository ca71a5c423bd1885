/*
 * Answers resolution queries by delegating each call to the wrapped project, adding only a
 * read-only wrapper around the resolution list.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;

import java.util.Collections;
import java.util.List;

/**
 * Default implementation of the {@link ResolutionAgent}.
 */
public class ResolutionAgentImpl implements ResolutionAgent {
	private Project _project;

	public ResolutionAgentImpl(final Project project) {
		_project = project;
	}

	@Override
	public List<Resolution> getResolutions() {
		// The unmodifiable wrapper stops callers from changing the project's list through the
		// returned value.
		return Collections.unmodifiableList(_project.getResolutions());
	}

	@Override
	public Resolution getResolutionByName(final String name) {
		return _project.getResolutionByName(name);
	}

	@Override
	public Resolution getOriginalResolution() {
		return _project.getOriginalResolution();
	}

}
