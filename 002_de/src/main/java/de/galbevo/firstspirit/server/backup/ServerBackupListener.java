package de.galbevo.firstspirit.server.backup;

/**
 * This interface is used for backup actions on the FirstSpirit server
 * directly before and directly after a backup run on the server.
 */
public interface ServerBackupListener extends PrioritizedListener
{
  /**
   * This method is called directly before a backup run on the server.
   * Is is possible to sign up/off listeners at this point to modify the
   * following backup procedure, delete or copy some files, etc.
   *
   * @param backupID this is a globally unique id of a backup procedure
   */
  void backupPrepare(long backupID);

  /**
   * This method is called directly after a backup run on the server.
   */
  void backupDone();
}
