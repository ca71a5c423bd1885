package de.galbevo.firstspirit.store.access.nexport.xml;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Objects written as XML read back equal. */
public class XmlObjectWriterTest {

  public static class Entry {
    char mark;
    Set<String> names;
  }

  private static Object roundTrip(final Object o) throws Exception {
    return XmlSerializerUtil.fromXml(XmlSerializerUtil.toXml(o), XmlObjectWriterTest.class.getClassLoader());
  }

  @Test
  public void textWithACharacterOutsideTheBasicPlaneReadsBackEqual() throws Exception {
    // The emoji is one code point made of two chars. The pair must be written and read back
    // together.
    final String text = "smile \uD83D\uDE00";
    assertEquals(text, roundTrip(text));
  }

  @Test
  public void anEntryWithAMarkupCharacterAndANullNameReadsBackEqual() throws Exception {
    final Entry entry = new Entry();
    // '<' is markup, so the writer has to escape it.
    entry.mark = '<';
    // Arrays.asList accepts null, so the set holds a null element next to "a".
    entry.names = new HashSet<>(Arrays.asList(null, "a"));
    final Entry read = (Entry) roundTrip(entry);
    assertEquals('<', read.mark);
    // Set equality ignores order, so the HashSet read back only needs the same elements.
    assertEquals(entry.names, read.names);
  }
}
