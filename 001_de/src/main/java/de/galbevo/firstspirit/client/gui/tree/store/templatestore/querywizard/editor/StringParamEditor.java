/*
 * Edits a string query value that may instead be a query Parameter, using a combo box that lists
 * an empty marker, a new-parameter marker outside simple mode, and the entries added by addParams.
 * The box is editable only while a String is selected. setValue rebuilds the list before
 * selecting. getValue turns the new-parameter marker into a freshly created parameter or falls
 * back to the previous one. It then lets _savedEditing override a non-parameter selection once and
 * maps the empty marker to null.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.OperatorValueWrapper;
import de.galbevo.or.query.Parameter;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * A StringParamEditor is a special Editor which allows to specify a String value
 * for some query. It displays a combobox, editable while a String is selected, to allow
 * the user to select the desired value or a parameter. If the user selects the new parameter entry,
 * the StringParamEditor executes
 * {@link de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor#createFilterParam()}
 * to create a new parameter.
 *
 * @see de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor
 */
public class StringParamEditor extends AbstractEditor {
    private static final Class TYPE = String.class;
    private static final Operator[] OPERATORS = new Operator[]{
        Operator.NO_OPERATOR,
        Operator.EQUALS,
        Operator.NOT_EQUALS,
        Operator.GREATER,
        Operator.GREATER_EQUAL,
        Operator.SMALLER,
        Operator.SMALLER_EQUAL,
        Operator.LIKE,
        Operator.IS_NULL,
        Operator.NOT_NULL
    };

    private JComboBox input;

    public StringParamEditor(boolean simpleMode) {
        super(simpleMode, TYPE, OPERATORS);

        // Placed at gridx 1, gridy 0 with weights 1.0.
        add(input = new EditorComboBox(), GBC_FACTORY.create(1, 0, 1.0, 1.0));

        // Two item listeners: the first hands selection changes to an AutoOperatorChooser, and the
        // second allows typing only while the selected item is a String.
        input.addItemListener(new AutoOperatorChooser());
        input.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                input.setEditable(input.getSelectedItem() instanceof String);
            }
        });

        // The cast assumes the combo box editor component is a JTextField. Its document listener
        // catches typing that has not yet been committed as a selection.
        final JTextField editor = (JTextField) input.getEditor().getEditorComponent();
        editor.getDocument().addDocumentListener(new AutoOperatorChooser());
        new SaveEditingListener(editor);
    }

    @Override
    public void addActionListener(ActionListener listener) {
        input.addActionListener(listener);
    }

    @Override
    public void removeActionListener(ActionListener listener) {
        input.removeActionListener(listener);
    }

    @Override
    public void addEditorFocusListener(FocusListener focusListener) {
        super.addEditorFocusListener(focusListener);
        input.addFocusListener(focusListener);
    }

    @Override
    public void removeEditorFocusListener(FocusListener focusListener) {
        super.removeEditorFocusListener(focusListener);
        input.removeFocusListener(focusListener);
    }

    public void setValue(Object value) {
        // Rebuilding first removes any string inserted by an earlier call, so stale free-text
        // entries do not pile up.
        reset();
        if (value != null
            && value instanceof String) {
            // Only strings are inserted as new entries. Any other non-null value is selected as
            // given.
            input.insertItemAt(value, 0);
        }
        // Null selects EMPTY_ITEM, which getValue turns back into null.
        input.setSelectedItem(value != null ? value : EMPTY_ITEM);
    }

    public Object getValue() {
        Object item = input.getSelectedItem();
        // Choosing the new-parameter marker creates the parameter when the value is read, not when
        // it is selected.
        if (NEWPARAM_ITEM.equals(item)) {
            if (input.isPopupVisible()) {
                // Closes the open list before a new parameter is created.
                input.setPopupVisible(false);
            }
            final Object param = createFilterParam();
            if (param != null) {
                item = param;
            } else {
                // If creation yields null, the selection falls back to the wrapper's parameter,
                // otherwise its value. Without a wrapper it falls back to EMPTY_ITEM.
                if (getWrapper(null) != null) {
                    item = getWrapper(null).getParam() != null ? getWrapper(null).getParam() : getWrapper(null).getValue();
                    input.setSelectedItem(item);
                } else {
                    input.setSelectedItem(item = EMPTY_ITEM);
                }
            }
        }
        // Parameters are returned as they are and leave _savedEditing untouched.
        if (item instanceof Parameter) {
            return item;
        } else {
            // A saved edit overrides the selection once and is then cleared, so a second call
            // returns the selection.
            if (_savedEditing != null) {
                item = _savedEditing;
                _savedEditing = null;
            }
            // Example: after setValue(null) the selection is EMPTY_ITEM and null is returned.
            if (EMPTY_ITEM.equals(item)) {
                return null;
            } else {
                return item;
            }
        }
    }

    /**
     * Overridden with no check, so no value type is rejected here.
     */
    protected void checkValueType(OperatorValueWrapper ovw) {
        // do nothing
    }

    private void reset() {
        input.removeAllItems();
        input.addItem(EMPTY_ITEM);
        // The new-parameter marker appears only outside simple mode.
        if (!isSimpleMode()) {
            input.addItem(NEWPARAM_ITEM);
        }
        addParams(input);
    }
}
