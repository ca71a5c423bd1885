/*
 * Describes a remote project as a source for mediastore selections. The project is identified by a
 * symbolic name and has an optional upload folder, an auto-release flag and a lazily created list
 * of allowed folders. verify() requires a name made only of letters, digits, underscore and
 * hyphen. asConstraint() turns the entry into a REMOTE project constraint with the folder names
 * keyed by the mediastore type name. Entries compare by name ignoring case, so two entries
 * differing only in letter case count as the same project.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implementation of class {@link GomMediaStoreRemoteProjectEntry}.
 *
 * @since 4.2
 */
@GomDoc(description = "Entry defining a remote project restricted to mediastore use.", since = "4.2")
public class GomMediaStoreRemoteProjectEntry extends AbstractGomElement implements GomSingleProjectEntry, GomCheckable, GomRemoteProjectProviding
{
  /**
   * All letters, digits, underscore (w/o whitespace) and hyphen.
   */
  static final String REMOTEPROJECTNAME_PATTERN = "[a-zA-Z0-9_-]+";
  /**
   * Compiled once and shared. verify() uses matches(), so the whole name must consist of these
   * characters and at least one is needed: "media-2_x" passes, while "media 2" and "" fail.
   */
  static final Pattern PATTERN = Pattern.compile(REMOTEPROJECTNAME_PATTERN);
  /**
   * The tag identifier.
   */
  public static final String TAG = "REMOTE";
  private static final long serialVersionUID = 1L;

  /**
   * The symbolic project name, read and written through getName and setName.
   */
  private String _text;
  private String _uploadFolder;
  /**
   * Null means the value was not given; autoReleaseAfterUpload() treats that like NO.
   */
  private YesNo _autoReleaseAfterUpload;
  private GomMediaStoreFolderList _sources;


  /**
   * @param remote the symbolic name of the remote project
   *
   * @return a new entry for the given remote project
   */
  public static GomMediaStoreRemoteProjectEntry on(final String remote) {
    // Sets only the name; upload folder, auto release and sources stay unset until assigned or
    // first read.
    final GomMediaStoreRemoteProjectEntry entry = new GomMediaStoreRemoteProjectEntry();
    entry.setName(remote);
    return entry;
  }

  /**
   * {@inheritDoc}
   *
   * @see GomElement#getDefaultTag()
   */
  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  /**
   * {@inheritDoc}
   *
   * @see GomSingleProjectEntry#getName()
   */
  @GomDoc(description = "The symbolic name of the remote project.", since = "4.2")
  @Override
  @Mandatory
  public String getName() {
    return _text;
  }

  public void setName(final String text) {
    this._text = text;
  }

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomRemoteProjectProviding#getRemoteProjectName()
   */
  @Override
  public String getRemoteProjectName() {
    // The remote project name is the symbolic name itself.
    return getName();
  }

  /**
   * {@inheritDoc}
   *
   * @see GomSingleProjectEntry#getUploadFolder()
   */
  @GomDoc(description = "Defines root folder to be used for uploads.", since = "4.2")
  @Override
  public String getUploadFolder() {
    return _uploadFolder;
  }

  /**
   * {@inheritDoc}
   *
   * @see GomSingleProjectEntry#setUploadFolder(String)
   */
  @Override
  public void setUploadFolder(final String uploadFolder) {
    _uploadFolder = uploadFolder;
  }

  @GomDoc(description = "Auto release uploaded media.", since = "4.2")
  public YesNo getAutoReleaseAfterUpload() {
    return _autoReleaseAfterUpload;
  }

  public void setAutoReleaseAfterUpload(final YesNo autoRelease) {
    this._autoReleaseAfterUpload = autoRelease;
  }

  /**
   * @return the folder restrictions, created on first access
   */
  @GomDoc(description = "Restrict access to specific folders (including sub-folders).", since = "4.2")
  public GomMediaStoreFolderList getSources() {
    // Created on first access with the SOURCES tag, so asConstraint() can always read a folder
    // list, which is empty when none were configured.
    if (_sources == null) {
      _sources = new GomMediaStoreFolderList();
      _sources.setGomElementTag(GomMediaStoreFolderList.TAG);
    }
    return _sources;
  }

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomSingleProjectEntry#asConstraint()
   */
  @Override
  public ProjectConstraint asConstraint() {
    // Unlike the local entry, this constraint also carries the auto-release flag. For example,
    // name "remote1" with no upload folder, no auto release and no sources gives a REMOTE
    // constraint with a null upload folder, false and an empty folder list.
    return ProjectConstraint.with(
        ProjectConstraint.Type.REMOTE, getName(), getUploadFolder(), autoReleaseAfterUpload(),
        Collections.singletonMap(Store.Type.MEDIASTORE.getName(), getSources().folders()));
  }

  /**
   * {@inheritDoc}
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(final Object obj) {
    // Identity shortcut. Otherwise only the names are compared, case-insensitively: "Media" and
    // "media" are equal, and upload folder, auto release and sources are ignored.
    if (obj == this) {
      return true;
    }
    if (obj instanceof GomMediaStoreRemoteProjectEntry) {
      return getName().equalsIgnoreCase(((GomMediaStoreRemoteProjectEntry) obj).getName());
    }
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Hash uses the lower-cased name, matching equals which ignores case.
    final String name = getName();
    return new HashCodeBuilder(187).append(name == null ? null : name.toLowerCase(Locale.ROOT)).toHashCode();
  }

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomSingleProjectEntry#isLocal()
   */
  @Override
  public boolean isLocal() {
    return false;
  }

  /**
   * @return whether uploaded media are released automatically
   */
  public boolean autoReleaseAfterUpload() {
    // Only an explicit YES enables auto release; NO and null both give false.
    return getAutoReleaseAfterUpload() == YesNo.YES;
  }

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable#verify()
   */
  @Override
  public void verify() throws IllegalStateException {
    // The null check has to come first because the pattern matcher cannot take a null name.
    if (getName() == null) {
      throw new IllegalStateException("Must give the symbolic name!");
    }
    // Rejects names containing spaces or other characters outside the pattern, such as "my
    // project".
    if (!PATTERN.matcher(getName()).matches()) {
      throw new IllegalStateException("Invalid symbolic project name: '" + getName() + "'!");
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable#validate(de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable.Context)
   */
  @Override
  public void validate(final Context context) throws GomValidationError {
  }
}
