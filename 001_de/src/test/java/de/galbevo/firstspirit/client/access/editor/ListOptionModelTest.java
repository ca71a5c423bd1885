package de.galbevo.firstspirit.client.access.editor;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;

import java.util.Arrays;

import javax.swing.JComboBox;

import org.junit.Test;

public class ListOptionModelTest {

  @Test
  public void selectionInModelUpdatesComboBox() {
    final Option a = SimpleOption.valueOf("a");
    final Option b = SimpleOption.valueOf("b");
    final ListOptionModel model = new ListOptionModel(Arrays.asList(a, b));
    final JComboBox box = new JComboBox(model);
    final int[] actions = {0};
    box.addActionListener(e -> actions[0]++);
    model.setSelectedItem("b");
    assertEquals(1, actions[0]);
  }
}
