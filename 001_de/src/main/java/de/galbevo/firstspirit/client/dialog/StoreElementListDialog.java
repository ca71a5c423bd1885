/*
 * Displays store-element carriers in a StoreElementListPanel, with buttons to show the selected
 * element in the client's current view or, if the release column is on, its release view. The
 * IDProvider constructors box their list through StoreElementCarriers and use the host's master
 * frame as owner. The main constructor builds the panel, runs setupUi, centers the dialog on its
 * owner and makes it visible, so constructing a dialog also shows it. Button enablement follows
 * the panel's selection.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class can be used to display a list of store elements.
 */
public class StoreElementListDialog extends SelfDisposingDialog {
  /**
   * Created before setupUi runs, since setupUi places it and wires its selection events.
   */
  private final StoreElementListPanel _listPanel;

  public StoreElementListDialog(final GuiHost host, final String title, final String label, final List<IDProvider> storeElements) {
    this(host, title, label, storeElements, false, false, false);
  }

  public StoreElementListDialog(final GuiHost host, final String title, final String label, final List<IDProvider> storeElements, final boolean showNotVisibleElementsMsg, final boolean showReleaseColumn, final boolean sort) {
    this(host.getMasterFrame(), host, title, label, StoreElementCarriers.box(storeElements), showNotVisibleElementsMsg, showReleaseColumn, sort);
  }

  public StoreElementListDialog(final Window owner, final GuiHost host, final String title, final String label, final List<? extends StoreElementCarrier> entries, final boolean showNotVisibleElementsMsg, final boolean showReleaseColumn, final boolean sort) {
    super(owner, title);

    _listPanel = new StoreElementListPanel(host, (Window) this, label, entries, showNotVisibleElementsMsg, showReleaseColumn, sort);

    setupUi(host, showReleaseColumn);
    GuiUtil.centerWindow(this, owner);
    // Showing happens inside the constructor, after layout and centering are done.
    setVisible(true);
  }

  private void setupUi(final GuiHost host, final boolean showReleaseColumn) {
    setContentPane(new BgrdPanel(new BorderLayout()));

    getContentPane().add(_listPanel, BorderLayout.CENTER);
    final ExtendedResourceBundle localization = host.getResourceBundle();
    final String showLabel;
    // With a release column, the plain show button is labeled as the current-view variant.
    if (showReleaseColumn) {
      showLabel = localization.getString("fs.client.dialog.StoreElementListDialog_ShowCurrent");
    } else {
      showLabel = localization.getString("fs.client.dialog.StoreElementListDialog_Show");
    }

    final AbstractAction showAction = new AbstractAction(showLabel) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        // false selects the current view; the release button below passes true.
        _listPanel.showSelectedElementInClient(false);
      }
    };
    final JButton showButton = new FsButton(showAction);
    showButton.setOpaque(false);
    // Both show buttons start disabled and are enabled only by the selection listener.
    showButton.setEnabled(false);

    final JButton showReleaseButton;
    if (showReleaseColumn) {
      final Action showOptionAction = new AbstractAction(localization.getString("fs.client.dialog.StoreElementListDialog_ShowRelease")) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent e) {
          _listPanel.showSelectedElementInClient(true);
        }
      };
      showReleaseButton = new FsButton(showOptionAction);
      showReleaseButton.setOpaque(false);
      showReleaseButton.setEnabled(false);
    } else {
      showReleaseButton = null;
    }

    _listPanel.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        // Recomputed on every selection change: each show button needs a selectable node, and
        // either current or release presence respectively.
        final boolean enabled = _listPanel.isSelectNodeEnabled();
        showButton.setEnabled(enabled && _listPanel.isSelectNodeInCurrent());
        if (showReleaseButton != null) {
          showReleaseButton.setEnabled(enabled && _listPanel.isSelectNodeInRelease());
        }
      }
    });

    final JButton closeBtn = new FsButton();
    closeBtn.setOpaque(false);
    final AbstractAction closeAction = new AbstractAction(localization.getString("global_Close")) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        setVisible(false);
      }
    };
    closeBtn.setAction(closeAction);
    // Escape fires the close action from anywhere in the focused window.
    closeBtn.registerKeyboardAction(closeAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    final JPanel bottomPanel = new JPanel(new BorderLayout());

    final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    btnPanel.setOpaque(false);
    btnPanel.add(showButton);
    if (showReleaseButton != null) {
      btnPanel.add(showReleaseButton);
    }
    btnPanel.add(closeBtn);
    bottomPanel.add(btnPanel, BorderLayout.CENTER);

    final JLabel wait = new JLabel();
    bottomPanel.add(wait, BorderLayout.WEST);
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    // make sure that the dialog is wide enough to show the content provided by the list-panel
    final int listPanelWidth = (int) _listPanel.getSize().getWidth();

    setModal(false);
    pack();
    final int minWidth = 24;
    // Overrides the packed size: width is the panel width plus 24, and height is fixed, e.g. a
    // 476-pixel panel gives a 500×300 dialog.
    setSize(listPanelWidth + minWidth, 300);
  }
}
