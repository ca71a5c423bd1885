/*
 * Joins ReportItem with ClientScriptProvidingItem, whose context is a ReportContext parameterized
 * by the same T as the report item.
 */
package de.galbevo.firstspirit.webedit.plugin.report;

import de.galbevo.firstspirit.client.plugin.report.ReportContext;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.webedit.plugin.ClientScriptProvidingItem;

public interface ClientScriptProvidingReportItem<T> extends ReportItem<T>, ClientScriptProvidingItem<ReportContext<T>> {
}
