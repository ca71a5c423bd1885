package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.link.LinkConfig;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;

/**
 * Represents a link template folder within the template store.
 */
@Deprecated
public interface LinkTemplateFolder extends TemplateStoreElement, PackagePoolItem
{
    /**
     * Folders use the generic TEMPLATESTORE UID type, not TEMPLATESTORE_LINKTEMPLATE as link
     * templates do. A UID lookup must pass the type that matches the element kind.
     */
    final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE;

    /**
     * Redeclared only so that the inherited name accessor carries the deprecation marker.
     */
    @Deprecated
    @Override
    String getName();

    /**
     * Get the configuration of this folder.
     */
    String getConfiguration();

    /**
     * Sets the configuration of this folder.
     */
    void setConfiguration(String configuration);

    /**
     * Gets the link configuration
     */
    LinkConfig getLinkConfig();

    /**
     * Create a link template subelement from this folder.
     *
     * @param name Name of the new link template.
     * @return Newly created link template.
     * @throws LockException           If the element could not be locked
     * @throws ElementDeletedException If the element has been deleted
     */
    LinkTemplate createLinkTemplate( final String name ) throws LockException, ElementDeletedException;

    /**
     * Create a link template subelement from this folder.
     *
     * @param name   Name of the new link template.
     * @param hidden The hidden flag of the new link template.
     * @return Newly created link template.
     * @throws LockException           If the element could not be locked
     * @throws ElementDeletedException If the element has been deleted
     */
    LinkTemplate createLinkTemplate( final String name, final boolean hidden ) throws LockException, ElementDeletedException;

    /**
     * Returns the type of this link template folder.
     */
    String getType();

    /**
     * Returns the hidden flag of this folder.
     */
    boolean isHidden();

    /**
     * Sets the hidden flag of this folder.
     */
    void setHidden( boolean hidden );
}
