package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LongParamEditorTest {

  @Test
  public void longValueIsKeptOnEveryRead() {
    final LongParamEditor editor = new LongParamEditor(true);
    // 5000000000 is beyond int range, so any narrowing to int would change it. The second read
    // checks that reading does not alter the value.
    editor.setValue(5000000000L);
    assertEquals(5000000000L, editor.getValue());
    assertEquals(5000000000L, editor.getValue());
  }
}
