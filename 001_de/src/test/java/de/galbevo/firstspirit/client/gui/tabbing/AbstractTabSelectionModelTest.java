package de.galbevo.firstspirit.client.gui.tabbing;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AbstractTabSelectionModelTest {

  @Test
  public void tabAddedBeforeTheSelectedOneKeepsTheSelection() {
    final AbstractTabSelectionModel model = new AbstractTabSelectionModel() {
      @Override
      protected TabContext createTabContext(final TabConfiguration configuration) {
        return new TabContext(configuration, null, this);
      }
    };
    model.addTab(tab("first"), true);
    final TabContext selected = model.addTab(tab("second"), true);

    // Inserting at index 0 without selecting moves the selected tab to a later index. The
    // selection must follow the tab, not the index.
    model.addTab(tab("inserted"), false, 0);

    assertSame(selected, model.getSelectedTab());
  }

  private static TabConfiguration tab(final String key) {
    return new AbstractTabConfiguration(key) {
      public TabView getView() {
        return null;
      }
    };
  }
}
