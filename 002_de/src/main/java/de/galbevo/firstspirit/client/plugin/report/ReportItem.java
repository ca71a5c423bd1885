package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.client.plugin.Item;

/**
 * An item for reports in the ReportView.
 */
public interface ReportItem<T> extends Item<ReportContext<T>> {
  /**
   * Checks whether or not the item should be visible.
   *
   * @param context the current <code>ReportContext</code>
   * @return true if the item should be visible
   */
  @Override
  boolean isVisible(final ReportContext<T> context);

  /**
   * Checks whether or not the item should be enabled.
   *
   * @param context the current <code>ReportContext</code>
   * @return true if the item should be enabled
   */
  @Override
  boolean isEnabled(final ReportContext<T> context);

}
