package de.galbevo.firstspirit.client.io.crc;

/**
 * Interface for listeners that are called upon file transfers.
 */
public interface TransferListener {

  /**
   * Called before list queries are performed.
   * @param session The related session.
   * @param remoteNodeNameRegEx The basenode regular expression.
   */
  void beforeListFiles(final CRCSession session, final String remoteNodeNameRegEx);

  /**
   * Called after list queries have been performed.
   * @param session The related session.
   * @param remoteNodeNameRegEx The basenode regular expression.
   */
  void afterListFiles(final CRCSession session, final String remoteNodeNameRegEx);

  /**
   * Called before simple file retrieval is performed.
   * @param session The related session.
   * @param remoteFileName the remote file.
   */
  void beforeGetFile(final CRCSession session, final String remoteFileName);

  /**
   * Called after simple file retrieval is performed.
   * @param session The related session.
   * @param remoteFileName the remote file.
   */
  void afterGetFile(final CRCSession session, final String remoteFileName);

  /**
   * Called before upload is performed.
   * @param session The related session.
   * @param remoteFileName The remote file.
   * @param append The append flag (whether to append the uploaded content to a previous one)
   */
  void beforeUpload(final CRCSession session, final String remoteFileName, final boolean append);

  /**
   * Called after upload has been performed, or any exception occured during the upload process.
   * @param session The related session.
   * @param remoteFileName The remote file.
   * @param append The append flag (whether to append the uploaded content to a previous one)
   */
  void afterUpload(final CRCSession session, final String remoteFileName, final boolean append);

  /**
   * Called before download operation is performed.
   * @param session The related session.
   * @param remoteFileName The remote file.
   */
  void beforeDownload(final CRCSession session, final String remoteFileName);

  /**
   * Called after download operation has been performed, or if any exception occured.
   * @param session The related session.
   * @param remoteFileName The remote file.
   */
  void afterDownload(final CRCSession session, final String remoteFileName);

  /**
   * Called before delete operation is performed.
   * @param session The related session.
   * @param remoteFileName The remote file.
   */
  void beforeDelete(final CRCSession session, final String remoteFileName);

  /**
   * Called after delete operation has been performed, or if any exception occured.
   * @param session The related session.
   * @param remoteFileName The remote file.
   */
  void afterDelete(final CRCSession session, final String remoteFileName);

  /**
   * Called before exists check is performed.
   * @param session The related session.
   * @param remoteFileName The remote file.
   */
  void beforeExists(final CRCSession session, final String remoteFileName);

  /**
   * Called after exists check has been performed, or if any exception occured.
   * @param session The related session.
   * @param remoteFileName The remote file.
   */
  void afterExists(final CRCSession session, final String remoteFileName);

  /**
   * Called before rename operation is performed.
   * @param session The related session.
   * @param oldRemoteFileName The old remote file name.
   * @param newRemoteFileName The new remote file name.
   */
  void beforeRename(final CRCSession session, final String oldRemoteFileName, final String newRemoteFileName);

  /**
   * Called after rename operation has been performed, or if any exception occured.
   * @param session The related session.
   * @param oldRemoteFileName The old remote file name.
   * @param newRemoteFileName The new remote file name.
   */
  void afterRename(final CRCSession session, final String oldRemoteFileName, final String newRemoteFileName);

  /**
   * Called before touch has been performed.
   * @param session The related session.
   * @param remoteFileName The remote file name.
   * @param timeThreshold The time threshold.
   */
  void beforeTouch(final CRCSession session, final String remoteFileName, final long timeThreshold);

  /**
   * Called after touch has been performed, or any exception occured.
   * @param session The related session.
   * @param remoteFileName The remote file name.
   * @param timeThreshold The time threshold.
   */
  void afterTouch(final CRCSession session, final String remoteFileName, final long timeThreshold);

  /**
   * Called before switch operation was performed.
   * @param session The related session.
   * @param from the old node name.
   * @param to the new node name.
   */
  void beforeSwitch(final CRCSession session, final String from, final String to);

  /**
   * Called after switch operation was performed, or any exception occured.
   * @param session The related session.
   * @param from The old node name.
   * @param to The new node name.
   */
  void afterSwitch(final CRCSession session, final String from, final String to);

  /**
   * Called before mkdir operation is performed.
   * @param session The related session.
   * @param node The node name
   */
  void beforeMkdir(final CRCSession session, final String node);

  /**
   * Called after mkdir operation was performed or any exception occured.
   * @param session The related session.
   * @param node The node name
   */
  void afterMkdir(final CRCSession session, final String node);
}
