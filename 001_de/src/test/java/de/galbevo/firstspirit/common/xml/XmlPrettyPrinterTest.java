package de.galbevo.firstspirit.common.xml;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Reader;

import org.junit.Test;

public class XmlPrettyPrinterTest {

  @Test
  public void singleCharReadsGiveTheSameText() throws IOException {
    final String xml = "<a> <b/></a>";
    final Reader reader = new XmlPrettyPrinter(xml).getReader();
    final StringBuilder sb = new StringBuilder();
    int c;
    while ((c = reader.read()) != -1) {
      sb.append((char) c);
    }
    assertEquals(new XmlPrettyPrinter(xml).getString(), sb.toString());
  }
}
