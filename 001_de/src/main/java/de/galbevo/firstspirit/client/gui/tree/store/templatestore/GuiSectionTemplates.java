/*
 * Root node of the section templates area in the template store tree, built on the generic
 * template folder. The label comes from a resource bundle key. Renaming, deleting and label
 * changes are disabled, and the node itself offers no transferable class. As a drop target it
 * accepts section templates and section template folders.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SectionTemplateFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SectionTemplateTransferable;

import javax.swing.Icon;

/**
 * Ein Gui-Element, welches das Gui-Pendant zu einem SectionTemplates-Element aus dem TemplateStore ist.
 * @see de.galbevo.firstspirit.access.store.templatestore.SectionTemplates
 *
 */

public class GuiSectionTemplates extends GuiTemplateFolder {

    /**
     * Accepted drop flavours for this node: section template folders and section templates.
     */
    static final Class[] ALLOWED_TRANSFERABLE_CLASSES = new Class[]{SectionTemplateFolderTransferable.class, SectionTemplateTransferable.class};

    public GuiSectionTemplates(StoreElement in_objTemplate, Icon icon, String helpKey)
    {
        super(in_objTemplate, icon, helpKey);
    }

    //##########################################################################################################
    //################################### Interface Ueberschreibungen ###########################################
    //##########################################################################################################
    @Override
    public String getLabel()
    {
        return getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_SectionTemplates");
    }

    @Override
    public String getLanguageSpecificLabel() {
       // Returns the bundle text regardless of language, since the node has no per-language name.
       return getLabel();
    }

    @Override
    public boolean canDelete()
    {
        return false;
    }

    @Override
    public boolean canRename()
    {
        return false;
    }


    /**
     * Ignored because the label comes from the bundle key.
     */
    @Override
    public void setLabel(Language in_objLanguage, String in_sDisplayName) {
        // nothing to do here
    }

    @Override
    public Class getTransferableRepresentationClass()
    {
        // Null: the root node offers no transferable class.
        return null;
    }

    @Override
    public Class[] getAllowedTransferableClasses()
    {
        return ALLOWED_TRANSFERABLE_CLASSES;
    }
}
