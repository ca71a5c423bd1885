package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JGridTest {

  @Test
  public void multiSelectionGridTakesSeveralElements() {
    final JGrid grid = new JGrid(Arrays.asList("a", "b", "c"));
    final List<Object> selection = Arrays.<Object>asList("a", "c");
    grid.setSelection(selection);
    // Both elements must come back, in order. Keeping only one would fail this.
    assertEquals(selection, grid.getSelectedData());
  }
}
