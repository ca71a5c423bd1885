/*
 * Gives every TransferListener callback an empty body, so that a listener can extend it and
 * override only the events it cares about. Each before and after pair is independent, and
 * overriding just one side leaves the other as a no-op.
 */
package de.galbevo.firstspirit.client.io.crc;

/**
 * The class is not abstract, so it can also be created directly and passed as a listener that
 * ignores every event.
 */
public class AbstractTransferListener implements TransferListener{

  @Override
  public void beforeListFiles(final CRCSession session, final String remoteNodeNameRegEx) {
  }

  @Override
  public void afterListFiles(final CRCSession session, final String remoteNodeNameRegEx) {
  }

  @Override
  public void beforeGetFile(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void afterGetFile(final CRCSession session, final String remoteFileName) {
  }

  /**
   * The append flag, like every argument here, is ignored by the default.
   */
  @Override
  public void beforeUpload(final CRCSession session, final String remoteFileName, final boolean append) {
  }

  /**
   * An override must not take this call as proof of success, since the interface also calls it
   * after a failed upload.
   */
  @Override
  public void afterUpload(final CRCSession session, final String remoteFileName, final boolean append) {
  }

  @Override
  public void beforeDownload(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void afterDownload(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void beforeDelete(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void afterDelete(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void beforeExists(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void afterExists(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void beforeRename(final CRCSession session, final String oldRemoteFileName, final String newRemoteFileName) {
  }

  @Override
  public void afterRename(final CRCSession session, final String oldRemoteFileName, final String newRemoteFileName) {
  }

  /**
   * The time threshold is passed through unused.
   */
  @Override
  public void beforeTouch(final CRCSession session, final String remoteFileName, final long timeThreshold) {
  }

  @Override
  public void afterTouch(final CRCSession session, final String remoteFileName, final long timeThreshold) {
  }

  /**
   * The from and to node names are unused here.
   */
  @Override
  public void beforeSwitch(final CRCSession session, final String from, final String to) {
  }

  @Override
  public void afterSwitch(final CRCSession session, final String from, final String to) {
  }

  @Override
  public void beforeMkdir(final CRCSession session, final String remoteFileName) {
  }

  @Override
  public void afterMkdir(final CRCSession session, final String remoteFileName) {
  }
}
