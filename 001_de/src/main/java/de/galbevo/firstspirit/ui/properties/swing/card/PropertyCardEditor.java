package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import javax.swing.JComponent;

/**
 * A card editor contains GUI elements, which are bound to a {@link PropertiesModel.Node} and modifies this.
 *
 * <p/>
 *
 * Implementations of this may be registered with a {@link PropertyCardEditorFactory} to
 * create specially styled user interfaces.
 */
public interface PropertyCardEditor<P extends PropertiesModel.Node> {
    /**
     * Loads the given node into this editor.
     * @param node the node to edit in this editor
     */
    void load(P node);

    /**
     * Saves all changes performed on this editors GUI elements back to the loaded node.
     */
    void save();

    /**
     * The Swing related GUI component of this editor.
     * @return {@link JComponent} containing all GUI elements necessary for this editor to work.
     */
    JComponent getComponent();

    /**
     * Allows enabling / disabling the GUI component of this editor.
     * @param editable true if GUI should be enabled, false otherwise.
     */
    void setEditable(boolean editable);
}
