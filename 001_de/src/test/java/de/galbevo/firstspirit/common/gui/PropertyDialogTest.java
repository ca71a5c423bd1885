package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The configuration string is written for every kind of editor. */
public class PropertyDialogTest {

  @Before
  public void needsDisplay() {
    // The test is skipped, not failed, on a headless JVM.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void disposeAll() {
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  @Test
  public void labelEditorIsWrittenWithItsText() {
    final PropertyDialog dialog = new PropertyDialog((Window) null, "test", false, "n:Hello[" + PropertyDialog.LABEL + "]");

    // The bare type inside the brackets is written back as type=.
    assertEquals("n:Hello[type=" + PropertyDialog.LABEL + "]", dialog.generateConfigurationString());
  }

  @Test
  public void textEditorWithBooleanPropertyIsWritten() {
    final PropertyDialog dialog = new PropertyDialog((Window) null, "test", false, "a:Text");
    // The boolean property set here must not appear in the written string. Only the type does.
    dialog._componentsByName.get("a").setProperty("upcase", Boolean.TRUE);

    assertEquals("a:Text[type=" + PropertyDialog.TEXT + "]", dialog.generateConfigurationString());
  }
}
