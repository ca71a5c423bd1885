package de.galbevo.firstspirit.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlSerializerTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void failedSaveKeepsThePreviousFile() throws IOException {
    final String fileName = new File(folder.getRoot(), "data.xml").getPath();
    XmlSerializer.save("old", fileName, false);
    final Object[] circular = new Object[1];
    circular[0] = circular;
    try {
      XmlSerializer.save(circular, fileName, false);
      fail();
    } catch (final IllegalStateException expected) {
    }
    assertEquals("old", XmlSerializer.load(fileName, false));
  }

  @Test
  public void keepsSupplementaryCharacters() {
    final String text = "smile \uD83D\uDE00";
    assertEquals(text, XmlSerializer.fromXml(XmlSerializer.toXml(text)));
  }
}
