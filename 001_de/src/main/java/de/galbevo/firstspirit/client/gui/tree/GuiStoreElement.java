package de.galbevo.firstspirit.client.gui.tree;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementListener;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.util.Map;

import javax.swing.Icon;

/**
 * Tree node representation of a store element.
 */
public interface GuiStoreElement {

	/**
	 * Returns another GuiStoreElement taken as the leading element of this one.
	 */
	public GuiStoreElement getChiefElement();

    /**
     * True when the element is locked, but not by this session.
     */
    public boolean hasForeignLock();

    /**
     * Looks up the tree node for the given store element.
     */
    public GuiStoreElement getGuiStoreElement(StoreElement storeElement);

    /**
     * Returns associated icon.
     *
     * @return icon
     */
    public abstract Icon getIcon();

    /**
     * Returns label of wrapped item
     *
     * @return label
     */
    public abstract String getLabel();

    /**
     * Returns language-specific label of wrapped item
     *
     * @return language-specific label of the wrapped item
     */
    public String getLanguageSpecificLabel();

    /**
     * Returns color of the store element.
     *
     * @return color of the store element
     */
    public abstract Color getStoreColor();

    /**
     * Returns id of wrapped item
     *
     * @return id
     */
    public abstract long getId();

    /**
     * Tells whether getId returns a real id for this node.
     */
    public abstract boolean hasID();

    /**
     * Sets specified label
     *
     * @param label the new label
     */
    public abstract void setLabel(final Language language, final String label);

    /**
     * deletes the entry
     *
     * @return The operation was successful
     */
    public abstract boolean delete();

    /**
     * Deletes the entry if all descendants are marked for deletion.
     *
     * @param recursive true if all descendants should be deleted as well.
     * @return true if one or more elements were deleted.
     */
    public abstract boolean deleteOnEmptyMedia(final boolean recursive);

    /**
     * Returns whether the element may be renamed.
     *
     * @return {@code true} if renaming is allowed
     */
    public abstract boolean canRename();

    /**
     * Renames the entry
     */
    public abstract void rename();

    /**
     * Checks if wrapped item is locked.
     */
    public abstract boolean isLocked();

    /**
     * Returns key for associated help topic.
     * Subclasses may override.
     *
     * @return the helpKey of the store itself.
     */
    public abstract String getHelpKey();

    /**
     * Type of the store this element lives in.
     */
    public abstract Store.Type getStoreType();

    public abstract Store getStore();

    /**
     * Saves the element changes without unlocking it.
     */
    public abstract void save();

    /**
     * Saves the element changes.
     *
     * @param editComment     the edit comment
     * @param exclusiveAccess the exclusive access flag
     */
    public abstract void save(final String editComment, final boolean exclusiveAccess);

    /**
     * Undoes all changes on wrapped item
     */
    public abstract void undo();

    /**
     * Returns whether the element is visible.
     */
    public abstract boolean isVisible();

    /**
     * Returns whether the element is a folder.
     */
    public abstract boolean isFolder();

    /**
     * Returns whether the user has the permission to delete the element.
     */
    public abstract boolean canDelete();

    /**
     * Permission to read the element.
     */
    public abstract boolean canRead();

    /**
     * Permission to change the element.
     */
    public abstract boolean canChange();

    /**
     * Returns whether the user has the permission to create child folders.
     */
    public abstract boolean canCreateFolder();

    /**
     * Returns whether the user has the permission to create leaf elements.
     */
    public abstract boolean canCreateLeaf();

    /**
     * Permission to see the element's metadata.
     */
    public abstract boolean canSeeMetaData();

    /**
     * Permission to change the element's metadata.
     */
    public abstract boolean canChangeMetaData();

    /**
     * Returns whether the user has the permission to change permissions.
     */
    public abstract boolean canChangePermissions();

    /**
     * False when the element cannot be locked at all; the lock methods are only meaningful when
     * this is true.
     */
    public abstract boolean isLockSupported();

    /**
     * Refreshes the element node from the store and fires an complete
     * structural changed event.
     */
    public abstract void refresh();

    /**
     * Refreshes the element node from the store and fires an complete
     * structural changed event.
     *
     * @param recursive set to {@code true} if you want to reload the whole tree
     *                  below this node.
     */
    public abstract void refresh(boolean recursive);

    /**
     * Returns underlying store element.
     *
     * @return store element
     */
    public abstract IDProvider getStoreElement();

    /**
     * Sets underlying store element.
     *
     * @param element element
     */
    public abstract void setStoreElement(final StoreElement element);

    /**
     * Removes all locks that were set in this session.
     */
    public abstract void removeLock() throws LockException;

    /**
     * Locks underlying store element
     *
     * @param childElements specify whether childs should be locked also
     * @throws LockException
     * @throws ElementDeletedException
     */
    public abstract void setLock(boolean childElements) throws LockException,
            ElementDeletedException;

    /**
     * Locks underlying store element
     *
     * @param childElements   specify whether childs should be locked also
     * @param includeTemplate specifies whether the linked template of a minimade should be locked also
     * @throws LockException
     * @throws ElementDeletedException
     * @deprecated do not use the includeTemplate argumwent anymore
     */
    @Deprecated
    public abstract void setLock(boolean childElements, boolean includeTemplate) throws LockException,
            ElementDeletedException;

    /**
     * Ensures that this item is locked an can be changed.
     *
     * @throws LockException
     * @throws ElementDeletedException
     */
    public abstract void ensureLockAndBeChanged()
            throws LockException, ElementDeletedException;

    /**
     * Locks underlying store element<BR/>
     * <p>
     * The behavior are depended on the element:
     * <p>
     * <TABLE BORDER="1" CELLPADDING="4" CELLSPACING="0">
     * <TR><TD><BIG><B>Element</B></BIG></TD><TD ALIGN="CENTER"><BIG><B>lock</B></BIG></TD><TD ALIGN="CENTER"><BIG><B>lock recursive</B></BIG></TD></TR>
     * <TR><TD><B>Folder (default)</B></TD><TD ALIGN="CENTER"><B>X</B></TD><TD ALIGN="CENTER"><B>-</B></TD></TR>
     * <TR><TD><B>Folder (recursive)</B></TD><TD ALIGN="CENTER"><B>X</B></TD><TD ALIGN="CENTER"><B>X</B></TD></TR>
     * <TR><TD><B>Media</B></TD><TD ALIGN="CENTER"><B>X</B></TD><TD ALIGN="CENTER"><B>-</B></TD></TR>
     * <TR><TD><B>Template (default)</B></TD><TD ALIGN="CENTER"><B>X</B></TD><TD ALIGN="CENTER"><B>X</B></TD></TR>
     * <TR><TD><B>Minimade (default)</B></TD><TD ALIGN="CENTER"><B>X</B></TD><TD ALIGN="CENTER"><B>X</B></TD></TR>
     * <TR><TD><B>Minimade (recursive)</B></TD><TD ALIGN="CENTER"><B>X</B></TD><TD ALIGN="CENTER"><B>X</B></TD></TR>
     * <TR><TD><B>Child-element</B></TD><TD ALIGN="CENTER"><B>-</B></TD><TD ALIGN="CENTER"><B>-</B></TD></TR>
     * </TABLE>
     *
     * @param editLockRecursive recursive gui flag, dependind on the current element state
     * @throws LockException
     * @throws ElementDeletedException
     */
    public abstract void lock(boolean editLockRecursive) throws LockException, ElementDeletedException;

    /**
     * Unlocks underlying store element owned by current user.
     *
     * @param childElements specify whether childs should be unlocked also
     * @param editComment   specify edit comment
     * @param save          specify whether changes should be saved also
     * @throws LockException
     * @throws ElementDeletedException
     */
    public abstract void unlock(boolean childElements,
                                String editComment,
                                boolean save) throws LockException,
            ElementDeletedException;

    /**
     * Returns whether the element was locked with option 'recursive'.
     *
     * @return {@code true} if complete media is locked in edit mode or {@code false} otherwise
     * @see #lock(boolean)
     * @see GuiStoreElement
     */
    public abstract boolean isEditLockRecursive();

    /**
     * Returns parent of this element
     *
     * @return parent
     */
    public abstract de.galbevo.firstspirit.client.gui.tree.GuiStoreElement getParent();

    /**
     * Creates a new folder, if current user has access. Otherwise throws {@link
     * AccessSecurityException}.
     *
     * @param name   folder name
     * @param titles optional folder titles
     * @throws LockException
     * @throws ElementDeletedException
     */
     public abstract de.galbevo.firstspirit.client.gui.tree.GuiStoreElement createFolder(String name, Map<Language, String> titles) throws LockException,
             ElementDeletedException;

    /**
     * Tells whether folders created below this node carry a child uid.
     */
    public boolean hasFolderChildUid();

    /**
     * Creates a new Store child element, if current user has access. Otherwise throws
     * {@link AccessSecurityException}.
     *
     * @return the new StoreElement
     * @throws LockException
     * @throws ElementDeletedException
     * @throws UploadRejectedException
     */
    public StoreElement createChild() throws LockException,
            ElementDeletedException, UploadRejectedException;

    /**
     * Appends specified {@link StoreElement} to this {@link de.galbevo.firstspirit.client.gui.tree.GuiStoreElement}. Returns <code>true</code>, if append was successful.
     *
     * @return <code>true</code>, if append operation was successfull
     */
    public abstract boolean appendChild(StoreElement child);

    /**
     * Returns transferable representation class of this element.
     *
     * @return transferable representation of this element
     */
    public abstract Class<?> getTransferableRepresentationClass();

    /**
     * Returns all the transferable classes, which are allowed to be dropped in this element
     * or <b>null</b> if no drop is allowed.
     * If this array is <b>null</b> then #isDropAllowed() and #isExternalDropAllowed() are called
     * to determine whether drop is allowed anyway.
     * Forwarded drops as well as external drops dont check this array.
     * 
     * @return all the transferable classes, which are allowed to be dropped in this element or <b>null</b> if
     * no drop is allowed
     */
    public abstract Class<?>[] getAllowedTransferableClasses();
    
    /**
     * Determines whether specified {@link de.galbevo.firstspirit.client.gui.tree.GuiStoreElement element} may be dropped in this element.
     *
     * @param element element to be dropped
     * @param dndAction the {@link javax.swing.TransferHandler} action
     * @return {@code true} if drop is allowed or {@code false} otherwise
     */
    public abstract boolean isDropAllowed(final de.galbevo.firstspirit.client.gui.tree.GuiStoreElement element, final int dndAction);

    /**
     * Determines whether flavors are supported for external drops.
     * @return true if external drop is allowed
     */
    public abstract boolean isExternalDropAllowed();

    /**
     * Drops specified {@link de.galbevo.firstspirit.client.gui.tree.GuiStoreElement} into this element.
     *
     * @param elements source elements dropped
     * @param dndAction the {@link javax.swing.TransferHandler} action
     */
    public abstract void executeDrop(final de.galbevo.firstspirit.client.gui.tree.GuiStoreElement[] elements, final int dndAction);

    /**
     * Drops specified {@link java.awt.datatransfer.Transferable} into this element. Transferable is used
     * when dropped form external area (no {@link de.galbevo.firstspirit.client.gui.tree.GuiStoreElement} available).
     *
     * @param transferable {@link java.awt.datatransfer.Transferable} representing dropped element
     */

    public abstract void executeExternalDrop(final Transferable transferable);

    /**
     * Adds gui host to this object.
     *
     * @param guiHost the guiHost of this object
     */
    public abstract void setGuiHost(GuiHost guiHost);

    /**
     * Returns the host
     *
     * @return instance of {@link GuiHost}
     */
    public abstract GuiHost getHost();

    /**
     * Event method. Invoked when node is selected. May return false if node should not appear as selected ( e.g. for multi selection started by right click )
     */
    public abstract boolean selectNode();

    /**
     * @param name
     * @return NULL if property defaults apply
     */
    public abstract Object getProperty(final String name);

    /**
     * Returns if the tree node is leaf.
     *
     * @return the tree node is leaf (has no stored children)
     */
    public abstract boolean isLeaf();

    /**
     * Returns wether an external edit exists for this element.
     *
     * @return true if an external edit exists for this <code>StoreElement</code>.
     */
    public boolean hasExternalEdit();

    /**
     * @return true if the element has upload changes
     */
    public abstract boolean hasChanges();

    /**
     * @return true if the element has upload changes
     */
    public abstract boolean hasOwnChanges();

    /**
     * Registers given {@code listener} as {@link GuiStoreElementListener}.
     * 
     * @param listener {@link GuiStoreElementListener} to register
     */
    public abstract void registerListener(GuiStoreElementListener listener);

    
    /**
     * Removes given {@code listener} as {@link GuiStoreElementListener}.
     * 
     * @param listener {@link GuiStoreElementListener} to remove
     */
    public abstract void unregisterListener(GuiStoreElementListener listener);

	/**
	 * Project of the wrapped element.
	 */
	public Project getProject();

    /**
     * @return {@code true} if this node is temporal, otherwise {@code false}.
     */
    public boolean isTemporal();
}
