/*
 * Report plug-in that forwards every report method to a delegate ReportPlugin, whose class is
 * named in its configuration and loaded on first use. The delegate is held as a raw ReportPlugin,
 * so its results carry no type argument. Each method passes them on as ReportPlugin<T> results,
 * and nothing checks whether the delegate's data really is of type T.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.report.DataProvider;
import de.galbevo.firstspirit.client.plugin.report.DataRenderer;
import de.galbevo.firstspirit.client.plugin.report.Image;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.client.plugin.report.TransferHandler;

import java.util.Collection;
import java.util.List;

/**
 * The base class is given the raw ReportPlugin class, because a Class object cannot carry the type
 * argument T.
 */
public class ConfigurableReportPlugin<T> extends AbstractConfigurablePlugin<ReportPlugin> implements ReportPlugin<T> {

  public ConfigurableReportPlugin() {
    super(ReportPlugin.class);
  }

  @Override
  public boolean isVisible() {
    return getDelegate().isVisible();
  }

  @Override
  public String getTitle() {
    return getDelegate().getTitle();
  }

  @Override
  public Image<?> getIcon(boolean selected) {
    return getDelegate().getIcon(selected);
  }

  @Override
  public List<Parameter<?>> getParameter() {
    return getDelegate().getParameter();
  }

  @Override
  public DataProvider<T> createDataProvider() {
    // Unchecked cast: if the delegate's data type differs from T, a ClassCastException appears
    // only later, where the data is used.
    return (DataProvider<T>) getDelegate().createDataProvider();
  }

  @Override
  public DataRenderer<T> createDataRenderer() {
    return getDelegate().createDataRenderer();
  }

  @Override
  public TransferHandler<T> createTransferHandler() {
    return getDelegate().createTransferHandler();
  }

  @Override
  public ReportItem<T> getDefaultItem() {
    return getDelegate().getDefaultItem();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Collection<? extends ReportItem<T>> getItems() {
    return getDelegate().getItems();
  }
}
