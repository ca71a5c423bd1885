package de.galbevo.firstspirit.ui.views.swing.common.query;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.ui.views.swing.templatestore.EditorFactory;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for parameter-values; renders each value with the editor for its type
 * (see {@link ParameterEditor}), so a value looks the same whether edited or not.
 */
public class ParameterRenderer implements TableCellRenderer {

    private final EditorFactory _editorFactory;

    /**
     * One editor per value type, reused for every cell of that type.
     */
    private final Map<Class<?>, AbstractEditor> _editors = new HashMap<Class<?>, AbstractEditor>();

    /**
     * Constructor
     *
     * @param editorFactory The factory.
     */
    public ParameterRenderer(final EditorFactory editorFactory) {
        super();

        _editorFactory = editorFactory;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table,
                                                   final Object value,
                                                   final boolean selected,
                                                   final boolean hasFocus,
                                                   final int row,
                                                   final int column) {
        // The view row may differ once the table is sorted or filtered; the types are kept by
        // model row.
        final int modelRow = table.convertRowIndexToModel(row);
        // Works only with a ParametersTableModel.
        final Class<?> type = ((ParametersTableModel) table.getModel()).getValueType(modelRow);
        AbstractEditor editor = _editors.get(type);
        if (editor == null) {
            // Created once per type and kept for the renderer's lifetime.
            editor = _editorFactory.create(type);
            _editors.put(type, editor);
        }
        // The same editor serves every cell of its type; only its value changes before each paint.
        editor.setValue(value);
        return editor;
    }
}
