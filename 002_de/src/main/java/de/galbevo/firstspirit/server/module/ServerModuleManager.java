package de.galbevo.firstspirit.server.module;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipFile;

/**
 * Provide management functionality for CMS modules that is only available on the server.
 *
 */
@PublicManager
public interface ServerModuleManager extends ModuleManager {

  /**
   * The subdirectory of the FirstSpirit server home where the modules are located.
   */
  String MODULES_DIR = "modules";
  /**
   * The subdirectory of the FirstSpirit server home where updates which have not been installed yet are located.
   */
  String BATCH_UPDATE_DIR = "update";

  /**
   * Checks the version of a module update and reports if it is a newer version for an existing module.
   *
   * @param newModuleVersion module descriptor of the update module
   * @return true, if the new module version is newer
   * @throws IOException
   */
  boolean checkModuleVersion(final ModuleDescriptor newModuleVersion) throws IOException;

  /**
   * Provides the file info for a resource of a module.
   *
   * @param moduleName name of the module
   * @param resourceId module root path to the resource (file or directory)
   */
  @NotAuthorized
  ResourceFileInfo getResourceFileInfo(final String moduleName, final String resourceId);

  /**
   * Provides the file infos for resources of a module.
   *
   * @param moduleName   name of the module
   * @param resourceFile module root path to the resources (files or directories)
   */
  Collection<ResourceFileInfo> getResourceFileInfos(final String moduleName, final String resourceFile);

  /**
   * Provides the content of a module resource file.
   *
   * @param resourceFileInfo file info of a module resource file
   * @return input stream for the content of the file.
   * @throws FileNotFoundException
   */
  @NotAuthorized
  InputStream getResourceFileContent(final ResourceFileInfo resourceFileInfo) throws FileNotFoundException;

  /**
   * @param system the system language
   * @return property file as byte array
   */
  @NotAuthorized
  byte[] getSystemResource(final String system);

  /**
   * @return all system resources
   */
  @NotAuthorized
  byte[] getSystemResources();

  /**
   * All components for a specific module.
   *
   * @param moduleName name of the module the components are installed in
   */
  Collection<ComponentDescriptor> getComponents(String moduleName);

  /**
   * The zip file for a module.
   *
   * @param moduleName name of the module which content is requested
   * @return a module as zip file
   * @throws IOException     failed zipping of module files
   * @throws ModuleException various corrupted module states
   */
  ZipFile getModuleZip(String moduleName) throws IOException, ModuleException;

  /**
   * The server connection.
   *
   * @return the server connection
   */
  ServerConnection getServerConnection();

  /**
   * Adds a new {@link ModuleDependency module dependency} to this manager.
   *
   * @param moduleDependency dependency to be added
   */
  void addUsageDependency(final ModuleDependency moduleDependency);

  /**
   * Removes the {@link ModuleDependency module dependency} from this manager.
   *
   * @param moduleDependency dependency to be removed
   */
  void removeUsageDependency(final ModuleDependency moduleDependency);

  /**
   * Clean up modules in environment.
   *
   * @param environmentDescriptor environment descriptor
   */
  void cleanupEnvironment(final EnvironmentDescriptor environmentDescriptor);

  /**
   * Gets server directory structure to store external web applications.
   *
   * @param type web application type
   * @return root directory for selected web application type
   */
  File getWebAppsDir(final WebAppType type);

  /**
   * Issues a batch update process based on a download directory in the FirstSpirit server home.
   *
   * @param moduleNames                 names of the modules to update
   * @param webAppsToZap                web application types to update
   * @param downloadedFileNames         names of files in {@link #BATCH_UPDATE_DIR update folder} in the FirstSpirit server home to update
   */
  void batchUpdate(final List<String> moduleNames, final List<WebAppType> webAppsToZap, final List<String> downloadedFileNames);

  /**
   * Provides the trusted modules.
   */
  @NotAuthorized
  Set<String> getTrustedModules();

  /**
   * Provides the file infos for all global JAR resources.
   *
   * @return file infos for all global JAR resources.
   */
  @NotAuthorized
  List<ResourceFileInfo> getGlobalJars();

  /**
   * Provides the available global resources contents information.
   *
   * @return the available global resources contents information
   */
  @NotAuthorized
  Map<String, Set<String>> getAvailableGlobalResources();

  /**
   * Provides the available global resources of the given mode: resource name to the available versions
   * (with the providing modules), best version first.
   */
  @NotAuthorized
  Map<String, SortedSet<ResourceVersionInfo>> getAvailableGlobalResourceEntries(ModuleInfo.Mode mode);

  /**
   * Returns the info of the loaded module with the given name.
   */
  ModuleInfo getModuleInfo(String moduleName) throws ModuleException;

  /**
   * Returns a stamp that changes whenever the available resources change.
   */
  long getResourcesStamp();

  /**
   * Provides the resources contents information for all local resources.
   *
   * @return the resources contents information for all local resources.
   */
  @NotAuthorized
  Map<AbstractDescriptor.ResourceDescriptor, Set<String>> getResourceContents();
}
