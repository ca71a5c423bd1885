/*
 * Answers project questions by delegating to the wrapped Project. Whether the project is remote
 * depends only on the symbolic name passed at construction: a non-null name marks a remote
 * project. A metadata template id of -1 means none is configured. Remote project configurations
 * are re-keyed by symbolic name, and remote projects are loaded through the wrapped project's user
 * service.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implementation for the {@link ProjectAgent}
 * @see ProjectAgent
 * @see MediaAgent
 */
public class ProjectAgentImpl implements ProjectAgent {

	/**
	 * Null for the local project; getSymbolicName returns it unchanged.
	 */
	private final String _remoteName;
	private final Project _project;


	/**
	 * Creates a new ProjectAgentImpl
	 * @param project backref to Project
	 * @param symname symbolic name of remote project or <code>null</code>
	 */
	public ProjectAgentImpl(final Project project, final String symname) {
		_project = project;
		_remoteName = symname;
	}


	@Override
	public boolean isRemote() {
		return _remoteName != null;
	}


	@Override
	public String getName() {
		return _project.getName();
	}


	@Override
	public long getId() {
		return _project.getId();
	}


	@Override
	public String getSymbolicName() {
		return _remoteName;
	}


	public Project getProject() {
		return _project;
	}


	/**
	 * Loads a remote project with the given symbolic name.
	 *
	 * @param symname The project's symbolic name
	 *
	 * @return the Project object or <code>null</code> if the remote project cannot be accessed
	 */
	public Project loadRemoteProject(final String symname) {
		UserService us = null;
		try {
			// Runtime failures while opening the remote user service are logged as warnings and
			// give a null result, as does a null user service, so callers must check for null.
			us = _project.getUserService().getRemoteUserService(symname);
		} catch (RuntimeException e) {
			Logging.logWarning("cannot access remote project '" + symname + "' - " + e, ProjectAgentImpl.class);
		}
		return us == null ? null : us.getProject();
	}

	@Override
	public Map<String, RemoteProjectConfiguration> getRemoteProjectConfigurations(final Filter<RemoteProjectConfiguration> remoteCondition) {
		// LinkedHashMap keeps the order the project returns; if two configurations share a
		// symbolic name, the later one replaces the earlier.
		Map<String, RemoteProjectConfiguration> map = new LinkedHashMap<String, RemoteProjectConfiguration>();
		List<RemoteProjectConfiguration> configurations = _project.getRemoteProjectConfigurations(remoteCondition);
		for (RemoteProjectConfiguration configuration : configurations) {
			map.put(configuration.getSymbolicName(), configuration);
		}
		return map;
	}


	/**
	 * Gets the templatesets for this project.
	 *
	 * @return The project's templatesets
	 */
	@Override
	public List<TemplateSet> getTemplateSets() {
		return _project.getTemplateSets();
	}


	@Override
	public boolean hasMetaDataTemplate() {
		// -1 is the id used when no metadata template is set.
		return _project.getMetadataTemplate() != -1L;
	}


	@Override
	public Template getMetaDataTemplate() throws NoSuchElementException {
		final long metadataTemplateId = _project.getMetadataTemplate();
		// Two cases throw NoSuchElementException: an id of -1, and an id that has no matching
		// template in the project's template store.
		if (metadataTemplateId == -1) {
			throw new NoSuchElementException();
		}
		final TemplateStoreRoot templatestore = _project.getUserService().getTemplateStore();
		final MasterTemplate metadataTemplate = templatestore.getTemplateById(metadataTemplateId);
		if (metadataTemplate == null) {
			throw new NoSuchElementException();
		}
		return metadataTemplate;
	}


	@Override
	public boolean useRelease() {
		return _project.useRelease();
	}


	@Override
	public boolean isAdmin(final User riomUser) {
		return _project.isAdmin(riomUser);
	}

	@Override
	public boolean forbidsPolyglotDataHierarchy() {
		return _project.getForbidPolyglotDataHierarchy();
	}
}
