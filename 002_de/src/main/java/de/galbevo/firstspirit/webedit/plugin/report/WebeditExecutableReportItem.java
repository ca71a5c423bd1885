/*
 * Joins ReportItem with WebeditExecutablePluginItem, whose context is a ReportContext
 * parameterized by the same T as the report item.
 */
package de.galbevo.firstspirit.webedit.plugin.report;

import de.galbevo.firstspirit.client.plugin.WebeditExecutablePluginItem;
import de.galbevo.firstspirit.client.plugin.report.ReportContext;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;

public interface WebeditExecutableReportItem<T> extends ReportItem<T>, WebeditExecutablePluginItem<ReportContext<T>> {
}
