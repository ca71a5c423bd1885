package de.galbevo.firstspirit.access.backup;

import java.util.Date;

/**
 * The {@link ServerBackupFile} represents a server backup in the file system of the FirstSPIRIT® server.
 *
 */
public interface ServerBackupFile
{

  /**
   * A date which is used for backups that have no readable Date.
   * Then, no backup files will match this date in {@link ServerBackup#getBackupFiles(Date, Date)}.
   * However, these backup files are contained for example in {@link ServerBackup#getAllBackupFiles()}.
   */
  public static final Date UNKNOWN_BACKUP_DATE = new Date(0);

  /**
   * The file name of a server backup, postfixed to the date.
   */
  public static final String SERVER_BACKUP_POSTFIX = "_server-backup.zip";

  /**
   * Gets the date of the backup.
   *
   * @return The date or {@link #UNKNOWN_BACKUP_DATE}, if the file does not exist anymore or is
   * not a backup file. UNKNOWN_BACKUP_DATE is guaranteed to be different from all dates returned
   * by {@link ServerBackup#getBackupFiles(Date, Date)}, which means that it can be used to detect
   * somehow deleted backups, in example in between calls of {@link ServerBackup#getAllBackupFiles()}.
   */
  Date getBackupDate();

  /**
   * Gets the name of the server backup file.
   *
   * @return The name.
   */
  String getName();

  /**
   * Gets the length of the server backup file.
   *
   * @return The length in bytes.
   * @throws java.lang.SecurityException if there are no read permissions for the file in the file system.
   */
  long getLength();
}
