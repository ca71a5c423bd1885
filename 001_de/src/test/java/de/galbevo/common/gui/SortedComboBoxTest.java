package de.galbevo.common.gui;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.util.SortOrder;

import org.junit.Test;

public class SortedComboBoxTest {

  @Test
  public void removeItemAtRemovesTheDisplayedItem() {
    final SortedComboBox<String> box = SortedComboBox.create(new String[] {"c", "a", "b"});
    box.setMode(SortOrder.ASCENDING);
    assertEquals("a", box.getItemAt(0));
    box.removeItemAt(0);
    assertEquals(2, box.getItemCount());
    assertEquals("b", box.getItemAt(0));
    assertEquals("c", box.getItemAt(1));
  }
}
