/*
 * Describes the local project as a source for mediastore selections. Its name is fixed to ".", and
 * it carries an optional upload folder plus a lazily created list of allowed folders.
 * asConstraint() turns these into a LOCAL project constraint whose only store key is the
 * mediastore type name. Because the name cannot change, any two local entries count as equal and
 * share one hash code.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.Collections;

/**
 * Implementation of class {@link GomMediaStoreLocalProjectEntry}.
 *
 * @since 4.2
 */
@GomDoc(description = "Entry defining the local project restricted to mediastore use.", since = "4.2")
public class GomMediaStoreLocalProjectEntry extends AbstractGomElement implements GomSingleProjectEntry
{
  /**
   * The tag identifier.
   */
  public static final String TAG = "LOCAL";
  private static final long serialVersionUID = 1L;

  private String _uploadFolder;
  private GomMediaStoreFolderList _sources;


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
  @GomDoc(description = "The fixed name of the local project.", since = "4.2")
  @Override
  public String getName() {
    return ".";
  }

  /**
   * Ignores its argument, so a name given in the template cannot replace the fixed "." returned by
   * getName().
   */
  public void setName(final String name) { }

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

  /**
   * @return the folder restrictions, created on first access
   */
  @GomDoc(description = "Restrict access to specific mediastore folders (including sub-folders).", since = "4.2")
  public GomMediaStoreFolderList getSources() {
    // Created on first access with the SOURCES tag set, so callers never get null, and an entry
    // without folder restrictions yields an empty name list.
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
    // Example: upload folder "uploads" and folders a and b give a LOCAL constraint named "." whose
    // map holds the mediastore type name mapped to [a, b].
    return ProjectConstraint.with(
        ProjectConstraint.Type.LOCAL, getName(), getUploadFolder(),
        Collections.singletonMap(Store.Type.MEDIASTORE.getName(), getSources().folders()));
  }

  /**
   * {@inheritDoc}
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(final Object obj) {
    // Every local entry has the same fixed name, so equality depends only on the type; upload
    // folder and sources are not compared.
    return (obj instanceof GomMediaStoreLocalProjectEntry);
  }

  /**
   * {@inheritDoc}
   *
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    // A constant, consistent with equals treating all local entries as one.
    return 712165;
  }

  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomSingleProjectEntry#isLocal()
   */
  @Override
  public boolean isLocal() {
    return true;
  }
}
