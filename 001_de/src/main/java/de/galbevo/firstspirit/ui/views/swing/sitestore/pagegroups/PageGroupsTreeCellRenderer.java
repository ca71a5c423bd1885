/*
 * Renders and edits rows of the page-groups tree by filling one shared snippet panel from the
 * row's node. Page reference nodes supply icon, header, colour, and an extract and thumbnail in
 * the UI display language; group nodes supply text, colour and description. The row last passed to
 * hoverChanged drives the hover highlight, and the editor path returns the same rendered panel.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.TreeRowHoverSupport;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.client.ui.SnippetPanel;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

public class PageGroupsTreeCellRenderer extends AbstractCellEditor implements TreeCellRenderer,TreeRowHoverSupport, TreeCellEditor {

  private final SpecialistsBroker _broker;
  private final SnippetPanel _snippet;
  private int _hoverRow;

  public PageGroupsTreeCellRenderer(final SpecialistsBroker broker) {
    _broker = broker;
    _snippet = new SnippetPanel(broker, true);
  }

  @Override
  public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
                                                final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
    // The same panel is returned for every row, so it is reset and its actions hidden before it is
    // filled.
    _snippet.reset();
    _snippet.setActionsVisible(false);
    final Language displayLanguage = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();

    if (value instanceof PageRefTreeNode) {
      final PageRefTreeNode node = (PageRefTreeNode) value;
      _snippet.setIcon(node.getIcon());
      _snippet.setText(node.getHeader());
      _snippet.setTextColor(node.getColor());
      _snippet.setDescription(node.getExtract(displayLanguage));
      _snippet.setThumb(node.getThumb(displayLanguage));

      // Selection wins over hover, and an unselected row that is not hovered gets a null
      // background. The hover row starts at 0, so row 0 counts as hovered until hoverChanged is
      // first called.
      if (_hoverRow == row) {
        _snippet.setBackgroundColor(selected ? FlatTreeUI.SELECTION_BACKGROUND : FlatTreeUI.HOVER_BACKGROUND);
      } else {
        _snippet.setBackgroundColor(selected ? FlatTreeUI.SELECTION_BACKGROUND : null);
      }

    } else if (value instanceof PageGroupTreeNode) {
      final PageGroupTreeNode node = (PageGroupTreeNode) value;
      _snippet.setText(node.getText());
      _snippet.setTextColor(node.getColor());
      _snippet.setDescription(node.getDescription());

      if (_hoverRow == row) {
        _snippet.setBackgroundColor(selected ? FlatTreeUI.SELECTION_BACKGROUND : FlatTreeUI.HOVER_BACKGROUND);
      } else {
        _snippet.setBackgroundColor(selected ? FlatTreeUI.SELECTION_BACKGROUND : null);
      }

    }
    return _snippet;
  }

  @Override
  public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
    // Editing shows the renderer's panel with focus set; getCellEditorValue yields null, so no
    // edited value is handed back.
    return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
  }

  @Override
  public Object getCellEditorValue() {
    return null;
  }

  @Override
  public void hoverChanged(int row, MouseEvent e) {
    _hoverRow = row;
  }
}
