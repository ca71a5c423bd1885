package de.galbevo.firstspirit.access.store;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.HideJavaDoc;

/**
 * This interface is implemented by every elements, which can be included in a package.
 */
public interface PackagePoolItem extends IDProvider {

    /**
     * @hidden
     */
    @HideJavaDoc
    String PPOOL_ATTRIBUTE = "pp";

    /**
     * Change state of an unmodified package item.
     */
    int UNMODIFIED = 0;

    /**
     * Change state of a modified package item.
     */
    int MODIFIED = 1;

    /**
     * Change state of a blocked package item.
     */
    int BLOCKED = 2;


    /**
     * Returns true if this element is member of a package.
     */
    @ApiDoc(
        comment = "Return true if the item is part of a Package.",
        since = "3.1.158")
    boolean isPackageItem();

    /**
     * Returns true if this element is member of a subscription.
     */
    @ApiDoc(
        comment = "Return true if this node has been imported by a Subscription.",
        since = "3.1.158")
    boolean isSubscribedItem();

    /**
     * Puts this element with all children and referenced elements into the specified package.
     *
     * @param pkg A package which this item is getting added to.
     * @throws LockException           if current or any referenced item could not be locked
     * @throws ElementDeletedException if current item has been deleted
     */
    @ApiDoc(
        comment = "Adds this node, all children and referenced nodes which are PackagePoolItems to the specified package.",
        since = "3.1.158")
    void addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pkg) throws LockException, ElementDeletedException;

     /**
      * Removes this element with all children from the specified package.
      * @param pkg A package from which this item is getting removed.
      * @throws LockException if current or any referenced item could not be locked
      * @throws ElementDeletedException if current item has been deleted
      */
    @ApiDoc (
        comment = "Removes this node, all children and nodes referencing this nodes which are PackagePoolItems's from the specified package.",
        since="3.1.192"
    )
    void removeFromPackage(final de.galbevo.firstspirit.access.packagepool.Package pkg) throws LockException, ElementDeletedException;
    

    /**
     * Returns true if this element may be added as an item to a package.
     *
     * @param pkg The package to be checked for addition.
     */
    @ApiDoc(
        comment = "Return true if this node is neither an package nor an subscribed item and is an allowed content type for the specified package.",
        since = "3.1.158")
    boolean isAddable(final de.galbevo.firstspirit.access.packagepool.Package pkg);

    /**
     * Returns true if the current item may be changed.
     */
    @ApiDoc(
        comment = "Checks if this PackagePoolItem is changeable.",
        since = "3.1.158")
    boolean isChangeable();

    /**
     * Returns the name of the package this item belongs to.
     */
    @ApiDoc(
        comment = "Returns the name of the package this item belongs to.",
        since = "3.1.158")
    String getPackageName();

    /**
     * Returns the Package this item belongs to or null.
     */
    @ApiDoc(
            comment = "Returns the Package this item belongs to or null.",
            since = "3.1.158")
    de.galbevo.firstspirit.access.packagepool.Package getPackage();

    /**
     * Returns the change state of this PackagePoolItem. The returned value is either {@link #UNMODIFIED}, {@link #MODIFIED}
     * or {@link #BLOCKED}.
     */
    @ApiDoc(
        comment = "Returns the change state of this PackagePoolItem either UNMODIFIED, MODIFIED or BLOCKED.",
        since = "3.1.172")
    int getChangeState();

    /**
     * Sets the change state of this PackagePoolItem to one of the values {@link #UNMODIFIED}, {@link #MODIFIED} or
     * {@link #BLOCKED}.
     */
    @ApiDoc(
        comment = "Sets the change state for this PackagePoolItem.",
        since = "3.1.172")
    void setChangeState(int state) throws IllegalAccessException;
}
