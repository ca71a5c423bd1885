package de.galbevo.firstspirit.client.plugin.report;

/**
 * Plugins extend this in order to provide rendering data to a report-view.
 *
 * @param <T>
 */
public interface DataRenderer<T> {

  /**
   * Icon shown for the element in the report list; may wrap a URL or a Swing icon.
   */
  Image<?> getIcon(T element);

  Image<?> getThumbnail(T element);

  String getTitle(T element);

  String getDescription(T element);

  String getDetails(T element);

}
