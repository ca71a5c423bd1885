package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.List;

/**
 * Strategy for exporting importable elements.
 */
public interface ElementExporter {

  /**
   * Export a store element.
   * 
   * @param context
   *          Export context
   * @param element
   *          Element to export
   * @return List of file informations
   */
  List<? extends ExportFileInfo> exportFiles(ExportContext context, IDProvider element);
}
