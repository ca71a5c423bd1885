/*
 * Edits a plain string value through one text field, offering ten operators from no operator
 * through like to is-null and not-null. Reading and writing the value go straight to the field's
 * text. Action listeners are forwarded to the field alone, and focus listeners both to the
 * superclass and to the field, so callers hear focus changes of the text input itself.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

/**
 * Editor for 'String' values. This implementation uses an {@link FsTextField}.
 *
 */
public class StringEditor extends AbstractEditor {
    private static final Class TYPE = String.class;
    /**
     * Used by the no-argument and boolean constructors; subclasses can pass another list through
     * the three-argument constructor.
     */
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

    private FsTextField stringTF;

    public StringEditor() {
        // Operators are shown by default.
        this(true);
    }

    public StringEditor(final boolean useOperators) {
        this(TYPE, OPERATORS, useOperators);
    }

    public StringEditor(final Class type, final Operator[] operators, final boolean useOperators) {
        super(type, operators, useOperators);
        // Creates the text field, which every listener and value method below relies on, so it
        // must run before any of them is called.
        init();
    }

    private void init() {
        // Gridwidth 0 equals GridBagConstraints.REMAINDER, so the field runs from column 1 to the
        // end of row 0 with height 1, weights 1.0 and horizontal fill.
        add(stringTF = new FsTextField(), GBC_FACTORY.create(1, 0, 0, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL));

        // A document listener fires on every keystroke, not only when Enter is pressed.
        stringTF.getDocument().addDocumentListener(new AutoOperatorChooser());
    }

    @Override
    public void addActionListener(ActionListener listener) {
        // A text field fires action events when Enter is pressed.
        stringTF.addActionListener(listener);
    }

    @Override
    public void removeActionListener(ActionListener listener) {
        stringTF.removeActionListener(listener);
    }

    @Override
    public void addEditorFocusListener(FocusListener focusListener) {
        super.addEditorFocusListener(focusListener);
        stringTF.addFocusListener(focusListener);
    }

    @Override
    public void removeEditorFocusListener(FocusListener focusListener) {
        super.removeEditorFocusListener(focusListener);
        stringTF.removeFocusListener(focusListener);
    }

    @Override
    public void setValue(Object value) {
        // A non-String value throws ClassCastException here.
        stringTF.setText((String) value);
    }

    @Override
    public Object getValue() {
        // An empty field yields an empty string rather than null.
        return stringTF.getText();
    }
}
