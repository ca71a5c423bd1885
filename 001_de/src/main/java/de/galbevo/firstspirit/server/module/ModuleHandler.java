package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Server-side contract for installing, loading, tracking and resolving resources of modules;
 * implementations are expected to honour the sorting and stamp rules stated below.
 */
interface ModuleHandler {

	/**
	 * Initializes the handler with the given module, workspace and temp directories.
	 *
	 * @param moduleDir
	 * 		the directory, in which the modules are currently installed
	 * @param workspaceDirectory
	 * 		the drag'n'drop workspace directory
	 * @param tempDirectory
	 * 		the module temp Directory
	 * @return all previously <em>active</em> global modules, that could <em>not</em> be started.
	 * 		E.g. if a module was active on the last server shutdown and on the next startup it is either not
	 * 		installed anymore or it was not possible to initialize one of its required modules.
	 *
	 */
	Set<String> initialize(Path moduleDir, Path workspaceDirectory, Path tempDirectory);
	
	/**
	 * Called when the server is shutting down.
	 */
	void dispose();
	
	/**
	 * Tests if a <em>real</em> module name is valid.
	 */
	boolean validModuleName(String longName);
	
	/**
	 * Installs and loads a module.
	 */
	ModuleDescriptor installModule(Path filename, String longName) throws LicenseModuleException, ModuleException;
	
	/**
	 * Installs a module.
	 */
	void installModule(ModuleInfo info);

	/**
	 * Uninstalls a module, either due to a update, or due to a removal request.
	 */
	ModuleInfo uninstallModule(String shortName, UninstallReason reason);

	/**
	 * Deletes the resources directory of the given module.
	 */
	void deleteResourcesDirectory(ModuleInfo moduleInfo);

	/**
	 * Returns the globalDir associated with the given base path, project, environment and dir type.
	 */
	Path getGlobalDir(Path basePath, String projectName, String environmentName, ModuleManager.DirType dirType);

	/**
	 * Tells if the provided module has reached the loaded state.
	 */
	boolean isModuleLoaded(String moduleName);
	
	/**
	 * Tells if the provided module has reached the running state.
	 */
	boolean isModuleActive(String moduleName);

	/**
	 * Returns a list of the names of all installed modules
	 */
	Set<String> getInstalledModuleNames();

	/**
	 * Returns a list of the names of all running modules
	 */
	Set<String> getActiveModuleNames();
	
	/**
	 * Checks the version of an installed module.
	 *
	 * @param moduleName
	 * 		the module we are looking for
	 * @return the modules version or <code>null</code> if not installed
	 */
	String getInstalledModuleVersion(String moduleName);

	/**
	 * Gets the Module Info from an installed module, if present.
	 */
	ModuleInfo getModuleInfo(String moduleName);

	/**
	 * Gets the ModuleDescriptor of an installed module.
	 *
	 * @param moduleName
	 * 		the module we are looking for
	 * @return the modules descriptor
	 */
	ModuleDescriptor getDescriptor(String moduleName);

	/**
	 * Tries find a component by its name.
	 */
	ComponentDescriptor findComponentByName(String name);


	/**
	 * Fetches all component descriptors for a class instance.
	 */
	Collection<ComponentDescriptor> getComponentsForClass(Class<?> clazz, ClassLoaderHandler handler);

	/**
	 * Fetches all component descriptors for a class instance via the fully qualified Java class name.
	 */
	Collection<ComponentDescriptor> getComponentsForClass(String className, ClassLoaderHandler handler);

	/**
	 * Returns the stamp of the resources. If this changes during a session, the local
	 * resource caches must be flushed. A clean server startup must return 0.
	 */
	long getResourcesStamp();

	/**
	 * Returns all available global resource (jar) entries, that can be referenced
	 * by any module through a <code>&lt;resource/&gt;</code> in its module descriptor.<br>
	 * <b>The return map must be sorted after resource name.</b>
	 */
	Map<String, SortedSet<ResourceVersionInfo>> getAvailableGlobalResourceEntries(ModuleInfo.Mode mode);

	/**
	 * Returns a map that associates resource descriptors (from global and private resources of all loaded modules)
	 * with their contained entries.
	 */
	Map<AbstractDescriptor.ResourceDescriptor, Set<String>> getResourceContents();

	/**
	 * Tests whether this specified module has a valid license.
	 */
	boolean isModuleLicensed(String moduleName);

	/**
	 * Set's the given module as trusted.
	 */
	void setModuleTrusted(String moduleName);

	/**
	 * Set's the module as untrusted.
	 */
	void setModuleUntrusted(String moduleName);

	/**
	 * Returns if a module is trusted.
	 */
	boolean isModuleTrusted(String moduleName);

	/**
	 * Lists all currently running modules that are core modules.
	 */
	Set<String> getCoreModuleNames();

	/**
	 * Returns the URL to a unique, non-public resource file that is shipped along with a given module.
	 */
	ResourceFileInfo getModuleResourceFileInfo(String moduleName, String resourceName);

	/**
	 * Returns all URLs (and version numbers) to public resource files associated to the given module.
	 */
	Collection<ResourceFileInfo> getAllModuleResourceFileInfo(String moduleName, String resourceName);

	/**
	 * Returns the global resources for the given module
	 */
	Map<AbstractDescriptor.ResourceDescriptor, URL> getGlobalResourcesForModule(String moduleName);
	
	/**
	 * Returns the private resources for the given module
	 */
	Map<AbstractDescriptor.ResourceDescriptor, URL> getModulePrivateResourcesForModule(String moduleName);
	
	/**
	 * Returns the URL (and version number) of the global resource file with the given name.
	 */
	ResourceFileInfo getGlobalResourceFileInfo(String resourceName);
	
	/**
	 * Returns all URLs (and version numbers) of global resource files with the given name.
	 */
	Collection<ResourceFileInfo> getAllGlobalResourceFileInfo(String resourceName);

	/**
	 * Lists all The Jars needed to execute the server
	 */
	List<ResourceFileInfo> getGlobalJars();

	/**
	 * Returns the installed version specified by an environment
	 *
	 * @param environment Environment to be checked for installed version
	 * @return versionNumber as set in module descriptor
	 */
	String getInstalledVersion(EnvironmentDescriptor environment);

	/**
	 * UPDATE and REMOVE distinguish an uninstall that precedes a reinstall from a final removal.
	 */
	enum UninstallReason {
		UPDATE,
		REMOVE
	}
}
