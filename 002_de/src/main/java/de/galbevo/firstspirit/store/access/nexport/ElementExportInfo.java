package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

/**
 * 
 * Export information for exports associated with a store element
 *
 */
public interface ElementExportInfo extends ExportInfo {

  /**
   * Get basic element information.
   * 
   * @return Basic element information.
   */
  BasicElementInfo getElementInfo();

  /**
   * Return the name of this export info
   */
  @Override
  String getName();
}
