/*
 * Contract for a report plug-in whose items are ReportItem<T>. It supplies visibility, a title, an
 * icon for the selected or unselected state, and parameters. It also creates the data provider,
 * renderer and transfer handler for data of type T, and names a default item.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.report.DataProvider;
import de.galbevo.firstspirit.client.plugin.report.DataRenderer;
import de.galbevo.firstspirit.client.plugin.report.Image;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.client.plugin.report.TransferHandler;

import java.util.List;

public interface ReportPlugin<T> extends ItemsPlugin<ReportItem<T>> {
  
  boolean isVisible();
  
  String getTitle();
  
  Image<?> getIcon(boolean selected);
  
  List<Parameter<?>> getParameter();
  
  DataProvider<T> createDataProvider();
  
  DataRenderer<T> createDataRenderer();
  
  TransferHandler<T> createTransferHandler();
  
  ReportItem<T> getDefaultItem();
  
}
