package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.Template;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Agent for project-specific tasks such as project type checks
 * @see PreviewAgent
 * @see MediaAgent
 */
public interface ProjectAgent {

	/** The singleton instance of the {@link SpecialistType} services of this agency. */
	SpecialistType<ProjectAgent> TYPE = new SpecialistType<ProjectAgent>() {/* empty */};

	/**
	 * Delivers <code>true</code> for remote projects and <code>false</code> for the local project.
	 *
	 * @return Boolean indicating inner or remote
	 */
	boolean isRemote();


	/**
	 * Delivers the name of the project.
	 *
	 * @return Name of the project
	 */
	String getName();


	/**
	 * Delivers the unique id for the project.
	 *
	 * @return Unique project Id
	 */
	long getId();


	/**
	 * Delivers the symbolic name if the project is not the current (inner) one.
	 *
	 * @return Symbolic name of the remote project
	 */
	String getSymbolicName();


	/**
	 * Delivers the remote project configurations
	 *
	 * @param condition filter for the remote project configurations
	 * @return remote project configurations
	 */
	Map<String, RemoteProjectConfiguration> getRemoteProjectConfigurations(final Filter<RemoteProjectConfiguration> condition);


	/**
	 * Gets the templatesets for this project.
	 *
	 * @return The project's templatesets
	 */
	List<TemplateSet> getTemplateSets();


	/**
	 * Returns whether this project uses a meta-data template
	 *
	 * @return if a meta-data template is present
	 */
	boolean hasMetaDataTemplate();

	/**
	 * Returns the meta-data template of this project or throws
	 * <code>NoSuchElementException</code> if no meta-data template is present.
	 *
	 * @return meta-data template
	 *
	 * @throws NoSuchElementException if no template is present
	 */
	Template getMetaDataTemplate() throws NoSuchElementException;

	/**
	 * Returns, whether this project uses release-store for element retrieving.
	 *
	 * @return Boolean indicating whether the release store is to use.
	 */
	boolean useRelease();

	/**
	 * Checks, whether the given user is administrator of this project.
	 *
	 * @param riomUser user to check
	 *
	 * @return is administrator of this project
	 */
	boolean isAdmin(final User riomUser);

	/**
	 * Returns whether this project forbids polyglot-style hierarchies (i.e., whether it forbids
	 * store-elements to have parents or content when they are no children of a master-element).
	 *
	 * @return true if the project forbids polyglot-style hierarchies.
	 */
	boolean forbidsPolyglotDataHierarchy();
}
