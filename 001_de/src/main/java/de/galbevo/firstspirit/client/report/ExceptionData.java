/*
 * Renders exception collector entries as report sections. get() runs createData, which appends one
 * section to the list inherited from Data and returns that list. Each entry becomes an ENTRY
 * section holding fixed leaves, then optional leaves for extra info, screenshot, description and a
 * flag, and finally the back trace tree from BackTraceData.forEntry. All entries sit under one
 * ENTRIES section inside a titled SECTION.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.LogEntry;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.ReportSection;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

class ExceptionData extends Data {
  /**
   * Used as given; TraceData passes in its own copy.
   */
  private final List<ExceptionCollectorEntry> _logEntries;

  ExceptionData(final Host host, final List<ExceptionCollectorEntry> logEntries) {
    super(host);
    _logEntries = logEntries;
  }

  private void createData() {
    final List<ReportSection> subSections = new ArrayList<ReportSection>();
    final ReportSection entriesSection = new DefaultXmlReportSection("Entries", "ENTRIES", true);
    subSections.add(entriesSection);

    for (final ExceptionCollectorEntry logEntry : _logEntries) {
      // The same formatted time stamp goes into the title and the TIMESTAMP leaf, while
      // MILLISECONDS keeps the raw value.
      final String timeStamp = getDateTimeInstance().format(logEntry.getTimestamp());
      // The title reads "level: time - message (crc)": level ERROR, message Boom and CRC 42 give
      // "ERROR: <time> - Boom (42)".
      final ReportSection entry =
          new DefaultXmlReportSection(
              logEntry.getLogLevel() + ": " + timeStamp + " - " +
                  logEntry.getMessage() + " (" + logEntry.getCrc() + ')',
              "ENTRY", true);
      // These nine fixed leaves come first, in this order, for every entry.
      entry.addSubSection(new DefaultXmlReportSection(null, "CRC", String.valueOf(logEntry.getCrc()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "LEVEL", logEntry.getLogLevel(), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "MESSAGE", logEntry.getMessage(), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "TIMESTAMP", timeStamp, false));
      entry.addSubSection(new DefaultXmlReportSection(null, "MILLISECONDS", String.valueOf(logEntry.getTimestamp()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "SESSIONID", String.valueOf(logEntry.getSessionId()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "CLIENTINFO", logEntry.getClientInfo(), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "DETAILMSG", logEntry.getDetailMessage(), false));
      final ReportSection stackTraceSection = new DefaultXmlReportSection(null, "STACKTRACE", logEntry.stackTraceToString(), false);
      entry.addSubSection(stackTraceSection);
      entriesSection.addSubSection(entry);

      final String additionalInfo = logEntry.getAdditionalInfo();
      // A null or an empty string both leave this leaf out.
      if (additionalInfo != null && !additionalInfo.isEmpty()) {
        entry.addSubSection(new DefaultXmlReportSection(null, "ADDITIONALINFO", additionalInfo, false));
      }

      final BufferedImage screenshot = logEntry.getScreenshot();
      if (screenshot != null) {
        // The screenshot is embedded as a data URL. If computeDataUrl returns null, the BINARY
        // leaf is left out.
        final String content = ImageUtil.computeDataUrl(screenshot);
        if (content != null) {
          entry.addSubSection(new DefaultXmlReportSection(null, "BINARY", content, false));
        }
      }

      final String customDescription = logEntry.getDescription();
      if (customDescription != null && !customDescription.isEmpty()) {
        entry.addSubSection(new DefaultXmlReportSection(null, "CUSTOM_DESCRIPTION", customDescription, false));
      }

      final boolean hasDogFood = logEntry.hasDogFood();
      // Only a true flag adds a DOG_FOOD leaf; false adds nothing.
      if (hasDogFood) {
        entry.addSubSection(new DefaultXmlReportSection(null, "DOG_FOOD", "true", false));
      }

      // Every entry must be a LogEntry, or this cast throws ClassCastException. The back trace
      // tree is always the last child.
      entry.addSubSection(BackTraceData.forEntry((LogEntry) logEntry));
    }
    final ResourceBundle resourceBundle = getResourceBundle();
    // Without a resource bundle the title falls back to a fixed English text.
    final String sectionTitle = (resourceBundle != null) ?
        resourceBundle.getString("fs-resource.fs.client.report.SystemReport_ExceptionalEvents") :
        "Error messages";
    final ReportSection reportSection = new DefaultXmlReportSection(
        sectionTitle, subSections, "SECTION", true, "ExceptionalEvents");
    _sections.add(reportSection);
  }

  @Override
  public List<ReportSection> get() {
    createData();
    return _sections;
  }
}
