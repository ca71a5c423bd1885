package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The ProjectAppManager presents the API for the FirstSpirit Project App management.
 *
 */
@PublicManager
public interface ProjectAppManager {

  /**
   * The identifier for addressing this manager.
   */
  public static final String NAME = "ProjectAppManager";

  /**
   * Installs the Project App in the given project.<br>
   *
   * @param name The name of the App.
   * @param version The version of the App.
   * @param project The ID of the Project.
   * @throws java.io.IOException if an I/O-error occured.
   */
  public void installProjectApp(String name, String version, long project) throws IOException;

  /**
   * Uninstalls the Project App in the given project.
   *
   * @param name The name of the App.
   * @param version The version of the App.
   * @param project The ID of the Project.
   */
  public void uninstallProjectApp(String name, String version, long project);

  /**
   * Updates the Project App in the given project.
   *
   * @param name The name of the App.
   * @param version The version of the App.
   * @param project The ID of the Project.
   * @throws java.io.IOException if an I/O-error occured.
   */
  public void updateProjectApp(String name, String version, long project) throws IOException;

  /**
   * Returns a list of all usages of the specified Project App.<br>
   * <em>Note: This method iterates over all sites. So it may be time-consuming.</em>
   *
   * @param name the Project App name
   * @param version the Project App version
   * @return a list of AppDTOs
   */
  public List<ProjectAppDTO> getProjectAppUsages(String name, String version);

  /**
   * Determines whether the specified Project App is installed in the project.
   *
   * @param name The name.
   * @param version The version.
   * @param project The project.
   * @return <code>true</code> if the Project App is installed in the project, otherwise <code>false</code>,
   */
  public boolean isProjectAppInstalled(String name, String version, long project);

  /**
   * Gets the project app DTO for a name, version and project combination.<br>
   *
   * @param name the name
   * @param version the version
   * @param project the project
   * @return a project app DTO
   */
  public ProjectAppDTO getProjectAppDto(String name, String version, long project);

  /**
   * Returns the handler for the Project App belonging to the given FS-Server connection.<br>
   * <b>The Project App in which the API will be executed will be selected by the data source configured in <em>connection</em> parameter.</b>
   *
   * @param name       the app name
   * @param version    the apps version
   * @param project    the project id
   * @param connection the connection to the server
   * @return the handler for the current Project App
   */
  public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> getProjectAppHandler(String name, String version, long project, ServerConnection connection);
  
  /**
   * Returns the handler for the Project App belonging to the given FS-Server connection.<br>
   * <b>The Project App in which the API will be executed will be selected by the data source configured in <em>connection</em> parameter.</b>
   *
   * @param name       the app name
   * @param version    the apps version
   * @param project    the project id
   * @param connection the connection to the server
   * @param broker     the specialists broker
   * @return the handler for the current Project App
   */
  public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> getProjectAppHandler(String name, String version, long project, ServerConnection connection, SpecialistsBroker broker);

  /**
   * Gets the project app DTO for all installed Project Apps of a project.<br>
   *
   * @param project the project
   * @return a set of project app DTO
   */
  public Set<ProjectAppDTO> getProjectAppDtos(long project);

  /**
   * Returns the current active handlers of all installed Project Apps of a project.
   *
   * @param project    the project id
   * @param connection the connection to the server
   * @return the handler for the current Project Apps
   */
  public Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> getProjectAppHandlers(long project, ServerConnection connection);
  
  /**
   * Returns the current active handlers of all installed Project Apps of a project.
   *
   * @param project    the project id
   * @param connection the connection to the server
   * @param broker     the specialists broker
   * @return the handler for the current Project Apps
   */
  public Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> getProjectAppHandlers(long project, ServerConnection connection, SpecialistsBroker broker);

  /**
   * Returns the conf dir filesystem of the specified Project App.<br>
   * <em>Conf is part of repository backup.</em>
   *
   * @param name the Project App name
   * @param version the Project App version
   * @param projectId the project ID
   * @return the FileSystem
   * @see #installProjectApp(String, String, long)
   * @see #uninstallProjectApp(String, String, long)
   */
  public FileSystem<?> getConfDir(String name, String version, long projectId);

  /**
   * Updates all project apps in this collection.
   *
   * @param appNames the names of the project apps to update
   * @return collection of project IDs where at least one Project App could not be updated
   */
  public Collection<Long> batchUpdate(Collection<String> appNames);

}
