package de.galbevo.firstspirit.manager;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Export and backup files live under EXPORT_DIR on the server, and large exports are split into
 * parts.
 */
@PublicManager
public interface ExportManager
{
  /**
   * The name for looking up this Service.
   */
  String NAME = "ExportManager";

  /**
   * Max size for a export file part.
   */
  long PART_FILE_LIMIT = 1024 * 1024 * 1024;

  /**
   * Directory for files created by export and backup. Has to be relative.
   */
  String EXPORT_DIR = "export";

  /**
   * Name of the log file created by import.
   */
  String IMPORT_LOG_FILENAME = "import.log";

  /**
   * Upload a part of a file to the server.
   *
   * @param filename the name of the file
   * @param content the content of the file part
   * @throws IOException if an error occurs
   */
  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.NONE)
  void uploadExportFilePart(final String filename, final InputStream content) throws IOException;

  /**
   * Upload a file to the server.
   *
   * @param filename the name of the file
   * @param content the content of the file
   * @return the exported file
   * @throws IOException if an error occurs
   */
  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.CONNECTION)
  ExportFile uploadExportFile(final String filename, final InputStream content) throws IOException;

  /**
   * Download a file from server.
   *
   * @param exportFile a descriptor of export file
   * @return a stream containing file content
   */
  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.NONE)
  InputStream downloadExportFile(final ExportFile exportFile) throws IOException;

  /**
   * List the export files available on the server.
   *
   * @return list of export files
   * @throws IOException if an error occurs
   */
  List<ExportFile> listExportFiles() throws IOException;

  /**
   * Delete an export file.
   *
   * @param exportFile the file to delete
   * @throws FileNotFoundException if no such file found
   */
  void deleteExportFile(final ExportFile exportFile) throws FileNotFoundException;

  /**
   * Get information about an export file.
   *
   * @param file the export file
   * @return the project information
   */
  ProjectInfo getProjectInfo(final ExportFile file) throws IOException;

  /**
   * The handle reports ExportProgress while the export runs and yields a Boolean result.
   */
  ServerActionHandle<ExportProgress, Boolean> startExport(final ExportParameters parameters);

  /**
   * This starts a backup of the given BackupType; progress is reported the same way as for an
   * export.
   */
  ServerActionHandle<ExportProgress, Boolean> startBackup(final BackupType backupstatus, final BackupParameters parameters);

  /**
   * This lists backup files, which are kept apart from the export files returned by
   * listExportFiles.
   */
  List<ExportFile> listBackupFiles() throws IOException;

  /**
   * Starts a mapped import procedure for the given project and layerMappings.
   * @param projectId the id of the project
   * @param layerMappings the layer mappings
   * @param exportFiles the export files
   * @return server import handle
   */
  ServerActionHandle<ImportProgress, Boolean> startPartialInstall(long projectId, Map<String, String> layerMappings, List<ExportFile> exportFiles) throws IOException;

  /**
   * Collects the yet unmapped layers of a specified project.
   *
   * @param projectId the id of the project
   * @param uid the uid of the project
   * @param exportFiles the export files
   * @return a list of all yet unmapped layers of this Project.<br/>
   */
  List<Properties> getUnmappedLayers(long projectId, String uid, List<ExportFile> exportFiles) throws IOException;

  /**
   * Deletes the backups of a given project that are older than the given date.
   *
   * @param projectId the id of the project
   * @param dateTime any file older than this dateTime will be deleted
   * @throws IOException if an error occurs
   */
  void deleteBackups(long projectId, Date dateTime) throws IOException;

  /**
   * Returns a list of all yet partially installed backup-file names
   * @param projectId the id of the project
   * @return list of installed backup-file names
   */
  List<String> getInstalledExportFiles(long projectId) throws IOException;

  /**
   * The handle reports ImportProgress while the revert runs and yields a Boolean result.
   */
  ServerActionHandle<ImportProgress, Boolean> revertProject(long projectId, String userName) throws IOException;

	/**
	 * Check if license allows enterprise backup procedure.
	 * 
	 * @return true if license is ok
	 */
	boolean isEnterpriseBackupLicensed();

  /**
   * The handle reports ImportProgress and yields a Boolean result; IOException is thrown if
   * starting the import fails.
   */
  ServerActionHandle<ImportProgress, Boolean> startImport(ImportParameters importParameters) throws IOException;

}
