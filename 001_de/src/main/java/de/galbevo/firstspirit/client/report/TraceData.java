/*
 * Exposes exception entries as report sections by handing them to ExceptionData. The entries are
 * copied once on construction, and each get() builds a fresh ExceptionData over that copy. The
 * result is that object's section list, not this one's.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.ReportSection;

import java.util.ArrayList;
import java.util.List;

class TraceData extends Data {
  private final List<ExceptionCollectorEntry> _logEntries;

  TraceData(final Host host, final List<? extends ExceptionCollectorEntry> logEntries) {
    super(host);
    this._logEntries = new ArrayList<ExceptionCollectorEntry>(logEntries);
  }

  @Override
  public List<ReportSection> get() {
    return new ExceptionData(_host, _logEntries).get();
  }
}
