package de.galbevo.firstspirit.access.admin;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This interface allows to create and access a project as well as all projects that currently exist in a project cabinet.
 * <br>
 * Additional operations regarding projects can be performed using the classes {@link de.galbevo.firstspirit.access.ServerServices} and {@link de.galbevo.firstspirit.access.admin.AdminService}.
 *
 *
 * @see de.galbevo.firstspirit.access.ServerServices
 * @see de.galbevo.firstspirit.access.project.Project
 */
public interface ProjectStorage {

  /**
   * Creates a new project with a given name and returns its <code>Project</code> access object.<br>
   * Project names have to be unique and should therefore not be equal to names<br>
   * of existing projects. Selecting similar names instead e.g. for test or error analysis purposes<br>
   * may cause rather unclear results and is therefore discouraged.
   *
   * @param projectName the name of the new project to create.<br>
   * Valid characters: Alphanumerics: <code>[a-zA-Z0-9]</code>, Punctuation: <code>.!%#-_|:;'(),=+@~</code>
   *
   * @param description A description string for the new project. May be <code>null</code>.
   * @return {@link Project} representing the newly created project
   * @throws de.galbevo.firstspirit.access.AccessRuntimeException Is thrown, if project creation fails (due to disc failures
   *          or the lack of some required resources, e.g. a MSSQL Jdbc driver). Also, this exception is thrown if
   *          a project with the same name already exists.
   *
   * @throws NullPointerException
   * @throws IllegalArgumentException if projectName contains invalid characters.
   *
   * @see de.galbevo.firstspirit.access.project.Project
   */
  Project createProject(final String projectName, final String description);

  /**
   * Queries an existing project from a project cabinet and returns its <code>Project</code> access object.
   *
   * @param projectName the name of the project to query
   * @return the <code>Project</code>, or <code>null</code> if none with the given name exists
   * @see de.galbevo.firstspirit.access.project.Project
   * @see #createProject(String, String)
   */
  Project getProject(final String projectName);

  /**
   * Queries an existing project with a given ID from a project cabinet and returns its <code>Project</code> access object.
   *
   * @param id the id of the project to query
   * @return the <code>Project</code>, or <code>null</code> if none with the given id exists
   * @see de.galbevo.firstspirit.access.project.Project
   * @see #createProject(String, String)
   */
  Project getProject(final long id);

  /**
   * Returns an array with all projects that are contained in the project cabinet, no matter if they are active
   * or not.
   *
   * @return all projects of the cabinet available to the current user
   * @see #getProjects(boolean)
   * @see de.galbevo.firstspirit.access.project.Project
   */
  Project[] getProjects();

  /**
   * Returns a list of available projects where the list contents depends on the parameter.
   * If the parameter <code>onlyActive</code> is <code>true</code>, then this method returns
   * references to all projects that are active and therefore available for the current user in order to
   * work on them - e.g. to open {@link de.galbevo.firstspirit.access.Connection}s to these projects.<br>
   * <br>
   * If the parameter <code>onlyActive</code> is <code>false</code>, all projects that are contained by
   * the cabinet of the currently connected server are returned.<br>
   * <br>
   *
   * @param onlyActiveProjects If <code>true</code>, only the references to the active projects are returned. Otherwise all projects that are contained by the cabinet are returned.
   * @return list of the references to the requested projects.
   * @see #getProjects()
   * @see de.galbevo.firstspirit.access.project.Project
   */
  Project[] getProjects(final boolean onlyActiveProjects);

  /**
   * Removes a given project from the project cabinet. This cannot be undone.<br>
   * <br>
   * A "delete" command performed directly within the target environment is currently not accomplished.
   *
   * @param project the project to delete.
   * @see de.galbevo.firstspirit.access.project.Project
   */
  void removeProject(final Project project);

  /**
   * Delivers the maximum number of concurrent active projects as defined by the appeared registration information.
   * <br>
   * Clusters are excluded from this maximum quantity!
   *
   * @return maximum number of concurrent active projects
   */
  int getMaxProjects();

  /**
   * Checks the integrity of a single project and returns <code>null</code> if no problems are found or
   * a string message describing the problem otherwise.<br>
   * This method may be used before opening the project in order to check and ensure stable and valid data
   * management in the project.<br>
   * Also, a certain minimum of data needs to be consistent in order to allow the activation of a project.
   *
   * @param project the project which shall be checked
   * @return <code>null</code> if every test succeeded, an explanatory string message otherwise.
   */
  String checkProject(final Project project);

  /**
   * Activates the given project if it is not already active. The maximal number of concurrently active
   * projects is checked within this method.<br>
   * This method usually requires some amount of time for execution.
   *
   * @param project the project which is supposed to be activated
   * @throws de.galbevo.firstspirit.access.AccessRuntimeException is thrown if activating the project failed. In that case the cause of the error is contained in the exception.<br>
   * This method throws exceptions if the configured needed services are not provided by the system (e.g. missing Drivers for the specified database).<br>
   *
   * @see #deactivateProject(de.galbevo.firstspirit.access.project.Project)
   */
  void activateProject(final Project project) throws AccessRuntimeException;

  /**
   * Deactivates a project if it is currently active. This frees the respective amount of project resources,
   * e.g. the database connections used by the respective project.<br>
   * The methods returns normally even if the project is currently not active.
   *
   * @param project the project to be deactivated
   * @see #activateProject(de.galbevo.firstspirit.access.project.Project)
   */
  void deactivateProject(final Project project);

  /**
   * Updates version info of a project.
   *
   * @param project the project to update.
   */
  void updateVersionInfo(final Project project);

  /**
   * Rebuilds the references of a project.
   *
   * @param project the project to update.
   * @deprecated This action is currently not supported. A warning is logged on use of this method.
   */
  @Deprecated
  void rebuildReferences(final Project project);

  /**
   * Rebuilds the search index of a project.
   *
   * @param project the project to rebuild the search index of.
   */
  void rebuildSearchIndex(final Project project);

  /**
   * Rebuilds the search index of the given ID provider and its child elements, if any.
   *
   * @param element {@link IDProvider} to rebuild the search indicies of.
   */
  void rebuildSearchIndex(final IDProvider element);

  /**
   * Refreshes all projects. This can be useful e.g. for the administration application.
   */
  void refreshProjects();

  /**
   * Receives parts of a file over an active connection.
   *
   * @param filename
   *          the name of the file to be written
   * @param inputStream
   *          transferred file data
   * @throws java.io.IOException
   *          in case of an I/O error (not allowed path, file already exists, ...)
   *
   * @see de.galbevo.firstspirit.access.ServerServices#getTempFile(String)
   * @see #uploadExportFile(String, InputStream)
   */
  void uploadExportFilePart(String filename, InputStream inputStream) throws IOException;

  /**
   * Transfer a file to the server over an active connection.<br>
   * The uploaded file should be a ZIP package resident in the project's export directory, to allow for
   * a following import of the project or during copying a project for example.<br>
   * Note:<br>
   * The uploaded file's full path is looked up in the users temporary (<code>tmp</code>) directory first.
   * If the file is non-existent, its filename is treated as resource name and a lookup relating
   * to the existing system preferences is performed.
   *
   * @param filename
   *          the name of the file previously transferred using {@link #uploadExportFilePart(String, InputStream)} or a resource name,
   *          pointing to the target file.<br>
   *          The uploaded file is stored to and may now be accessed from the server's project export diretory using the filename and e.g. {@link #listExportFiles()}.
   * @param inputStream
   *          the file content's input stream
   * @throws java.io.IOException
   *          in case the uploaded file was already existent or any other sort of file I/O error occured.
   */
  ExportFile uploadExportFile(String filename, InputStream inputStream) throws IOException;

  /**
   * Fetches a list of all exported projects stored in project cabinet's export directory.
   * @return list of all .frs/.fsp files found
   * @throws java.io.IOException
   *           may occur on (filesystem related) errors
   */
  List<ExportFile> listExportFiles() throws IOException;

  /**
   * Completely deletes the underlying .frs file contents.
   *
   * @param file
   *          the ExportFile item to be deleted
   * @throws java.io.FileNotFoundException
   *          in case of an error related to file access (non-existent, used/blocked, etc.)
   */
  void deleteExportFile(final ExportFile file) throws FileNotFoundException;

  /**
   * Collects metadata from a given export file and provides access to the retrieved information via ProjectInfo entity.
   * @param file the export file whose metadata are to be extracted.
   * @return ProjectInfo extracted metadata container
   * @throws java.io.IOException thrown in case of IO errors (e.g. restricted filetype or nonexistent file)
   */
  ProjectInfo getProjectInfo(final ExportFile file) throws IOException;

  /**
   * Imports data from a given set of export files into a server-side project.<br>
   * Performs an updating installation after e.g. loading and importing an export from backup files.<br>
   * <br>
   * <b>Caution:</b><br>
   * Afterwards, the active session is logged out by the server immediately in order to prevent the
   * usage of outdated cached data structures!
   *
   * @param params import parameter bundle (see ImportParameters for further information)
   * @return ServerActionHandle passing optional feedback regarding the import progress + control options as ImportProgress object
   * @throws java.io.IOException something went wrong while accessing the specified file(s), db-table, etc.
   */
  ServerActionHandle<ImportProgress, Boolean> startImport(final ImportParameters params) throws IOException;

  /**
   * Creates a .fsp file on the server containing a copy of the referenced project included in the export file.<br>
   * The generated package should be retrieved using this method right after the export.
   *
   * @param parameters export parameters bundle
   * @return ProgressHandle for the ongoing export
   * @throws java.io.IOException
   *          at first is thrown if problems on the serverside occur after the eventual downloading of the .fsp file
   *          is finalized at the client and secondly moreover if any error on access to fsp file itself still occur
   *          (e.g. from bad encoding settings, broken filesystem structures or access rights, related to the server)
   */
  ServerActionHandle<ExportProgress, Boolean> startExport(final ExportParameters parameters) throws IOException;

  /**
   * Downloads a previously created project export file.
   *
   * @param zipPackage export file to be downloaded
   * @return fsp file content as input stream
   * @throws java.io.IOException something went wrong during download
   */
  InputStream downloadExportFile(final ExportFile zipPackage) throws IOException;

  /**
   * Find and return all projects that are using one of the given font names.
   *
   * @param fontName
   *          the name of the font.
   * @return the list of projects that are using at least one of the given fonts.
   */
  List<Project> getFontUsages(final String fontName);

  /**
   * Takes a snapshot backup of the project and creates an export file of the specified format.
   *
   * @param params
   *          the backup parameters
   * @return the handle to interact with this running process, containing further details about the internal progress
   *         of the backup
   */
  ServerActionHandle<ExportProgress, Boolean> startSnapshotExport(final BackupParameters params);

  /**
   * Returns the list of backup files, contained in the project backup folder.
   *
   * @return the list of backup files
   * @throws java.io.IOException
   */
  List<ExportFile> listBackupFiles() throws IOException;

  /**
   * Runs an incremental backup of the given project. Based on previous incremental backups, the system tries to create
   * a difference backup of the project, containing only the changes since the last incremental backup. The changes
   * will be stored in a backup file of the specified format.
   *
   * @param params
   *          the backup parameters
   * @return the handle to interact with this running process, containing further details about the internal progress
   *         of the backup
   * @throws IllegalStateException
   *           if a snapshot or differential backup is still running on the project
   * @throws de.galbevo.firstspirit.access.AccessRuntimeException
   *           if an incremental backup is still running on the project
   */
  ServerActionHandle<ExportProgress, Boolean> startIncrementalBackup(final BackupParameters params) throws IllegalStateException;

  /**
   * Runs a differential backup of the given project. Based on previous incremental backups, the system tries to create
   * a difference backup of the project, containing only the changes since the last full snapshot. The changes will be
   * stored in a backup file of the specified format.
   *
   * @param params
   *          the backup parameters
   * @return the handle to interact with this running process, containing further details about the internal progress
   *         of the backup
   * @throws IllegalStateException
   *           if a snapshot or differential backup is still running on the project; or if an incremental backup is still
   *           running on the project
   */
  ServerActionHandle<ExportProgress, Boolean> startDifferentialBackup(final BackupParameters params) throws IllegalStateException;

  /**
   * Runs a partial snapshot-export of the given project.
   *
   * @param projectId
   *          the id of the project.
   * @param mappings
   *          the mappings of the layers imported from {@code snapshots}
   *          with their corresponding existing layers from project.
   * @param snapshots
   *          The list of fsp fileparts to install.
   * @return the handle to interact with this running process, containing further details about the internal progress
   *         of the backup
   * @throws java.io.IOException
   *          For instance further installations of fileparts are not possible due to file binding.
   */
  ServerActionHandle<ImportProgress, Boolean> startPartialInstall(long projectId, final Map<String, String> mappings, final List<ExportFile> snapshots) throws IOException;

  /**
   * Runs a revert of the given project.
   *
   * @param projectId
   *          the id of the project.
   * @param backupId
   *          the id of the backup.
   * @return the handle to interact with this running process, containing further details about the internal progress
   *         of the backup
   * @throws java.io.IOException
   *           If the given backup id does not contain a backup file.
   *           If the given backup id is masked as currently calculating.
   *           If a import not possible for any reason
   */
  ServerActionHandle<ImportProgress, Boolean> startProjectRevert(final long projectId, final String backupId) throws IOException;

  /**
   * Get the partially imported layers.
   *
   * @param projectId
   *          the id of the project.
   * @param backupId
   *          the id the revered backup.
   * @param snapshots
   *          the fsp fileparts to compare with.
   * @return the list of unmapped layers
   * @throws java.io.IOException
   *          If the given backup id does not contain a backup file.
   *          If the given backup id is masked as currently calculating.
   *          If project is already deleted.
   */
  List<Properties> getUnmappedLayers(final long projectId, final String backupId, final List<ExportFile> snapshots) throws IOException;

  /**
   * Get a list of already installed export files.
   *
   * @param projectId
   *          the id of the project.
   * @return a list issues during install.
   * @throws java.io.IOException
   *          If the given backup id does not contain a backup file.
   *          If the given backup id is masked as currently calculating.
   *          If project is already deleted.
   */
  List<String> getInstalledExportFiles(final long projectId) throws IOException;
}
