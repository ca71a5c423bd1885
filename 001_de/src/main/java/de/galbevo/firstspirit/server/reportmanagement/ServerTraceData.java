/*
 * Turns a list of collected exception entries into one "Error messages" report section with one
 * ENTRY per entry. Each ENTRY holds fixed subsections (CRC, level, message, timestamps, session,
 * client, detail message, stack trace) and, when present, the log excerpt, a screenshot, a
 * description and a dog-food flag. Each call of get() builds and appends another section.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.ReportSection;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class ServerTraceData extends Data {

  private final List<ExceptionCollectorEntry> _logEntries;

  public ServerTraceData(final List<ExceptionCollectorEntry> logEntries) {
    super(null);
    // Copies the list, so later adding to or removing from the passed list does not change which
    // entries are reported.
    _logEntries = new ArrayList<ExceptionCollectorEntry>(logEntries);
  }


  private void createData() {
    List<ReportSection> subSections = new ArrayList<ReportSection>();

    ReportSection entriesSection = new DefaultXmlReportSection("ExceptionalEvents", "ENTRIES", true);
    subSections.add(entriesSection);

    for (final ExceptionCollectorEntry logEntry : _logEntries) {
      // Formatted with the formatter from getDateTimeInstance; the raw milliseconds are also kept
      // below.
      String timeStamp = getDateTimeInstance().format(logEntry.getTimestamp());
      // Title format: "<level>: <time> - <message> (<crc>)".
      ReportSection entry = new DefaultXmlReportSection(logEntry.getLogLevel() + ": " + timeStamp
              + " - " + logEntry.getMessage() + " (" + logEntry.getCrc() + ')', "ENTRY", true);

      entry.addSubSection(new DefaultXmlReportSection(null, "CRC", String.valueOf(logEntry.getCrc()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "LEVEL", String.valueOf(logEntry.getLogLevel()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "MESSAGE", logEntry.getMessage(), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "TIMESTAMP", timeStamp, false));
      entry.addSubSection(new DefaultXmlReportSection(null, "MILLISECONDS", String.valueOf(logEntry.getTimestamp()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "SESSIONID", String.valueOf(logEntry.getSessionId()), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "CLIENTINFO", logEntry.getClientInfo(), false));
      entry.addSubSection(new DefaultXmlReportSection(null, "DETAILMSG", logEntry.getDetailMessage(), false));
      ReportSection stackTraceSection = new DefaultXmlReportSection(null, "STACKTRACE", logEntry.stackTraceToString(), false);
      entry.addSubSection(stackTraceSection);
      // The entry is added to the parent first; the optional subsections below are added to the
      // same object.
      entriesSection.addSubSection(entry);

      // dynamically added sections
      String additionalInfo = logEntry.getAdditionalInfo();
      // A null or empty log excerpt adds no section.
      if (additionalInfo != null && !additionalInfo.isEmpty()) {
        entry.addSubSection(new DefaultXmlReportSection(null, "ADDITIONALINFO", additionalInfo, false));
      }
      BufferedImage screenshot = logEntry.getScreenshot();
      if (screenshot != null) {
        // The screenshot is embedded as a data URL; if that conversion returns null, no image
        // section is added.
        String content = ImageUtil.computeDataUrl(screenshot);
        if (content != null) {
          DefaultXmlReportSection image = new DefaultXmlReportSection(null, "BINARY", content, false);
          entry.addSubSection(image);
        }
      }
      String customDescription = logEntry.getDescription();
      if (customDescription != null && !customDescription.isEmpty()) {
        entry.addSubSection(new DefaultXmlReportSection(null, "CUSTOM_DESCRIPTION", customDescription, false));
      }
      boolean hasDogFood = logEntry.hasDogFood();
      if (hasDogFood) {
        // The flag is written only when it is true; otherwise the section is left out.
        entry.addSubSection(new DefaultXmlReportSection(null, "DOG_FOOD", "true", false));
      }
    }

    DefaultXmlReportSection reportSection = new DefaultXmlReportSection("Error messages", subSections, "SECTION", true, "ExceptionalEvents");
    _sections.add(reportSection);
  }

  @Override
  public List<ReportSection> get() {
    createData();
    return _sections;
  }

}
