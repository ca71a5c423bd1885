/*
 * Serves as both cell renderer and cell editor for the query constraints table. Each cell is drawn
 * as an editor component from EditorManager, chosen by the column's attribute type. Both paths end
 * in buildComponent, which binds the editor to the shared QueryBuilder2 and to the cell's
 * OperatorValueWrapper, then places it in a grid panel next to a margin and a label for the
 * connective to the next row. The editing path keeps one editor across calls and listens to it, so
 * any action or operator action from that editor ends editing and lets JTable fetch the new
 * wrapper through getCellEditorValue.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.OperatorValueWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.QueryBuilder2;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.EditorManager;
import de.galbevo.firstspirit.ui.common.swing.FixedPanel;
import de.galbevo.firstspirit.ui.common.swing.GridBag;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Diese Implementierung übernimmt die Rolle des Zellen-Editors und des Renderers
 * der Elemente in der Tabelle der Query.
 */
public class ConstraintVisualizer extends AbstractCellEditor implements
    TableCellEditor,
    TableCellRenderer,
    ActionListener {

  // Fields =====================================================================================================================

  private static final long serialVersionUID = 1L;

  /**
   * Localized connective texts, read once in the constructor and shown between consecutive rows.
   */
  private final String _and;
  private final String _or;

  /**
   * Single margin and connective panels reused by every built cell component; a Swing component
   * has at most one parent, so each buildComponent call moves them into the new panel.
   */
  private final JPanel _margin;
  private final JPanel _combination;

  private final QueryBuilder2 _contraintsModel;

  /**
   * Editor kept between editing calls and replaced only when a cell of a different attribute type
   * is edited; it is null until the first edit starts.
   */
  private AbstractEditor _editor;

  // Constructors ===============================================================================================================

  /**
   * Erzeugt einen neuen ConstraintVisualizer und legt dessen Model fest.
   *
   * @param broker         un+veränderlicher Parameter.
   * @param contraintsModel un+veränderlicher Parameter.
   */
  public ConstraintVisualizer(SpecialistsBroker broker, QueryBuilder2 contraintsModel) {
    _contraintsModel = contraintsModel;

    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    _and = localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.andItem");
    _or = localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.orItem");

    _margin = new FixedPanel((byte) 0, 40);
    _margin.setOpaque(false);
    _margin.setBorder(null);

    _combination = new FixedPanel((byte) 1, 20);
    _combination.setOpaque(false);
  }

  // Methods ====================================================================================================================

  /**
   * {@inheritDoc}
   */
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
    final Class<?> type = ((ConstraintsTableModel) table.getModel()).getColumnType(column);

    // Detaches both listeners before dropping an editor of another type, so the old editor no
    // longer stops editing on this visualizer.
    if (_editor != null) {
      if (!_editor.getType().equals(type)) {
        _editor.removeActionListener(this);
        _editor.removeOperatorActionListener(this);
        _editor = null;
      }
    }
    if (_editor == null) {
      _editor = EditorManager.getEditor(type, false);
      _editor.addActionListener(this);
      _editor.addOperatorActionListener(this);
    }

    return buildComponent(table, row, value, _editor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    final Class<?> type = ((ConstraintsTableModel) table.getModel()).getColumnType(column);

    // Renderers are looked up on every paint and never get this visualizer's listeners, so they
    // cannot end editing.
    final AbstractEditor editor = EditorManager.getRenderer(type);

    return buildComponent(table, row, value, editor);
  }

  private Component buildComponent(JTable table, int row, Object value, final AbstractEditor editor) {
    editor.setFacade(_contraintsModel);
    editor.setWrapper((OperatorValueWrapper) value);

    // Only the last row lacks a successor: with 3 rows, rows 0 and 1 get a connective label and
    // row 2 gets an empty panel.
    final boolean hasSuccessor = row < table.getRowCount() - 1;

    // Cleared first because the same panel still holds the label from the previously built cell.
    _combination.removeAll();
    if (hasSuccessor) {
      // Picks one of the two localized texts according to the model's isAndMode flag.
      _combination.add(new JLabel(_contraintsModel.isAndMode() ? _or : _and, SwingConstants.CENTER));
    }

    final JPanel rendererComponent = new JPanel(new GridBagLayout());
    // The editor alone gets a horizontal weight, so it takes any extra width.
    rendererComponent.add(editor, GridBag.forCell().noInsets().horizontal(1.0).getConstraints());
    rendererComponent.add(_margin, GridBag.forCell().noInsets().height(2).remainingCells().getConstraints());
    rendererComponent.add(_combination, GridBag.forCell().noInsets().getConstraints());
    rendererComponent.setOpaque(false);

    return rendererComponent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getCellEditorValue() {
    // Wraps the editor's current value into an OperatorValueWrapper. Requires that
    // getTableCellEditorComponent has run, since _editor is null before that.
    return _editor.getWrapper(_editor.getValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCellEditable(EventObject eo) {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldSelectCell(EventObject anEvent) {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // Any action from the editor commits the edit at once, which makes JTable call
    // getCellEditorValue and pass the result to the model's setValueAt.
    stopCellEditing();
  }
}
