package de.galbevo.firstspirit.store.access.nexport;

import java.io.IOException;
import java.util.List;

/**
 * Export data from a global store.
 */
public interface GlobalExporter
{
  /**
   * Returns the constraints and store type for importing all global data of the exporter.
   * <p>
   *
   * @return constraints for importing global data
   */
  ExportUtil.GlobalExport getConstraintType();

  /**
   * Determines that this exporter created those files. Therefore the importer can be identified.
   *
   * @param path of the directory
   * @return true, if this exporter created those global files
   * @throws IOException IOException
   */
  boolean isExporterFrom( List<String> path ) throws IOException;

  /**
   * Returns simple file infos for each global export file.
   *
   * @param context context of base export
   * @return list of simple file infos
   */
  List<? extends GlobalFileInfo> exportFiles( BaseExportContext context );
}
