package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.client.plugin.JavaClientExecutablePluginItem;

/**
 * A JavaClientExecutableReportItem acts as a combination <code>ReportItem</code> and
 * <code>JavaClientExecutablePluginItem</code>.
 */
public interface JavaClientExecutableReportItem<T> extends ReportItem<T>, JavaClientExecutablePluginItem<ReportContext<T>> {}
