/*
 * Backs a toolbar toggle button that switches the border style of the editor's root view. setTool
 * sets the button's name, icon and tooltip, plus a keystroke of the platform menu modifier with
 * alt B. onSelection sets the border to "none" when selected and to "plain" when not, then updates
 * derived styles and repaints the pane so the change shows.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarToggleButton;

import jalnevia.view.Style;

import java.awt.Toolkit;

public class ToggleBorderModel implements ToolbarToggleButton.Model {

  private final JalneViaPane _editorPane;
  private final String _tooltip;

  public ToggleBorderModel(final JalneViaPane editorPane, final String tooltip) {
    this._editorPane = editorPane;
    this._tooltip = tooltip;
  }

  @Override
  public void setTool(final ToolbarToggleButton toggleButton) {
    toggleButton.setName("toggle border");
    toggleButton.setIcon(IconLibrary.HTML_toggleBorder);
    toggleButton.setTooltip(_tooltip);

    // getMenuShortcutKeyMask yields the platform's menu shortcut modifier (Ctrl on most systems,
    // Command on macOS), which KeymapUtil turns into keystroke text.
    final int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    toggleButton.setKeyStroke(KeymapUtil.getModifiersText(mask) + " alt B");
  }

  @Override
  public void onSelection(boolean selected) {
    final Style style = _editorPane.getEditor().getRootView().getStyle();
    if (selected) {
      style.setBorderStyle("none");
    } else {
      style.setBorderStyle("plain");
    }
    // Recomputing derived styles lets styles built from the root style take up the new border
    // before the repaint.
    style.updateDerivedStyles();
    _editorPane.repaint();
  }
}
