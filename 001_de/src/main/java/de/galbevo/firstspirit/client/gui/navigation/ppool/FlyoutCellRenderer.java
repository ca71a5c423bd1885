/*
 * Shows a flyout button in each table row whose value maps to an element. Clicking it passes the
 * row and the button to the supplied procedure. The one button serves both as renderer and as
 * editor. The editor first caches the element with a sticky lookup and then renders, so the click
 * handler finds both the element and the row.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;

public class FlyoutCellRenderer extends ElementRenderer implements ActionListener {
  /**
   * Receives the clicked row index and the button component.
   */
  private final BinaryProcedure<Integer, JComponent> _chooseFlyoutProcedure;

  // REND VIEW
  private final JButton _showFlyoutBtn;

  // MISC
  private int _row;

  public FlyoutCellRenderer(final BinaryProcedure<Integer, JComponent> chooseFlyoutProcedure) {
    this(chooseFlyoutProcedure, null);
  }

  public FlyoutCellRenderer(final BinaryProcedure<Integer, JComponent> showFlyoutProcedure, UnaryFunction<IDProvider, Object> elementProvider) {
    super(elementProvider);
    // GENERAL
    _chooseFlyoutProcedure = showFlyoutProcedure;

    _showFlyoutBtn = new JButton(IconLibrary.arrowExpand);
    _showFlyoutBtn.setContentAreaFilled(false);
    _showFlyoutBtn.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
    _showFlyoutBtn.setFocusPainted(false);
    _showFlyoutBtn.addActionListener(this);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the element cached by the editor's sticky lookup is seen here. If the row's value
    // mapped to null, the click only stops editing.
    IDProvider element = getElement();
    if (element != null) {
      _chooseFlyoutProcedure.invoke(_row, _showFlyoutBtn);
    }
    // Editing stops in every case, which clears the cached element and value.
    stopCellEditing();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
    // A non-sticky lookup, so painting other rows never overwrites the element the editor cached.
    IDProvider element = getElement(value, false);

    if (element != null) {
      if (getHoverRow() == row) {
        _showFlyoutBtn.setIcon(IconLibrary.arrowExpandActive);
      } else {
        _showFlyoutBtn.setIcon(IconLibrary.arrowExpand);
      }
    } else {
      _showFlyoutBtn.setIcon(null);
    }
    // The editor calls this method just before returning, so during an edit _row holds the edited
    // row that actionPerformed passes on.
    _row = row;
    return _showFlyoutBtn;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
    getElement(value, true);
    return getTableCellRendererComponent(table, value, selected, true, row, column);
  }

  @Override
  public Object getCellEditorValue() {
    return null;
  }

}
