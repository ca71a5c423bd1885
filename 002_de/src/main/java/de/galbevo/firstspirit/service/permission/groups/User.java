/*
 * Declares a user account's data as getter and setter pairs: login, real name, password as a char
 * array, group ids and an active flag.
 */
package de.galbevo.firstspirit.service.permission.groups;

/**
 * Defines members of external roles.
 */
public interface User {

    String getLogin();

    void setLogin(String login);

    String getRealname();

    void setRealname(String realname);

    char[] getPassword();

    void setPassword(char[] password);

    String[] getGroupsIds();

    void setGroupIds(String[] groups);

    void addGroupId(String group);

    void removeGroupId(String group);

    boolean isActive();

    void setActive(boolean active);
}
