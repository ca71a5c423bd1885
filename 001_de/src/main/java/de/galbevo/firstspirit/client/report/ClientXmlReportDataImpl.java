/*
 * Gathers the sections of a client system report in a fixed order: system data, then data about
 * the current object, then exception entries. The entry list is copied on construction and
 * deduplicated on each collect, so the caller's list is never changed by this class.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.report.XmlReportData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class ClientXmlReportDataImpl implements XmlReportData {
  private final GuiHost _host;
  private final List<ExceptionCollectorEntry> _logEntries;

  public ClientXmlReportDataImpl(final GuiHost host, final List<? extends ExceptionCollectorEntry> logEntries) {
    _host = host;
    _logEntries = new ArrayList<ExceptionCollectorEntry>(logEntries);
  }

  public List<ReportSection> collect() {
    final List<ReportSection> sections = new ArrayList<ReportSection>();
    sections.addAll(new SystemData(_host).get());
    sections.addAll(new ObjectData(_host).get());
    // drop duplicate entries while keeping their order
    final Collection<ExceptionCollectorEntry> result = new LinkedHashSet<ExceptionCollectorEntry>(_logEntries);
    _logEntries.clear();
    _logEntries.addAll(result);
    sections.addAll(new TraceData(_host, _logEntries).get());
    return sections;
  }

  @Override
  public List<ReportSection> getSections() {
    return collect();
  }

  @Override
  public boolean isServerData() {
    // Marks the data as coming from the client, not the server.
    return false;
  }
}
