package de.galbevo.firstspirit.common.gui;

import jalnevia.EditorPane;
import jalnevia.view.ContainerView;
import jalnevia.view.EventListener;
import jalnevia.view.View;

import java.awt.Font;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;

/**
 * Class to automatically adjust the fonts of an editor pane on text changes.
 *
 */
public class FontAdjustmentForEditorPane implements EventListener, ChangeListener {

    private final EditorPane _component;

    /**
     * Registers itself on the pane and the editor engine; there is no deregistration.
     */
    private FontAdjustmentForEditorPane(final EditorPane component) {
        _component = component;
        _component.addChangeListener(this);
        _component.getEditor().getEngine().addEventListener(this);
    }

    public static FontAdjustmentForEditorPane create(final EditorPane component) {
        return new FontAdjustmentForEditorPane(component);
    }

    @Override
    public void nodeNormalized(final Node n) {
        // nothing to do
    }

    @Override
    public void nodeDeleted(final Node n) {
        // nothing to do
    }

    @Override
    public void nodeInserted(final Node n) {
        if (FontAdjustment.isEnabled()) {
            final View view = _component.getEditor().nodeToView(n);
            if (view != null) {
                if (FontAdjustment.shouldAdjustFont(view.getStyle().getFont(), n.getTextContent())) {
                    adjustViewFont(view);
                }
            }
        }
    }

    @Override
    public void textInserted(final Node n, final int off, final int len) {
        if (FontAdjustment.isEnabled()) {
            final View view = _component.getEditor().nodeToView(n);
            if (view != null) {
                try {
                    // Checks only the inserted range of the node's value.
                    if (FontAdjustment.shouldAdjustFont(view.getStyle().getFont(), n.getNodeValue().substring(off, off + len))) {
                        adjustViewFont(view);
                    }
                } catch (RuntimeException ignore) {
                    // editor can react funny sometimes
                }
            }
        }
    }

    @Override
    public void textDeleted(final Node n, final int off, final int len) {
        // nothing to do here
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        adjustViewFonts();
    }

    public void adjustViewFonts() {
        if (!FontAdjustment.isEnabled()) {
            return;
        }

        boolean adjusted = false;
        for (View tmp = _component.getEditor().getRootView().firstChild(); tmp != null; tmp = tmp.getNext()) {
            // The check comes first so every top-level view is visited even after a match.
            adjusted = adjustViewFont(tmp) || adjusted;
        }
        // Repaint is deferred only when the component is not displayable.
        if (adjusted && !_component.isDisplayable()) {
            // invalidate does not work when component is not visible
            SwingUtilities.invokeLater(() -> {
                _component.getEditor().invalidate();
                _component.getEditor().repaint(_component.getEditor().getRootView());
            });
        }
    }

    /**
     * Adjusts the font for the view and its children.
     *
     * @param view the view to adjust the font of
     * @return true, if the font was adjusted - otherwise false
     */
    private static boolean adjustViewFont(final View view) {
        final Font defaultFont = view.getStyle().getFont();
        final String text = getText(view);
        final Font font = FontAdjustment.determineFont(defaultFont, text);
        // determineFont returns the same font when no change is needed, so inequality means a
        // replacement was found.
        if (!defaultFont.equals(font)) {
            updateFont(view, font);
            return true;
        }
        return false;
    }

    /**
     * Applies the font recursively to the view and all its descendants.
     */
    private static void updateFont(View view, Font font) {
        view.getStyle().setFont(font);
        if (view instanceof ContainerView) {
            ContainerView tmpView = (ContainerView) view;
            for (View child = tmpView.firstChild(); child != null; child = child.getNext()) {
                updateFont(child, font);
            }
        }
    }

    /**
     * Returns the text of the passed view.
     *
     * @param view the view to retrieve the text from
     * @return the text of the passed view
     */
    private static String getText(final View view) {
        final StringBuffer text = new StringBuffer();
        view.getText(null, null, text);
        return text.toString();
    }
}
