/*
 * List cell renderer that shows GuiStoreElements with their own icon and language-specific label,
 * and leaves other values with Swing's default rendering.
 */
package de.galbevo.firstspirit.client.renderer;

import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The SearchListCellRenderer displays information from a given list of
 * GuiStoreElements or its subclasses.
 *
 */
public class SearchListCellRenderer extends DefaultListCellRenderer {

    /**
     * One shared renderer for all lists; the protected constructor still allows subclasses.
     */
    public static final ListCellRenderer instance = new SearchListCellRenderer();

    protected SearchListCellRenderer() {

    }

    @Override
    @SuppressWarnings({"ChainOfInstanceofChecks", "JavaDoc"})
	public Component getListCellRendererComponent(final JList list, final Object value,
                                                  final int index, final boolean isSelected, final boolean hasFocus) {
        // The superclass call applies selection and focus styling and the default text first, so
        // only the icon and text are overridden below.
        final JLabel jl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

        if (value instanceof GuiStoreElement) {
            final GuiStoreElement guiElement = (GuiStoreElement) value;
            jl.setIcon(guiElement.getIcon());
            jl.setText(guiElement.getLanguageSpecificLabel());
        }

        return jl;
    }
}
