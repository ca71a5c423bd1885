package de.galbevo.firstspirit.access.packagepool;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.project.Project;

import java.util.Collection;
import java.util.List;

/**
 * PackageManager
 */

@PublicManager
public interface PackageManager {

  /**
   * Constant for the service name of this service used in the getService() method
   */
  public static final String SERVICE_NAME = "PackageManager";

	/**
	 * Creates a content package owned by the given project.
	 */
	ContentPackage createContentPackage(String name, Project owner);

	/**
	 * Creates a template package owned by the given project.
	 */
	TemplatePackage createTemplatePackage(String name, Project owner);
	   
  /**
   * Creates a new <code>PublishGroup</code> with given name and description.
   * If there is no <code>PublishGroup</code> existing for this manager, the new 
   * <code>PublishGroup</code> is set as the default group.
   * @param name The name of the <code>PublishGroup</code>. This name must not be null or empty.
   * @param description The description of the <code>PublishGroup</code>.
   * @return Returns the newly created <code>PublishGroup</code>
   * @throws IllegalArgumentException if the given name is null or empty.
   * @throws IllegalStateException if there is already a <code>PublishGroup</code> with the given name
   */
  PublishGroup createPublishGroup(String name, String description);
  
  /**
   * Returns the list of all <code>PublishGroup</code>s of the PackageManagers current project.
   * @return the list of all <code>PublishGroup</code>s
   */
  Collection<PublishGroup> getPublishGroups();
  
  /**
   * Retrieves the default <code>PublishGroup</code>
   * @return the default <code>PublishGroup</code>
   */
  PublishGroup getDefaultPublishGroup();
  
  /**
   * Sets the given <code>PublishGroup</code> to be the default publish group of the PackageManagers current project.
   * @param publishGroup The group to set as default.
   * @throws IllegalArgumentException if the given group does not belong to the PackageManagers current project.
   * @see #getDefaultPublishGroup()
   */
  void setDefaultPublishGroup(PublishGroup publishGroup);

	/**
	 * Returns the list of all packages, for which the current user has read access rights.
	 * @return list of available packages to this user
	 */
	Collection<Package> getPackages();

	/**
	 * Returns the list of all packages of the given type,
	 * for which the current user has read access rights.
	 * @return list of available packages to this user
	 */
  Collection<Package> getPackages(int type);

  /**
	 * Return all packages of a given project (e.g. only the ones where the
   * project is the owner)
   * @param owner the owner of the searched packages
	 * @return list of packages created by this project
	 */
	Collection<Package> getPackages(Project owner);

  /**
	 * Returns the package identified by the given name.
	 * If no available package exists for this name, the method
	 * returns null.
	 * @param name the name to identify the requested package
	 * @return the package identified by the given name
	 */
  Package getPackageByName(String name);
	
	/**
	 * Returns a list of all subscriptions on this system. This may be limited
   * to subscriptions on packages from current project if a user has no project access rights.
	 * @return a listing of available subscriptions
	 */
	Collection<Subscription> getSubscriptions();

	/**
	 * Subscription of project s to package p.
	 */
	Subscription getSubscription(Package p, Project s);

	/**
	 * All subscriptions to the given package.
	 */
	Collection<Subscription> getSubscriptions(Package p);

  /**
   * Returns all available {@link Subscription}s which match the given {@link Filter}.
   *
   * @param filter A filter for a listing of {@link Subscription}s
   * @return A listing with all {@link Subscription}s which matched the given Filter
   */
  Collection<Subscription> getSubscriptions(Filter<Subscription> filter);

  /**
   * Returns all available methodnames of project-custom scripts which
   * can be referenced in order to add this script to a package.
   * The script must be active while creating this package.
   * @return a listing of available custom scriptnames
   */
  @Deprecated
  Collection<String> getAvailableCustomScriptNames();

  /**
   * Returns a list of all importlogfiles for the given subscription
   * @return The list of logfiles for the given <code>Subscription</code>,
   *         if there are no logfiles, an empty list will be returned.
   */
  List<PackageImportLogfile> getLogfiles(Subscription subscription);
  
	/**
	 * Returns a list of all versionlogfiles for the given PackageVersion.
	 * @return The list of logfiles for the given <code>PackageVersion</code>,
	 *         if there are no logfiles, an empty list will be returned.
	 */
	List<PackageVersionLogfile> getLogFiles(PackageVersion pkgVersion);

	/**
	 * Forces the <code>PackageManager</code> if {@link #getPackages()} or {@link #getSubscriptions()} is called,
	 *    to reread the packages from the project.
	 */
	void refresh();


}
