package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.client.wizard.drop.flavors.FormatTemplateTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import javax.swing.Icon;

/**
 *  AbstractRevertable GUI representation of a FormatTemplate node. The source of this node (the schema element) will have two different versions,
 *  one that is to be included for checkin and one that gets parsed in place.
**/
public class GuiFormatTemplate
  extends AbstractRevertableTemplate
{

    /**
     * Creates a new node for GuiFormatTemplate.
     * @param   theElement
     *          the store element
     * @param   icon
     *          the node icon
     * @param   helpKey
     *          the help key
     */
    public GuiFormatTemplate(StoreElement theElement,
                             Icon icon,
                             String helpKey)
    {
        super(theElement, icon, helpKey);
    }


    /** {@inheritDoc} */
    @Override
    public Type getSourceType()
    {
        // Format templates store their source under their own type instead of the generic template
        // source type.
        return Types.FORMATTEMPLATE_SOURCE;
    }


    /** {@inheritDoc} */
    @Override
    public boolean canCreateLeaf()
    {
        // A format template is a leaf and cannot hold child elements.
        return false;
    }


    /** {@inheritDoc} */
    @Override
    public boolean canDelete()
    {
        // System format templates may be deleted only by administrators. All other format
        // templates follow the inherited rule.
        User user = getHost().getUserService().getUser();
        FormatTemplate formatTemplate = (FormatTemplate) getStoreElement();
        if (formatTemplate != null && formatTemplate.isSystem())
        {
            return user.isAdmin() && super.canDelete();
        }
        else
        {
            return super.canDelete();
        }
    }


    /** {@inheritDoc} */
    @Override
    public Class<?> getTransferableRepresentationClass()
    {
        return FormatTemplateTransferable.class;
    }


    @Override
    public boolean confirmDelete()
    {
        User user = getHost().getUserService().getUser();
        // Non-administrators get an explanatory error instead of the confirmation prompt when they
        // try to delete a system format template. This matches the canDelete rule.
        if (!user.isAdmin() && ((FormatTemplate) getStoreElement()).isSystem())
        {
            CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.deleteSystemFormatTemplate"));
            return false;
        }
        else
        {
            return super.confirmDelete();
        }
    }
}
