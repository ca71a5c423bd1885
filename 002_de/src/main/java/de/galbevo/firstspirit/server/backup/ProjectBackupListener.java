package de.galbevo.firstspirit.server.backup;

/**
 * This interface is used for backup actions on the FirstSpirit server
 * directly before and directly after a project backup run on the server.
 */
public interface ProjectBackupListener extends PrioritizedListener
{
  /**
   * This method is called directly before a project backup run on the server.
   *
   * @param projectID the project id of the project about to be exported
   */
  void startBackup(long projectID);

  /**
   * This method is called directly after a project backup run on the server.
   *
   * @param projectID the project id of the project that was exported
   */
  void endBackup(long projectID);
}
