package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import javax.swing.Icon;

/**
 * AbstractRevertable GUI representation of a template node. The source of this node (the schema element) will have two different versions,
 * one that is to be included for checkin and one that gets parsed in place.
**/
public abstract class AbstractRevertableTemplate extends AbstractRevertable
{
    /**
     * Creates a new node for AbstractRevertableTemplate.
     * @param   theElement
     *          the store element
     * @param   icon
     *          the node icon
     * @param   helpKey
     *          the help key
     */
    public  AbstractRevertableTemplate(StoreElement theElement,
                                       Icon icon,
                                       String helpKey)
    {
        super(theElement, icon, helpKey);
    }

    /** {@inheritDoc} */
    @Override
    public Type getSourceType()
    {
        return Types.TEMPLATE_SOURCE;
    }

}
