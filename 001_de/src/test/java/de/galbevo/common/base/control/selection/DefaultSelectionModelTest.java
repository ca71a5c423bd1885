package de.galbevo.common.base.control.selection;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DefaultSelectionModelTest {

  @Test
  public void clearingAllScopesForgetsTheSelections() {
    final DefaultSelectionModel model = new DefaultSelectionModel();
    final SelectionStore<String> store = new SelectionStore<String>(new SelectionScope("scope"), "store");
    model.setSelection(new Selection<String>(store, "element"));
    // A null scope clears the selections of every scope.
    model.clearSelection(null);
    assertNull(model.getSelection(store));
  }
}
