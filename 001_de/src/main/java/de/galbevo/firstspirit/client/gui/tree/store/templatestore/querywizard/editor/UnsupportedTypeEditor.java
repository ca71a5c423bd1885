/*
 * Stands in for value types that have no real editor. It shows a centred "?" label, offers only
 * no-operator, is-null and not-null, and keeps whatever value it is given without displaying or
 * checking it.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This is just a placeholder for unsupported Types
 *
 */
class UnsupportedTypeEditor extends AbstractEditor {

    private Object _value;

    UnsupportedTypeEditor(boolean simpleMode, Class<?> type) {
        super(simpleMode, type, new Operator[] {Operator.NO_OPERATOR, Operator.IS_NULL, Operator.NOT_NULL});
        JLabel panel = new JLabel("?");
        panel.setHorizontalAlignment(SwingConstants.CENTER);
        add(panel, GBC_FACTORY.create(1, 0, 1.0, 1.0, GridBagConstraints.HORIZONTAL));
    }

    /**
     * There is no input component, so action listeners are ignored.
     */
    public void addActionListener(ActionListener listener) {
    }

    public void removeActionListener(ActionListener listener) {
    }

    public void setValue(Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }
}
