package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Marks a gom element as global or local declaration. Local declarations have a {@code null} or {@code .} name.
 */
public interface GomSingleProjectEntry extends GomProjectEntry {

    /**
     * The name of a local project.
     */
    String LOCAL_NAME = ".";

    /**
     * The name of the element. The name declares the containing Gom element to be local project data ({@code ".", ""}) or
     * data to be expected to be found in an installed remote project. Use e.g. the {@link RemoteProjectConfiguration#getSymbolicName()}
     * to match the remote project. This value is indicated to be the value of a {@code name} XML attribute but its value can also
     * be generated via macro script atom.
     *
     * @return the symbolic remote project name or the local project name
     */
    String getName();

    /**
     * Marks this or a restricted element as local project declaration.
     */
    boolean isLocal();

    /**
     * Gets the upload folder, which is used only if this item is refering to a remote
     * project and defines whether the user is allowed to create new
     * media entries in the remote project. Is ignored in other cases.
     * If specified, a new entry, if created, is automatically placed in this folder.
     * This folder must be specified in this itemdescription and it must not be a restricted folder (such as content store, pagestore, ...)
     *
     * @return upload folder
     */
    String getUploadFolder();

    /**
     * Setter for the upload folder, which the getter says only counts for remote project entries.
     */
    void setUploadFolder(String uploadFolder);

}
