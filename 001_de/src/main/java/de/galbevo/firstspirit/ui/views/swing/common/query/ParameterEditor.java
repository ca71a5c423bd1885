/*
 * Table cell editor that chooses an AbstractEditor by the row's value type from a
 * ParametersTableModel, reusing the current editor while the type stays the same. An action in the
 * editor, or focus moving away from it, ends editing, after which the table reads the value
 * through getCellEditorValue.
 */
package de.galbevo.firstspirit.ui.views.swing.common.query;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.swing.templatestore.EditorFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for editing parameter-values.
 *
 */
public class ParameterEditor extends AbstractCellEditor
        implements TableCellEditor, ActionListener, FocusListener {
    private static final long serialVersionUID = 1L;

    private final EditorFactory _editorFactory;

    private final SignalListener _modificationListener;

    /**
     * Kept between edits and replaced only when a row of another type is edited; null until the
     * first edit.
     */
    private AbstractEditor _editor;

    /**
     * Constructor
     *
     * @param editorFactory       The factory.
     * @param modificationListener The Signal Listener.
     */
    public ParameterEditor(final EditorFactory editorFactory,
                           final SignalListener modificationListener) {
        super();

        _editorFactory = editorFactory;
        _modificationListener = modificationListener;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table,
                                                 final Object value,
                                                 final boolean selected,
                                                 final int row,
                                                 final int column) {
        // Converted to the model index so the type lookup still fits when the table is sorted or
        // filtered.
        final int modelRow = table.convertRowIndexToModel(row);
        // Requires the table's model to be a ParametersTableModel.
        final Class<?> type = ((ParametersTableModel) table.getModel()).getValueType(modelRow);
        // Listeners are removed first, so a reused editor holds each listener only once, and a
        // dropped editor no longer ends editing here.
        if (_editor != null) {
            if (_modificationListener != null) {
                _editor.removeModificationListener(_modificationListener);
            }
            _editor.removeActionListener(this);
            _editor.removeEditorFocusListener(this);
            if (!_editor.getType().equals(type)) {
                _editor = null;
            }
        }
        if (_editor == null) {
            _editor = _editorFactory.create(type);
        }
        _editor.setValue(value);

        if (_modificationListener != null) {
            _editor.addModificationListener(_modificationListener);
        }
        _editor.addActionListener(this);
        _editor.addEditorFocusListener(this);
        return _editor;
    }

    @Override
    public Object getCellEditorValue() {
        // Throws a NullPointerException if called before any editor has been created.
        return _editor.getValue();
    }

    @Override
    public boolean isCellEditable(final EventObject eo) {
        return true;
    }

    @Override
    public boolean shouldSelectCell(final EventObject anEvent) {
        return true;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        /*
         * Stop cell editing. A special handling of the processed delegated
         * action does not happen here.
         */
        stopCellEditing();
    }

    @Override
    public void focusGained(final FocusEvent e) {
        // do nothing
    }

    @Override
    public void focusLost(final FocusEvent e) {
        // Committing on focus loss keeps a typed value when the user clicks elsewhere.
        stopCellEditing();
    }

}
