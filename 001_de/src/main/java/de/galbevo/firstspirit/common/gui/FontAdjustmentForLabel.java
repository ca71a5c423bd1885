/*
 * Keeps a label's font able to show its text: every change of the label's "text" property reruns
 * FontAdjustment.adjustFont with the full new text. Text already present when create is called is
 * not checked.
 */
package de.galbevo.firstspirit.common.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

/**
 * Class to automatically adjust the fonts of a label on text changes.
 *
 */
public class FontAdjustmentForLabel implements PropertyChangeListener {

    private final JLabel _component;

    private FontAdjustmentForLabel(final JLabel component) {
        _component = component;
        _component.addPropertyChangeListener("text", this);
    }

    public static FontAdjustmentForLabel create(final JLabel component) {
        return new FontAdjustmentForLabel(component);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        FontAdjustment.adjustFont(_component, _component.getText());
    }
}
