package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Placeholder view with an empty tab-height strip on top, a store line panel below it and an empty
 * centre panel.
 */
class DummyView extends JPanel
{
  private StoreLinePanel _storeLinePanel;

  public DummyView()
  {
    super(new BorderLayout());

    final JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(createTopPanel(null), BorderLayout.NORTH);
    // The store line panel starts without a type; setStoreType fills it in later.
    _storeLinePanel = new StoreLinePanel(null);
    topPanel.add(_storeLinePanel, BorderLayout.CENTER);

    add(topPanel, BorderLayout.NORTH);

    add(new JPanel(), BorderLayout.CENTER);
  }

  public void setStoreType(final Store.Type storeType)
  {
    _storeLinePanel.setType(storeType);
  }

  /**
   * Creates an empty panel for the top part with a fixed preferred height.
   * @param layout  the layout to use for building this panel.
   *                If <code>null</code> is passed, a default layout will be used.
   * @return A panel as described above.
   */
  private static JPanel createTopPanel(final LayoutManager layout)
  {
    final JPanel panel;
    if (layout != null)
    {
      panel = new JPanel(layout);
    }
    else
    {
      panel = new JPanel();
    }

    panel.setName("tabPanel");

    final Dimension size = panel.getPreferredSize();
    // Only the height is forced to 39; the width stays whatever the empty panel prefers, so the
    // layout decides it.
    size.height = 39;
    panel.setPreferredSize(size);

    return panel;
  }
}
