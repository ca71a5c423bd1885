package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;

import javax.swing.Icon;

/**
 *  GUI representation of the list of format Templates <br>
 *  This node contains all existing format templates in the template store.
**/
public class GuiFormatTemplates
  extends GuiFormatTemplateFolder
{

    /**
     * Creates a new node for GuiFormatTemplates.
     * @param   theElement
     *          the store element
     * @param   icon
     *          the node icon
     * @param   helpKey
     *          the help key
     */
    public GuiFormatTemplates(StoreElement theElement,
                              Icon icon,
                              String helpKey)
    {
        super(theElement, icon, helpKey);
    }


    /**
     * {@inheritDoc}
     */
    public String getLabel()
    {
        // The label comes from the resource bundle, not from the store element, so it is the same
        // for every project language.
        return getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_FormatTemplates");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLanguageSpecificLabel()
    {
        return getLabel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLabel(Language language, String displayName)
    {
        // nothing to do here
    }


    /** {@inheritDoc} */
    public boolean canDelete()
    {
        return false;
    }


    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public Class getTransferableRepresentationClass()
    {
        // With no transferable representation, the root node cannot be dragged.
        return null;
    }


    @findbugs.SuppressWarnings("EI_EXPOSE_REP")
    @Override
    public Class[] getAllowedTransferableClasses()
    {
        // Accepts the same drop types as any format folder.
        return ALLOWED_TRANSFERABLE_CLASSES;
    }


    public boolean canRename()
    {
        return false;
    }

}
