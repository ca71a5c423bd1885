package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.logging.LogEntryImport;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectRevisionMismatchException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatisticDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The ProjectManager presents the API for the FirstSpirit projects management.
 *
 */
@PublicManager
public interface ProjectManager {

  /**
   * The identifier for addressing this manager.
   */
  public static final String NAME = "ProjectManager";

  /**
   * Directory Name of the Projects Structure
   */
  public static final String PROJECTS_DIR = "projects";

  /**
   * Directory Name Prefix for the Project with specific projectID
   */
  public static final String PROJECT_DIR_PREFIX = "project_";

  /**
   * XML File Name of the Projects with all necessary information
   */
  public static final String PROJECTS_XML_FILE = "projects.xml";

  /**
   * Logo Prefix
   */
  public static final String LOGO_PREFIX = "logo.";

  /**
   * Creates a new inactive project with the specified name and description.
   *
   * @param name A name for the project.
   * @param description A description for the project.
   * @return A DTO representing the project.
   * @throws NoProjectsLeftException if there is no project slot left
   */
  public ProjectDTO createProject(String name, String description) throws NoProjectsLeftException ;

  /**
   * Creates a new inactive project with the specified name and description.
   *
   * @param projectId The existing Project-ID that should be reused.
   * @param name A name for the project.
   * @param description A description for the project.
   * @return A DTO representing the project or <code>null</code> if the <em>projectId</em> is already in use.
   * @throws NoProjectsLeftException if there is no project slot left
   */
  public ProjectDTO createProject(long projectId, String name, String description) throws NoProjectsLeftException;

  /**
   * Lists all non-deleted projects.
   *
   * @return A list containing DTOs of the projects.
   */
  public List<ProjectDTO> getProjects();

  /**
   * Lists all "old" projects, found in the project directory and not managed by
   * the server
   *
   * @return A list containing DTOs of the projects.
   */
  public List<ProjectDTO> getOldProjects();

  /**
   * Lists all projects, including projects marked for deletion or removed from the server
   *
   * @return A list containing DTOs of the projects.
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  public List<ProjectDTO> getAllProjects();

  /**
   * Returns a DTO of a given projectID.
   *
   * @param projectId project ID
   * @return A DTO of a given projectID
   */
  public ProjectDTO getProject(long projectId);

  /**
   * Returns a DTO of a given project name.
   *
   * @param name project name
   * @return A DTO of a given project name
   */
  public ProjectDTO getProjectByName(String name);

  /**
   * Deactivates the given project and moves the data to a special <em>deleted</em> directory.
   *
   * @param projectId A project
   * @param rev       The DTO's revision.
   * @return A DTO representing the project
   */
  public ProjectDTO deactivateProject(long projectId, long rev);

  /**
   * <p><strong>security-relevant method</strong></p>
   * Deactivates the given project and moves the data to a special <em>deleted</em> directory.
   *
   * @param projectId A project
   * @param rev       The DTO's revision.
   * @param update    Whether the <tt>projects.xml</tt> descriptor file
   * should be directly updated.
   * @return A DTO representing the project
   */
  public ProjectDTO deactivateProject(long projectId, long rev, boolean update);

  /**
   * Marks the project for permanent deletion and physically deletes the project on next restart.
   *
   * @param projectId the project to be deleted
   * @param revision the DTOs current revision
   */
  public void deleteProject(long projectId, long revision);

  /**
   * Activates the given project
   *
   * @param projectId A project to be activated
   * @return DTO of the activated project
   * @throws AccessRuntimeException if ProjectLimit of FSS is reached
   * @throws NoProjectsLeftException if there is no project slot left
   */
  public ProjectDTO activateProject(long projectId) throws AccessRuntimeException, NoProjectsLeftException;

  /**
   * Applies the project changes locally from the server. Changes are only applied if
   * the revision of the DTO matches the server-side revision.
   *
   * @param dto The DTO with values from the client.
   * @return A DTO synchronized with the server-side project.
   */
  public ProjectDTO saveProjectChanges(ProjectDTO dto);

  /**
   * Saves the properties of all non-deleted projects to the project file.
   */
  public void saveProjects();

  /**
   * Saves the statistics of all non-deleted projects to the project file.
   */
  public void saveProjectStatistics();

  /**
   * Gets the statistics of the specified project.
   *
   * @param projectId the project ID
   * @return The statistics DTO -- <code>null</code>, if project doesn't
   * exists or statistics aren't ready yet.
   */
  public ProjectStatisticDTO getProjectStatistic(long projectId);

  /**
   * Returns a list of the project names of all subprojects, starting with the specified projectID.
   *
   * @param projectId project-ID
   * @return List of the project names of all subprojects
   */
  public List<String> getRelatedProjectList(Long projectId);

  /**
   * Returns the number of active projects, the current FirstSpirit Server instance serves.
   *
   * @return The amount of registered projects at this server instance.
   */
  public int getActiveProjectCount();

  /**
   * Returns the maximum allowed number of active projects for this FirstSpirit Server.
   * A value of -1 corresponds that there is no absolute limit.
   *
   * @return the allowed FSS project limit
   */
  public int getMaxProjects();

  /**
   * Checks wether a given project-ID registered on this server instance.
   *
   * @param projectId project ID
   * @return true, if a project with the given ID is available
   */
  public boolean exists(long projectId);

  /**
   * Updates the version info of the specified project. If the project version had been updated the objects of the project
   * will not be enforced to load several XMLs and loading optimization will be skipped.
   *
   * @param projectId the project ID
   */
  public void updateVersionInfo(long projectId);

  /**
   * Checks datastore connection of the given project and returns the name of the data source when
   * the requested project is not available.
   *
   * @param projectId the project ID
   * @return <code>null</code> if requested project exists and its datastore is available -- a data source name otherwise.
   * @throws de.galbevo.firstspirit.common.CMSException if this projects project is not open
   */
  public String checkProject(long projectId) throws CMSException;

  /**
   * Returns the next project-ID, following the given one.
   *
   * @param projectId id of the project, the successor is wished to be found for
   * @return The next available project-ID.
   */
  public long getNextProjectID(long projectId);

  /**
   * Returns the current project-ID of the given one.
   *
   * @param projectId id of the project, the current is wished to be found for
   * @return The current project ID
   */
  public long getCurrentProjectID(long projectId);

  /**
   * Locks the specified project
   *
   * @param projectId project to lock
   * @param userId user locking the project
   * @param lockTime time in milliseconds to lock the project
   * @param override override existing locks, if allowed
   * @throws de.galbevo.firstspirit.server.LockedException if project is locked by a different user and no override flag is set
   * @see de.galbevo.firstspirit.server.Lock
   */
  public void lockProject(long projectId, long userId, long lockTime, boolean override) throws LockedException, ProjectRevisionMismatchException;

  /**
   * Unlocks the specified project
   *
   * @param projectId project to unlock
   * @param userId user unlocking
   * @see de.galbevo.firstspirit.server.Lock
   * @see #lockProject(long, long, long, boolean)
   */
  public void unlockProject(long projectId, long userId);

  /**
   * Gets the logo of the project.
   *
   * @param projectId the project ID
   * @return an InputStream containing the project logo
   * @throws IOException if an I/O error has occured
   */
  public InputStream getProjectLogo(long projectId) throws IOException;

  /**
   * Checks whether a project-logo exists.
   *
   * @param projectId the project ID
   * @return if a projects logo exists
   */
  public boolean hasProjectLogo(long projectId);

  /**
   * Gets the extension of the project logo file.
   *
   * @param projectId the projects id
   * @return file extension of the project logo
   * @throws IOException if an I/O error has occured.
   */
  public String getProjectLogoExtension(long projectId) throws IOException;

  /**
   * Sets a project logo. Replaces the existing logo.
   *
   * @param projectId the projects id
   * @param logo      input stream containing the project logo
   * @param extension a valid image extension
   * @throws IOException if an I/O error has occured.
   */
  public void setProjectLogo(long projectId, InputStream logo, String extension) throws IOException;

  /**
   * Removes a project logo.
   *
   * @param projectId the projects id
   * @return <code>true</code> if a logo was deleted, <code>false</code> if no logo was available
   */
  public boolean removeProjectLogo(long projectId);

  /**
   * Returns the size of a project on hard disk.
   *
   * @param projectId the project ID
   * @return the total size in byte.
   */
  public long getProjectHDDSize(long projectId);

  /**
   * Gets directory the project data is stored in.
   *
   * @param projectId the project ID
   * @return the folder representing the project or <code>null</code> if it doesn't exist
   */
  public File getProjectDir(long projectId);

  /**
   * Gets an absolute path to the project Folder.
   *
   * @param projectId the project ID
   * @return an absolute path to the project folder.
   */
  public String getProjectPath(long projectId);

  /**
   * Checks wether an ImportJournal is available for this project.
   *
   * @param projectId the project ID
   * @return <code>true</code> if the project has an import journal
   */
  public boolean hasImportLog(long projectId);

  /**
   * Returns the journal of the initial import a project.
   *
   * @param projectId the project ID
   * @return a list which contains error and information messages of the import process
   * @throws IOException if the log file could not be read
   */
  public List<LogEntryImport> getImportLog(long projectId) throws IOException;

  /**
   * Returns a property of a project.
   *
   * @param projectId the project ID
   * @param key       property key
   * @return Property value
   * @see ProjectDTO#getProperty(String)
   */
  public Object getProperty(long projectId, String key);

  /**
   * Removes a property of a project.
   *
   * @param projectId the project ID
   * @param rev       base revision
   * @param key       property key
   * @see ProjectDTO#removeProperty(long, String)
   */
  public void removeProperty(long projectId, long rev, String key);

  /**
   * Sets a property of a project.
   *
   * @param projectId the project ID
   * @param rev       base revision
   * @param key       property key
   * @param value     new property value
   * @see ProjectDTO#setProperty(long, String, Object)
   */
  public void setProperty(long projectId, long rev, String key, Object value);

  /**
   * Deletes project directories which have been removed on the server / do not exist in project.xml file anymore.
   */
  public void deleteObsoleteProjectDirectories();

}
