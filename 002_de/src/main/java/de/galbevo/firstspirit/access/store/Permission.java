package de.galbevo.firstspirit.access.store;

/**
 * This interface represents the permission on {@link StoreElement store elements} in
 * FirstSpirit. Each permission consists of a combination of various permission types - which are represented as static
 * final integers.
 * <p/>
 * The basic permissions known are:
 * <ul>
 * <li><strong>read</strong> (individual: {@link #CAN_SEE}, {@link #CAN_READ})
 * <li><strong>write</strong> (individual: {@link #CAN_CHANGE}, {@link #CAN_APPEND_FOLDER}, {@link #CAN_APPEND_LEAF},
 * {@link #CAN_DELETE_FOLDER}, {@link #CAN_DELETE_LEAF})
 * <li><strong>change permission</strong> ({@link #CAN_CHANGE_PERMISSION})
 * <li><strong>release</strong> ({@link #CAN_RELEASE})
 * <li>special for <strong>meta data</strong> ({@link #CAN_META_SEE}, {@link #CAN_META_CHANGE})
 * </ul>
 */
public interface Permission extends Cloneable {
    /**
     * All permissions featured in this interface.
     */
    int CAN_EVERYTHING = 0x7FF;

    /**
     * Element can be seen in an overview.
     */
    int CAN_SEE = 0x1;

    /**
     * The content of this Element can be read.
     */
    int CAN_READ = 0x2;

    /**
     * The content of this Element can be changed.
     */
    int CAN_CHANGE = 0x4;

    /**
     * You can create subfolders in this folder.
     */
    int CAN_APPEND_FOLDER = 0x8;

    /**
     * You can create leafs in this folder.
     */
    int CAN_APPEND_LEAF = 0x10;

    /**
     * You can delete subfolders of this folder.
     */
    int CAN_DELETE_FOLDER = 0x20;

    /**
     * You can delete leafs in this folder.
     */
    int CAN_DELETE_LEAF = 0x40;

    /**
     * You can change the permission of this element.
     */
    int CAN_CHANGE_PERMISSION = 0x80;

    /**
     * You can release this element.
     */
    int CAN_RELEASE = 0x100;

    /**
     * You can see the meta data of this element.
     */
    int CAN_META_SEE = 0x200;

    /**
     * You can change the meta data of this element.
     */
    int CAN_META_CHANGE = 0x400;

    /**
     * Contains all possible permissions.
     */
    int[] PERMISSIONS = {
            Permission.CAN_SEE,
            Permission.CAN_READ,
            Permission.CAN_CHANGE,
            Permission.CAN_APPEND_FOLDER,
            Permission.CAN_APPEND_LEAF,
            Permission.CAN_DELETE_FOLDER,
            Permission.CAN_DELETE_LEAF,
            Permission.CAN_CHANGE_PERMISSION,
            Permission.CAN_RELEASE,
            Permission.CAN_META_SEE,
            Permission.CAN_META_CHANGE
    };

    /**
     * Permissions of a project administrator.
     */
    int PROJECT_ADMIN_PERMISSIONS = Permission.CAN_SEE | Permission.CAN_READ | Permission.CAN_CHANGE |
            Permission.CAN_CHANGE_PERMISSION;

    /**
     * Allows an action.
     */
    Permission allow(int action);

    /**
     * Forbids an action.
     */
    Permission forbid(int action);

    /**
     * Checks whether an action is allowed or not.
     */
    boolean isAllowed(int action);

    /**
     * Convenience method for getting the known right "CAN_SEE".
     *
     * @return false if negative, true if positive
     */
    boolean canSee();

    /**
     * Convenience method for getting the known right "CAN_READ".
     *
     * @return false if negative, true if positive
     */
    boolean canRead();

    /**
     * Convenience method for getting the known right "CAN_CHANGE".
     *
     * @return false if negative, true if positive
     */
    boolean canChange();

    /**
     * Convenience method for getting the known right "CAN_APPEND_LEAF".
     *
     * @return false if negative, true if positive
     */
    boolean canAppendLeaf();

    /**
     * Convenience method for getting the known right "CAN_APPEND_FOLDER".
     *
     * @return false if negative, true if positive
     */
    boolean canAppendFolder();

    /**
     * Convenience method for getting the delete permission.
     *
     * @return false if negative, true if positive
     */
    boolean canDelete();

    /**
     * Convenience method for getting the known right "CAN_DELETE_LEAF".
     *
     * @return false if negative, true if positive
     */
    boolean canDeleteLeaf();

    /**
     * Convenience method for getting the known right "CAN_DELETE_FOLDER".
     *
     * @return false if negative, true if positive
     */
    boolean canDeleteFolder();

    /**
     * Convenience method for getting the known right "CAN_CHANGE_PERMISSION".
     *
     * @return false if negative, true if positive
     */
    boolean canChangePermission();

    /**
     * Convenience method for getting the known right "CAN_RELEASE".
     *
     * @return false if negative, true if positive
     */
    boolean canRelease();

    /**
     * Convenience method for getting the known right "CAN_META_SEE".
     *
     * @return false if negative, true if positive
     */
    boolean canMetaSee();

    /**
     * Convenience method for getting the known right "CAN_META_CHANGE".
     *
     * @return false if negative, true if positive
     */
    boolean canMetaChange();

    /**
     * Returns the store element this permission is associated with.
     *
     * @return store element this permission is associated with
     */
    StoreElement getStoreElement();

    /**
     * Creates and returns a copy of this Permission object.
     */
    Object clone();

    /**
     * Adds a PermissionListener to this permission.
     */
    void addPermissionListener(PermissionListener permissionListener);

    /**
     * Removes a PermissionListener from this permission.
     */
    void removePermissionListener(PermissionListener permissionListener);
}
