package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.HideJavaDoc;

import java.util.Collection;
import java.util.List;

/**
 * External roles
 */
public interface Group {

    /**
     * Returns all children.
     * The return type may be manipulated.
     * @return all children.
     */
    Collection<? extends Group> getChildren();

    /**
     * Returns the parent node.
     *
     * @return the parent node.
     */
    Group getParent();

    /**
     * Returns the level of the node.
     * The toplevel is 0.
     * @return the level of the node.
     */
    int getLevel();

    /**
     * Returns the ID of the node. This will be <code>null</code> if the node is not explicitly supporting access control.
     * IDs should never be localized!
     *
     * @return the ID of the node.
     */
    String getId();

    /**
     * Sets the group ID. IDs should never be localized!
     * @param id  the group id.
     */
    void setId(String id);

    /**
     * Resets the id.
     */
    void removeId();

    /**
     * Checks if this role is supporting explicit access control.
     * @return <code>true</code> if the role supports explicit access control,
     * <code>false</code> otherwise.
     */
    boolean hasId();


    /**
     * Returns the name of the node.
     *
     * @return the name of the node.
     */
    String getName();

    /**
     * Sets a new name for the group.
     * @param name  the new group name.
     */
    void setName(String name);

    /**
     * Removes a child from the group.
     * @param group the child to remove.
     */
    void removeChild(Group group);

    /**
     * Removes all child groups.
     */
    void clearChildren();

    /**
     * Returns all of all children. Note that is just an copy of the list for manipulation.
     *
     * @return all children of all children.
     *
     * @deprecated use {@link #getAllChildren()} instead.
     */
    @Deprecated
    List<Group> getAllChilds();

    /**
     * Returns all of all children. Note that is just an copy of the list for manipulation.
     *
     * @return all children of all children.
     */
    List<Group> getAllChildren();

    /**
     * Return all parents ordered from father to root.
     *
     * @return all parents ordered from father to root.
     */
    List<Group> getAllParents();

    /**
     * Adds a child group that does not support explicit access control.
     *
     * @param name  the name of the group to add.
     * @return the new child group.
     */
    Group appendChild(String name);

    /**
     * Adds a child group that does support explicit access control.
     *
     * @param id  the id for the new child group.
     * @param name  the name of the group to add.
     * @return the new child group.
     */
    Group appendChild(String id, String name);

    /**
     * Returns the path.
     * @return the path.
     */
    @HideJavaDoc
    String getPath();

    /**
     * Checks if an object (fo example FsProject or FsElement) can be permitted to this group.
     * @return <code>true</code> if groups can be permitted.
     */
    boolean isSelectable();

    /**
     * Sets the selectable-state.
     * @param isSelectable a new state for the selectable-state.
     */
    void setSelectable(boolean isSelectable);

}
