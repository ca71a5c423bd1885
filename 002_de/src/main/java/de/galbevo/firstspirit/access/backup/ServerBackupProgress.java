package de.galbevo.firstspirit.access.backup;

import de.galbevo.firstspirit.access.ActionProgress;

/**
 * {@link ServerBackupProgress} gives the information about the process of generating a server backup.
 */
public interface ServerBackupProgress extends ActionProgress
{
  /**
   * Gets the server backup file created by the exporter.
   *
   * @return The server backup file.
   */
  ServerBackupFile getServerBackupFile();

  /**
   * Gets the number of exported server backup files so far.
   *
   * @return The number of files.
   */
  long getExportedFiles();

  /**
   * Gets the number of exported server backup bytes so far.
   *
   * @return The number of bytes.
   */
  long getExportedBytes();

  /**
   * Returns any exception that occurred while creating the backup.
   *
   * @return an exception, if any occurred
   */
  Exception getException();
}
