package de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer for a "input list" template combobox.
 *
 */
public class TemplateComboBoxRenderer extends JLabel implements ListCellRenderer {

    private final Color _background;
    private final Color _foreground;

    /**
     * Standard constructor for renderer for template combo box
     */
    public TemplateComboBoxRenderer() {
        this(null);
    }

    /**
     * Constructor for renderer for template combo box enhanced by background and foreground color
     *
     * @param storeType the tepmlate parent store type
     */
    public TemplateComboBoxRenderer(final Store.Type storeType) {
        setOpaque(true);
        setHorizontalAlignment(LEFT);
        setVerticalAlignment(CENTER);
        // With no store type both colors stay null and the list's own colors are used.
        _background = (storeType == null) ? null : GUIResources.getColor(storeType, "basic");
        _foreground = (storeType == null) ? null : GUIResources.getColor(storeType, "font");
    }

    /**
     * Returns a render component
     *
     * @param list         a list for rendering
     * @param value        a selected value
     * @param index        index of the selected value
     * @param isSelected   <code>true</code> if the value represented by the list cell is selected
     * @param cellHasFocus <code>true</code> if the list cell has the focus
     * @return this renderer configured for the value
     */
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        Template template = null;
        ImageIcon icon = null;

        if (value instanceof Template) {
            icon = StoreElementIcons.getIcon(((IDProvider) value));
            template = (Template) value;
        }

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            final Color background = list.getBackground();
            setBackground((_background == null) ? background : _background);

            final Color foreground = list.getForeground();
            setForeground((_foreground == null) ? foreground : _foreground);
        }


        // For non-Template values the text and icon are cleared, because this
        // label is reused.
        if (template != null) {
            setIcon(icon);
            setFont(list.getFont());
            setText(template.getName());
        } else {
            setIcon(null);
            setText("");
        }

        // Deleted templates get a red background, even when selected.
        if (template != null && template.isDeleted()) {
            setBackground(Color.RED);
        }
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TemplateComboBoxRenderer");
        // Appends '}' without a matching opening brace.
        sb.append('}');
        return sb.toString();
    }
}
