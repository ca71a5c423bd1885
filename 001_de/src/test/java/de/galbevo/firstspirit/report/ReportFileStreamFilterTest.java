package de.galbevo.firstspirit.report;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.junit.Test;

public class ReportFileStreamFilterTest {

  /** Only the entry of the given CRC is removed; the other entries keep their end tags, so what follows stays outside them. */
  @Test
  public void otherEntriesStayWellFormed() throws Exception {
    final String xml = "<ENTRIES><ENTRY name=\"ERROR: a (1)\"><CRC>1</CRC></ENTRY><ENTRY name=\"ERROR: b (2)\"><CRC>2</CRC></ENTRY><TOC></TOC></ENTRIES>";
    final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    final XMLEventReader reader = inputFactory.createXMLEventReader(
        inputFactory.createFilteredReader(inputFactory.createXMLStreamReader(new StringReader(xml)), new ReportFileStreamFilter(2L)));
    final StringWriter out = new StringWriter();
    final XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
    while (reader.hasNext()) {
      writer.add(reader.nextEvent());
    }
    writer.close();

    assertEquals("<ENTRIES><ENTRY name=\"ERROR: a (1)\"><CRC>1</CRC></ENTRY><TOC></TOC></ENTRIES>", out.toString().replaceFirst("^<\\?xml[^>]*\\?>", ""));
  }
}
