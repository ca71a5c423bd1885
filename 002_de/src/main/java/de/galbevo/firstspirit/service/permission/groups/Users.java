/*
 * Declares a collection of users that can be looked up by login, added to, removed from and
 * cleared, plus the file-backed operations: loading, saving, reloading on change, and reading the
 * file path and timestamp.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.HideJavaDoc;

import java.io.IOException;
import java.util.Iterator;

/**
 * Defines a set of {@code User}s.
 */
public interface Users {

    User[] getUsers();

    Iterator<User> iterator();

    User getUserByLogin(String login);

    User addUser(String login, String password);

    @HideJavaDoc
    void addUser(User user);

    void removeUser(User user);

    void clear();

    @HideJavaDoc
    String getFilePath();

    @HideJavaDoc
    long getTimestamp();

    @HideJavaDoc
    void setTimestamp(long timestamp);

    @HideJavaDoc
    void checkReload() throws IOException;

    @HideJavaDoc
    void load() throws IOException;

    void save() throws IOException;

}
