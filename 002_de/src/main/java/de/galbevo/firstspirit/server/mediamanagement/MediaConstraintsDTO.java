package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Upload limits. Both size limits default to -1 here.
 */
public class MediaConstraintsDTO implements Serializable, de.galbevo.common.Cloneable<MediaConstraintsDTO>, XMLSerializerHook {
  private static final long serialVersionUID = 0;

  /**
   * See {@link #getMaxFileSize()}.
   */
  private long _maxFileSize = -1;

  /**
   * See {@link #getMaxImageSize()}
   */
  private long _maxImageSize = -1;

  /**
   * see {@link #getAllowedFileNameExtensions()}
   */
  private Set<String> _allowedFileNameExtensions = new IgnoreCaseStringSet();

  /**
   * Gets the maximum size of allowed files. Files bigger than this size
   * will be rejected.
   *
   * @return the maximum size of files
   */
  public long getMaxFileSize() {
    return _maxFileSize;
  }

  /**
   * Sets the maximum size of uploaded files.
   *
   * @param maxFilesize the maximum size of uploaded files
   */
  public void setMaxFileSize(final long maxFilesize) {
    _maxFileSize = maxFilesize;
  }

  /**
   * Gets the maximum size of images. Images bigger be scaled down.
   *
   * @return the maximum size of images
   */
  public long getMaxImageSize() {
    return _maxImageSize;
  }

  /**
   * Sets the maximum size of uploaded images. Images greater than this value will be
   * scaled down.
   *
   * @param maxImagesize the maximum image dimension
   */
  public void setMaxImageSize(final long maxImagesize) {
    _maxImageSize = maxImagesize;
  }

  /**
   * Returns a set of file name extensions (all lowercase) which are allowed on uploads.
   *
   * @return the set of extensions
   */
  public Set<String> getAllowedFileNameExtensions() {
    // the field may be null after deserialization
    if (_allowedFileNameExtensions == null) {
      _allowedFileNameExtensions = new IgnoreCaseStringSet();
    }

    return _allowedFileNameExtensions;
  }

  /**
   * Set the set of file name extensions that are allowed for the upload. All entries
   * will be separately converted to lowercase in order to compare them with file name extensions.
   *
   * @param allowedFileNameExtensions the new set of allowed file name extensions
   */
  public void setAllowedFileNameExtensions(Set<String> allowedFileNameExtensions  ) {
    // Entries are copied into the existing set instead of keeping the caller's set. addAll goes
    // through the overridden add, so every entry is lowercased, and later changes to the argument
    // do not affect this object. A null argument throws NullPointerException.
    final Set<String> entries = new HashSet<String>(allowedFileNameExtensions);
    _allowedFileNameExtensions.clear();
    _allowedFileNameExtensions.addAll(entries);
  }

  @Override
  public MediaConstraintsDTO clone() {
    try {
      final MediaConstraintsDTO dto = (MediaConstraintsDTO)super.clone();
      // super.clone alone would share the set with the original. The copy gives the clone its own
      // set.
      dto._allowedFileNameExtensions = new IgnoreCaseStringSet(getAllowedFileNameExtensions());

      return dto;
    }
    catch (CloneNotSupportedException e) {
      throw new UncheckedException(e);
    }
  }

  @Override
  public void beforeSave() { }

  @Override
  public void afterLoad() {
    // migrate a previously opaque object to a
    // IgnoreCaseStringSet instance
    if (_allowedFileNameExtensions instanceof IgnoreCaseStringSet) return;

    final Set<String> allowedFileNameExtensions = _allowedFileNameExtensions;
    // A loaded set of another type is copied into an IgnoreCaseStringSet. Its entries pass through
    // add, so they are lowercased and lookups ignore case.
    _allowedFileNameExtensions = new IgnoreCaseStringSet(allowedFileNameExtensions);
  }

  /**
   * Decorates a {@link java.util.HashSet} and converts (and stores) all contained {@link String} objects
   * to lowercase.
   */
  public static final class IgnoreCaseStringSet extends HashSet<String> {
    private static final long serialVersionUID = 0;

    public IgnoreCaseStringSet() { }

    public IgnoreCaseStringSet(final Set<String> allowedFileNameExtensions) {
      // super.addAll still dispatches to the overridden add below, so the copied entries are
      // lowercased.
      super.addAll(allowedFileNameExtensions);
    }

    @Override
    public boolean contains(final Object o) {
      // Locale.ENGLISH keeps the lowercasing independent of the default locale. Non-String
      // arguments give false instead of a ClassCastException.
      return o instanceof String && super.contains(((String)o).toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean add(final String s) {
      // A null element throws NullPointerException.
      return super.add(s.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean remove(final Object o) {
      return o instanceof String && super.remove(((String)o).toLowerCase(Locale.ENGLISH));
    }
  }
}
