package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.client.plugin.report.ReportItem;

import java.util.Collection;
import java.util.Collections;

/**
 * (Optional) Aspect to override the report items functionality.
 * <p/>
 * A report is a DAM item that extracts some additional meta data from managed data usually via a specific configured
 * API. By default such meta data reports are shown in a summary page in the DAM and through a suggestion in the
 * editor.
 * <p/>
 * One meta data report can consist of a several information to be presented to the user. With the report items a
 * tiled look of e.g. three boxes is being defined: one big box on the left with a label and text, two or three
 * smaller tiles on the right side with a label, text, image and optional command. A general description of the DAM
 * item work is provided in the Javadoc of {@link Reporting}.
 * <p/>
 * There are two ways to create items yourself:
 * <ol>
 *     <li>by implementing a separate report item
 *     <li>by reusing simple report items realized with {@link de.galbevo.firstspirit.client.plugin.report.DescriptionReportItem}
 * </ol>
 * <p/>
 * The processing of the feature looks as follows: the method {@link #getClickItem()} is called to receive the item
 * in the upper right corner. If it is not null, it will be shown in the UI. Afterwards the method {@link #getItems()}
 * is called to fill the white box below. The methods may be called multiple times.
 * <p/>
 * This feature is supported for all meta data reports. If reports are defined via report definitions only this
 * feature is also supported, report definitions themselves do not need any changes.
 *
 * @param <D> type of data object
 * @see Reporting
 * @see de.galbevo.firstspirit.client.plugin.report.ImageReportItemProvider
 */
public interface ReportItemsProviding<D> {
  /**
   * The aspect type of this aspect.
   */
  DataAccessAspectType<ReportItemsProviding> TYPE = DataAccessAspectType.create(ReportItemsProviding.class);

  /**
   * Returns the upper-right report item belonging to the given entity.
   * <p/>
   * This method is intended for {@link ReportItem}s which require a lot of time to be calculated. If it is
   * possible to calculate the item on short time, the will be called for displaying the report items. This
   * method may be called multiple times during a session.
   *
   * @return a report item for the upper-right corner in the report box.
   * @see #getItems()
   */
  ReportItem<D> getClickItem();

  /**
   * Returns a collection of report items for the upper-left content of the report view.
   *
   * @return the collection of ReportItems
   * @see #getClickItem()
   */
  Collection<? extends ReportItem<D>> getItems();


  /**
   * Adapter class
   * @param <D> data type
   */
  class Adapter<D> implements ReportItemsProviding<D> {
    /**
     * Returning null tells the caller there is no upper-right item, so no tile is shown for it in
     * the UI.
     */
    @Override
    public ReportItem<D> getClickItem() {
      return null;
    }
    /**
     * An empty list rather than null lets callers iterate the result without a null check.
     */
    @Override
    public Collection<? extends ReportItem<D>> getItems() {
      // The shared empty list is immutable, so callers must not add to the returned collection.
      return Collections.emptyList();
    }
  }
}
