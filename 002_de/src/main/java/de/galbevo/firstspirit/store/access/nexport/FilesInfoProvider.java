package de.galbevo.firstspirit.store.access.nexport;

/**
 * Public helper interface to collect file infos
 */
public interface FilesInfoProvider
{
  /**
   * Add a file info in e.g. when a new file is used for export
   *
   * @param fileInfo some fileInfo
   */
  void addFileInfo( FileInfo fileInfo );
}
