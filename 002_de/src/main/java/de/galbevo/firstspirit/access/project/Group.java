package de.galbevo.firstspirit.access.project;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;

/**
 * FirstSpirit project internal group. Multiple users may share one group.
 *
 *
 * @see de.galbevo.firstspirit.access.project.Project#createGroup(String)
 * @see de.galbevo.firstspirit.access.project.Project#removeGroup(Group)
 * @see de.galbevo.firstspirit.access.project.Project#getGroups()
 * @see de.galbevo.firstspirit.access.project.Group#isAdmin()
 * @see de.galbevo.firstspirit.access.project.Group#setAdmin(boolean)
 *
 */
public interface Group extends Principal {

    /**
     * Redeclares Principal.getName() with the same signature, so a group reports one and the same
     * name whether it is held as a Principal or as a Group.
     */
    @Override
    String getName();

    /**
     * Changes only the group's own name. On an ExternalGroup, the external name is a separate
     * value set through setExternalName.
     */
    void setName(String name);

    /**
     * Returns all users which are member of this group.
     *
     * @return an array containing all group members
     */
    User[] getUsers();

    /**
     * Adds a user to this group. If this user is member the request is ignored.
     *
     * @param user user to add to the group
     * @return if the group was already a member true otherwise false
     * @throws IllegalArgumentException if the given user is not a project user
     */
    boolean addUser(User user) throws IllegalArgumentException;

    /**
     * Adds a set of users to this group. If a user is member the request is ignored.
     *
     * @param user an array of user to add to the group
     * @throws IllegalArgumentException if a given user is not a project user
     */
    void addUsers(User[] user) throws IllegalArgumentException;

    /**
     * Removes a user from this group. If this user is not member the request is ignored.
     *
     * @param user user to remove to the group
     * @return if the group was not a member true otherwise false
     */
    boolean removeUser(User user);

    /**
     * Removes a set of users of the group's user list. If a user is not available in the group's user list
     * he will be ignored.
     *
     * @param user an array of user to remove from the group
     * @see #addUsers(User[])
     */
    void removeUsers(User[] user);

    /**
     * If this group has administrator permissions this method returns true otherwise it returns false.
     *
     * @return true if this group has administrator permissions, false otherwise.
     */
    boolean isAdmin();

    /**
     * Sets this group as administrators group
     *
     * @param admin true if members of this group should have administrator permissions, otherwise false
     */
    void setAdmin(boolean admin);

    /**
     * Returns whether this group represents the build-in "Everyone" group or not.
     */
    boolean isEveryone();

    /**
     * Returns whether this group is external or not.
     */
    boolean isExternal();

    /**
     * Returns whether the given user is member of this group or not.
     * @param user the given user
     * @return true, if the given user is member of this group, false otherwise.
     */
    boolean isMember(User user);

    /**
     * Returned as a long, the same type Project.getId() returns.
     */
    long getProjectID();

    /**
     * A plain string address; the spelling here is Email, while Project uses getEMail and
     * setEMail.
     */
    String getEmail();

    void setEmail(String mailAddress);


}
