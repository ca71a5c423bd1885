/*
 * Table highlighter that colors each row's background by the modification of the difference at the
 * same row index. Unmodified rows fall back to the table's own colors.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.client.access.editor.Difference;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;

public class DifferenceHighlighter extends ColorHighlighter {

  private final List<Difference> _differences;

  public DifferenceHighlighter(JTable jTable, List<Difference> differences) {
    super(jTable.getBackground(), jTable.getForeground(), jTable.getSelectionBackground(), jTable.getSelectionForeground());
    _differences = differences;
  }

  @Override
  protected void applyBackground(Component renderer, ComponentAdapter adapter) {
    // Rows at or past the list size keep whatever background the renderer already has. For
    // example, with 3 differences, row 3 is left untouched.
    if (_differences.size() > adapter.row) {
      final Difference difference = _differences.get(adapter.row);
      Modification modification = difference.getModification();
      if (modification == Modification.NONE) {
        super.applyBackground(renderer, adapter);
      } else {
        renderer.setBackground(modification.getColor());
      }
    }
  }

}
