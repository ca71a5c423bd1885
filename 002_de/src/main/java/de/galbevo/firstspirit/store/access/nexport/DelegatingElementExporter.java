package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Element exporter that can decide whether it is responsible for exporting
 * a given store element.
 */
public interface DelegatingElementExporter extends ElementExporter {

  /**
   * Return true, if this exporter should be used for exporting a given
   * store element.
   * 
   * @param context
   *          Export context
   * @param element
   *          Element
   * @param um
   *          File information
   * @return true, if this exporter handles the given element
   */
  boolean isExporterFrom(ExportContext context, IDProvider element, FileInfo um);
}
