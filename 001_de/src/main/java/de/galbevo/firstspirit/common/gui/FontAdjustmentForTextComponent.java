/*
 * Adjusts a text component's font when text is inserted or attributes change. Only the affected
 * range is tested against the current font, and if that range cannot be shown, the whole document
 * text decides the new font. Removals never change the font. adjustFont() lets package code check
 * the full text on demand, such as text set before create was called.
 */
package de.galbevo.firstspirit.common.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Class to automatically adjust the fonts of a text component on text changes.
 *
 */
public class FontAdjustmentForTextComponent implements DocumentListener {

    private final JTextComponent _component;

    private FontAdjustmentForTextComponent(final JTextComponent component) {
        _component = component;
        _component.getDocument().addDocumentListener(this);
    }

    public static FontAdjustmentForTextComponent create(final JTextComponent component) {
        return new FontAdjustmentForTextComponent(component);
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
        adjustFont(e);
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        // nothing to do here
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
        adjustFont(e);
    }

    private void adjustFont(final DocumentEvent e) {
        try {
            final Document document = e.getDocument();
            // Inserting 3 characters at offset 10 reads just those 3; a range outside the document
            // throws, and the exception is ignored below.
            final String insertedText = document.getText(e.getOffset(), e.getLength());
            if (FontAdjustment.shouldAdjustFont(_component.getFont(), insertedText)) {
                FontAdjustment.adjustFont(_component, document.getText(0, document.getLength()));
            }
        } catch (final BadLocationException ignore) {
        }
    }

    void adjustFont() {
        FontAdjustment.adjustFont(_component, _component.getText());
    }
}
