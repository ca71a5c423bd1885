package de.galbevo.firstspirit.store.access.nexport;

/**
 * ExportInfo for exporting the FirstSpirit metadata file for sync filesystem
 */
public interface FsMetaExportInfo extends ExportInfo
{
  /**
   * Default name for this type of export information
   */
  String FS_META_EXPORT_INFO_NAME = "FS metadata";

  /**
   * Returns the uniquely identifying name for this source
   */
  @Override
  String getName();
}
