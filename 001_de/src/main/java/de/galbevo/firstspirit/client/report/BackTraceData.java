/*
 * Turns the back traces held by client log entries into nested report sections. get() runs
 * createData, which appends one section to the list inherited from Data and returns that list, so
 * each call adds another section. The static forEntry path is separate. It builds a BACKTRACE tree
 * for one log entry, going from each back trace into its trace elements and from each element into
 * its additional traces. ExceptionData attaches that tree below every exception entry.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.LogEntry;
import de.galbevo.firstspirit.client.recorder.BackTrace;
import de.galbevo.firstspirit.client.recorder.BackTraceElement;
import de.galbevo.firstspirit.client.recorder.BackTraceUtil;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BackTraceData extends Data {
  /**
   * The list passed in is kept as is and read each time createData runs.
   */
  private final List<LogEntry> _logEntries;

  BackTraceData(final Host host, final List<LogEntry> logEntries) {
    super(host);
    _logEntries = logEntries;
  }

  @Override
  public List<ReportSection> get() {
    createData();
    return _sections;
  }

  private void createData() {
    final List<ReportSection> subSections = new ArrayList<ReportSection>();
    final ReportSection entriesSection = new DefaultXmlReportSection("BackTrace", "BACKTRACE", true);
    subSections.add(entriesSection);

    // Flat layout: every name/value pair of a back trace becomes its own entry section with one
    // leaf child. A back trace with three pairs gives three sibling entries that carry the same
    // time stamp and tag.
    for (final LogEntry logEntry : _logEntries) {
      for (final BackTrace backTrace : logEntry.getBackTraces()) {
        Map<String, String> map = BackTraceUtil.nameValueMapping(backTrace);
        for (final Map.Entry<String, String> mapping : map.entrySet()) {
          ReportSection entry = new DefaultXmlReportSection(backTrace.getTimeStamp(), backTrace.getTag(), true);
          entry.addSubSection(new DefaultXmlReportSection(null, mapping.getKey(), mapping.getValue(), false));
          entriesSection.addSubSection(entry);
        }
        for (final BackTraceElement backTraceElement : backTrace.getTrace()) {
          Map<String, String> map1 = BackTraceUtil.nameValueMapping(backTrace);
          for (final Map.Entry<String, String> mapping : map1.entrySet()) {
            ReportSection entry = new DefaultXmlReportSection(backTraceElement.getTimeStamp(), backTraceElement.getTag(), true);
            entry.addSubSection(new DefaultXmlReportSection(null, mapping.getKey(), mapping.getValue(), false));
            entriesSection.addSubSection(entry);
          }
        }
      }
    }
    // The outer SECTION is titled from the resource bundle and wraps the list holding the single
    // BACKTRACE section.
    final ReportSection reportSection = new DefaultXmlReportSection(
        getResourceBundle().getString("fs-resource.fs.client.report.SystemReport_ExceptionalEvents"),
        subSections,
        "SECTION",
        true,
        "BackTraces");
    _sections.add(reportSection);
  }

  /**
   * Tree layout: each back trace gets one child carrying its time stamp and tag. Its name/value
   * pairs come first as leaves, then its trace elements. A back trace with two pairs and three
   * elements gets five children, in that order.
   */
  static ReportSection forEntry(final LogEntry logEntry) {
    final ReportSection entriesSection = new DefaultXmlReportSection("BackTrace", "BACKTRACE", true);

    for (final BackTrace backTrace : logEntry.getBackTraces()) {
      ReportSection backTraceEntry = new DefaultXmlReportSection(backTrace.getTimeStamp(), backTrace.getTag(), true);
      final Map<String, String> map = BackTraceUtil.nameValueMapping(backTrace);
      for (final Map.Entry<String, String> mapping : map.entrySet()) {
        backTraceEntry.addSubSection(new DefaultXmlReportSection(null, mapping.getKey(), mapping.getValue(), false));
      }
      createBackTraceElement(backTrace, backTraceEntry);
      entriesSection.addSubSection(backTraceEntry);
    }
    return entriesSection;
  }

  /**
   * Each trace element gets its own pairs as leaves, then its additional traces. Elements are
   * appended to the parent in the order getTrace yields them.
   */
  private static void createBackTraceElement(final BackTrace backTrace,
                                             final ReportSection parentSection) {
    for (final BackTraceElement backTraceElement : backTrace.getTrace()) {
      ReportSection subBackTraceEntry = new DefaultXmlReportSection(backTraceElement.getTimeStamp(),
                                                                    backTraceElement.getTag(), true);
      final Map<String, String> map1 = BackTraceUtil.nameValueMapping(backTraceElement);
      for (final Map.Entry<String, String> mapping : map1.entrySet()) {
        subBackTraceEntry.addSubSection(new DefaultXmlReportSection(null, mapping.getKey(), mapping.getValue(), false));
      }
      createAdditionalTraceElement(backTraceElement.getAdditionalTraces(), subBackTraceEntry);
      parentSection.addSubSection(subBackTraceEntry);
    }
  }

  /**
   * Goes only one level deep: each additional element gets its own pairs as leaves, but its own
   * additional traces are not visited.
   */
  private static void createAdditionalTraceElement(final Iterable<BackTraceElement> elements,
                                                   final ReportSection parentSection) {
    for (final BackTraceElement element : elements) {
      ReportSection entry = new DefaultXmlReportSection(element.getTimeStamp(), element.getTag(), true);
      final Map<String, String> map1 = BackTraceUtil.nameValueMapping(element);
      for (final Map.Entry<String, String> mapping : map1.entrySet()) {
        entry.addSubSection(new DefaultXmlReportSection(null, mapping.getKey(), mapping.getValue(), false));
      }
      parentSection.addSubSection(entry);
    }
  }
}
