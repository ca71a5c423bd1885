/*
 * Shows the fixed top-level schemes node of the template store in the GUI tree. Its label comes
 * from a resource bundle key rather than from the element, and renaming, deleting and per-language
 * labels are switched off. It offers no transferable class. Layer names and new schemas come
 * straight from the wrapped Schemes store element, which getNode casts from getStoreElement.
 * appendSchema creates the schema in the store first and then fetches its GUI counterpart through
 * getGuiStoreElement.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem Schemes-Element aus dem TemplateStore ist.
 * {@link de.galbevo.firstspirit.access.store.templatestore.Schemes}
 *
 */

public class GuiSchemes extends GuiSchemaFolder {

    public GuiSchemes(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################

    @Override
    public String getLabel() {
        return getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_Schemes");
    }

    @Override
    public String getLanguageSpecificLabel() {
        // The same bundle text serves every language, because the node has no language-specific
        // name of its own.
        return getLabel();
    }

    /**
     * Ignored because the label is fixed by the bundle key, so setting a display name has no
     * effect on this node.
     */
    @Override
    public void setLabel(Language in_objLanguage, String in_sDisplayName)
    {
        // nothing to do here
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public Class getTransferableRepresentationClass() {
        // No transferable class is offered for this root node.
        return null;
    }

    @Override
    public boolean canRename() {
        return false;
    }


    //##########################################################################################################
    //################################### Interne Getter #######################################################
    //##########################################################################################################
    private Schemes getNode()
    {
        // The cast holds only if this node was built around a Schemes element; any other element
        // type fails here with a ClassCastException.
        return (Schemes) getStoreElement();
    }

    @Override
    public String[] getLayerNames()
    {
        return getNode().getLayerNames();
    }


    @Override
    public GuiSchema appendSchema(String in_sUID, String in_sLayerName) throws LockException, ElementDeletedException {
        // The schema is created in the store first, which may throw LockException or
        // ElementDeletedException, and only then is its GUI wrapper looked up and cast to
        // GuiSchema.
        return (GuiSchema) getGuiStoreElement(getNode().createSchema(in_sUID, in_sLayerName));
    }

}
