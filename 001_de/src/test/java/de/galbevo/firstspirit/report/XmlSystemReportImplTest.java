package de.galbevo.firstspirit.report;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class XmlSystemReportImplTest {

  /** A timestamp written as "05.03.2024, 14:05:00" is the 5th of March, not the 5th day of the year. */
  @Test
  public void dottedTimestampIsReadAsDayOfMonth() {
    final ReportSection entry = new DefaultXmlReportSection("ERROR: 05.03.2024, 14:05:00 - failed (42)", "ENTRY", true);
    entry.addSubSection(new DefaultXmlReportSection(null, "CRC", "42", false));
    entry.addSubSection(new DefaultXmlReportSection(null, "TIMESTAMP", "05.03.2024, 14:05:00", false));
    entry.addSubSection(new DefaultXmlReportSection(null, "MILLISECONDS", "1709647500000", false));
    final ReportSection entries = new DefaultXmlReportSection("ExceptionalEvents", "ENTRIES", true);
    entries.addSubSection(entry);
    final List<ReportSection> sections = Collections.singletonList(
        new DefaultXmlReportSection("Error messages", Collections.singletonList(entries), "SECTION", true, "ExceptionalEvents"));
    final XmlSystemReportImpl report = new XmlSystemReportImpl(new XmlReportData() {
      @Override
      public List<ReportSection> getSections() {
        return sections;
      }

      @Override
      public boolean isServerData() {
        return true;
      }
    });

    final long expected = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 5, 0).getTimeInMillis();
    assertEquals(Collections.singletonMap(42L, expected), report.getExceptionsCrc());
  }
}
