package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;

/**
 * Represents a {@code MODIFY} operation at a node.
 * 
 * An operation object of this type does provide some detailed change information. There are no
 * old/new values or whatsoever, but it provides information which element has been modified.
 *
 * @see de.galbevo.firstspirit.access.store.BasicElementInfo
 *
 * @see CreateOperation
 * @see DeleteOperation
 * @see MoveOperation
 */
public interface ModifyOperation extends RevisionOperation<BasicElementInfo>
{

    /**
     * Gets the not-nested root of {@link #getElements} where the modification was observed.
     *
     * @return  the not-nested root
     */
    public BasicElementInfo getModificationRootElement();

    /**
     * Gets the nodes involved at this operation.
     * 
     * @return the involved nodes
     */
    @Override
    public Collection<BasicElementInfo> getElements();
}
