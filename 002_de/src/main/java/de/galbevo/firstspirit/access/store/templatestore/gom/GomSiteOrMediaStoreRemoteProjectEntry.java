/*
 * Models a remote-project entry under the tag REMOTE, named by a symbolic project name, with an
 * upload folder, an auto-release flag and a folder list of sources that is created on first
 * access. The name also serves as the remote project name, must match the allowed pattern in
 * verify, and drives equality and hashing without regard to case. asConstraint turns the entry
 * into a REMOTE project constraint carrying the name, the upload folder, the resolved auto-release
 * flag and the store-to-folders map of the sources.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Access to remote project by its (symbolic) name.
 */
public class GomSiteOrMediaStoreRemoteProjectEntry extends AbstractGomElement implements GomSingleProjectEntry, GomCheckable, GomRemoteProjectProviding {

    private static final long serialVersionUID = 1L;

    /**
     * Allows one or more ASCII letters, digits, underscores or hyphens and nothing else; e.g.
     * "media_01" passes, while "my project" fails on the space and the empty string fails the
     * one-or-more rule.
     */
    static final String REMOTEPROJECTNAME_PATTERN = "[a-zA-Z0-9_-]+";
    static final Pattern PATTERN = Pattern.compile(REMOTEPROJECTNAME_PATTERN);

    /**
     * Builds an entry from a symbolic name without checking it; an invalid name is only rejected
     * later, when verify is called.
     */
    public static GomSiteOrMediaStoreRemoteProjectEntry on(String remote) {
        final GomSiteOrMediaStoreRemoteProjectEntry entry = new GomSiteOrMediaStoreRemoteProjectEntry();
        entry.setName(remote);
        return entry;
    }

    public static final String TAG = "REMOTE";
    private String _text;
    private String _uploadFolder;
    private YesNo _autoReleaseAfterUpload;
    private GomSiteOrMediaStoreFolderList _sources;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    @GomDoc(description = "The symbolic name of the remote project.",
            since = "4.2")
    @Mandatory
    public String getName() {
        return _text;
    }

    public void setName(String text) {
        this._text = text;
    }

    @Override
    public String getRemoteProjectName() {
        return getName();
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

    @GomDoc(description = "Auto release uploaded media.", since = "4.2")
    public YesNo getAutoReleaseAfterUpload() {
        return _autoReleaseAfterUpload;
    }

    public void setAutoReleaseAfterUpload(YesNo autoRelease) {
        this._autoReleaseAfterUpload = autoRelease;
    }

    @GomDoc(description = "Restrict access to specific folders (including sub-folders and store roots).",
            since = "4.2")
    public GomSiteOrMediaStoreFolderList getSources() {
        // The list is created on first access and tagged SOURCES, so asConstraint always gets a
        // non-null list to turn into a map.
        if (_sources == null) {
            _sources = new GomSiteOrMediaStoreFolderList();
            _sources.setGomElementTag("SOURCES");
        }
        return _sources;
    }

    @Override
    public ProjectConstraint asConstraint() {
        // Unlike the local entry, this constraint also carries the resolved auto-release flag, not
        // the raw YesNo value.
        return ProjectConstraint.with(ProjectConstraint.Type.REMOTE, getName(), getUploadFolder(), autoReleaseAfterUpload(), getSources().asMap());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof GomSiteOrMediaStoreRemoteProjectEntry) {
            // Names are compared ignoring case, so entries named "Shop" and "shop" are equal and
            // collapse to one in hash-based sets.
            return getName().equalsIgnoreCase(((GomSiteOrMediaStoreRemoteProjectEntry) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
    	// Hashes the name ignoring case, consistent with equals.
    	return new HashCodeBuilder(187).append(getName() == null ? null : getName().toLowerCase(Locale.ROOT)).toHashCode();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void verify() throws IllegalStateException {
        if (getName() == null) {
            throw new IllegalStateException("Must give the symbolic name!");
        }
        // matches() requires the whole name to fit the pattern, not just a part of it; the null
        // check above runs first, so the matcher is never given null.
        if (!PATTERN.matcher(getName()).matches()) {
            throw new IllegalStateException("Invalid symbolic project name: '" + getName() + "'!");
        }
    }

    @Override
    public void validate(Context context) throws GomValidationError {
        // No validation for remote project entries.
    }

    public boolean autoReleaseAfterUpload() {
        // Null counts as no: only an explicit YES enables auto-release, so an unset attribute
        // yields false.
        return getAutoReleaseAfterUpload() == YesNo.YES;
    }
}
