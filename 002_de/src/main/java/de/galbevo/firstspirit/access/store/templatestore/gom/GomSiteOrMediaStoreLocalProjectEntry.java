/*
 * Models the local-project entry of a site- or media-store project list as a GOM element under the
 * tag LOCAL, with an upload folder and a folder list of sources that is created on first access.
 * The name is fixed to "." and cannot be set. asConstraint turns the entry into a LOCAL project
 * constraint built from that name, the upload folder and the sources mapped from store to folders.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

/**
 * Access to the local project.
 */
public class GomSiteOrMediaStoreLocalProjectEntry extends AbstractGomElement implements GomSingleProjectEntry {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "LOCAL";
    private String _uploadFolder;
    private GomSiteOrMediaStoreFolderList _sources;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    @GomDoc(description = "The fixed name of the local project.",
            since = "4.2")
    public String getName() {
        // The name is constant and setName ignores its argument, so every local entry reports the
        // same name "." whatever the configuration says.
        return ".";
    }

    public void setName(String name) {
        // Do not overwrite the name
    }


    @Override
    @GomDoc(description = "Defines root folder to be used for uploads.",
            since = "4.2")
    public String getUploadFolder() {
        return _uploadFolder;
    }

    @Override
    public void setUploadFolder(String uploadFolder) {
        this._uploadFolder = uploadFolder;
    }

    @GomDoc(description = "Restrict access to specific folders (including sub-folders and store roots).",
            since = "4.2")
    public GomSiteOrMediaStoreFolderList getSources() {
        // The list is created on first access and tagged SOURCES, so callers always get a non-null
        // list and asConstraint can call asMap on it without a null check.
        if (_sources == null) {
            _sources = new GomSiteOrMediaStoreFolderList();
            _sources.setGomElementTag("SOURCES");
        }
        return _sources;
    }

    @Override
    public ProjectConstraint asConstraint() {
        return ProjectConstraint.with(ProjectConstraint.Type.LOCAL, getName(), getUploadFolder(), getSources().asMap());
    }

    @Override
    public boolean equals(Object obj) {
        // Any two local entries are equal, whatever their upload folder or sources, which matches
        // the constant hash code below.
        return (obj instanceof GomSiteOrMediaStoreLocalProjectEntry);
    }

    @Override
    public int hashCode() {
        return 712165;
    }

    @Override
    public boolean isLocal() {
        return true;
    }
}
