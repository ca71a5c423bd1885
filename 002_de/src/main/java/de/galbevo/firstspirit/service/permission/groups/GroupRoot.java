package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.io.FileSystem;

import java.io.IOException;

/**
 * Interface for the groups tree.
 */
public interface GroupRoot extends Group {

    /**
     * Returns the home path of the FS-project.
     * @return the home path of the FS-project.
     */
    @HideJavaDoc
    FileSystem<?> getBasePath();

    /**
     * Returns the path of the role xml-file.
     * @return the path of the role xml-file.
     */
    @HideJavaDoc
    String getFilePath();

    /**
     * Returns a timestamp of this group.
     *
     * @return the timestamp
     * @see #load
     */
    @HideJavaDoc
    long getTimestamp();

    /**
     * Sets the timestamp.
     * @param timestamp the timestamp.
     */
    @HideJavaDoc
    void setTimestamp(long timestamp);

    /**
     * Checks if the role has a project-script.
     * @return <code>true</code> if the role has a project-script.
     */
    @HideJavaDoc
    public boolean hasScript();

    /**
     * Returns the path of an optional project script or <code>null</code>.
     * @return the path of an optional project script or <code>null</code>.
     */
    @HideJavaDoc
    public String getScriptPath();

    /**
     * Loads the group stuff.
     * @throws java.io.IOException  if anything went wrong.
     * @see #save
     */
    @HideJavaDoc
    void load() throws IOException;

    /**
     * Saves the group stuff.
     * @throws IOException  if anything went wrong.
     * @see #load
     */
    public void save() throws IOException;

    /**
     * Finds the group for a given Path or null if nothing found.
     *
     * @param path the group to find.
     * @return the group or <code>null</code> if <code>path</code> couldn't be found.
     */
    @HideJavaDoc
    Group getGroupByPath(String path);

    /**
     * Finds the group for a given id.
     *
     * @param id the group id.
     * @return the group with id <code>id</code> or <code>null</code> if <code>id</code> couldn't be found.
     */
    Group getGroupById(String id);

    /**
     * Returns the users.
     * @return the users.
     */
    Users getUsers();

}
