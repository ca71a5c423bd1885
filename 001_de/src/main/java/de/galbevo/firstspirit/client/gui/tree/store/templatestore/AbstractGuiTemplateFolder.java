package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;

import javax.swing.Icon;

/**
 *  Abstract GUI representation of a template folder.<br>
 *  All Subclasses will have same basic behavior regarding transactions.
**/
public abstract class AbstractGuiTemplateFolder extends AbstractRevertable
{

    /**
     * Creates a new node for AbstractGuiTemplateFolder.
     * @param   theElement
     *          the store element
     * @param   icon
     *          the node icon
     * @param   helpKey
     *          the help key
     */
    public AbstractGuiTemplateFolder(StoreElement theElement,
                                     Icon icon,
                                     String helpKey)
    {
        // Adds no behaviour of its own; template folder nodes share the revert and transaction
        // handling of AbstractRevertable through this common base.
        super(theElement, icon, helpKey);
    }


}
