package de.galbevo.common.gui;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.util.SortOrder;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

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

  @Test
  public void changesInWrappedModelReachTheSortedBox() {
    final Vector<String> items = new Vector<>(Arrays.asList("c", "a", "b"));
    final var model = new DefaultComboBoxModel<String>(items) {
      void set(final int index, final String item) {
        items.set(index, item);
        fireContentsChanged(this, index, index);
      }
    };
    final SortedComboBox<String> box = SortedComboBox.create(model);
    box.setMode(SortOrder.ASCENDING);
    assertEquals("a", box.getItemAt(0));
    model.set(1, "d");
    assertEquals("b", box.getItemAt(0));
    final int[] actions = {0};
    box.addActionListener(e -> actions[0]++);
    model.setSelectedItem("d");
    assertEquals(1, actions[0]);
  }
}
