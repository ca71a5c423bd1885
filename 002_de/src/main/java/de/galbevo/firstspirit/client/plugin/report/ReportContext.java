package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.access.BaseContext;

/**
 * This interface defines the minimal methods for a GUI object to be implemented by a plugin.
 */
public interface ReportContext<T> extends BaseContext {

  /**
   * The report element this context refers to.
   */
  T getObject();

  void repaint();

}
