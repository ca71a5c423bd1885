package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;

/**
 * Describes a sure difference found during a revision comparison.
 */
public class Contrast {
  /**
   * This enum contains the identifiers for all types of contrasts.
   */
  public enum Type {
    /** A type difference. */
    TYPE(Class.class),

    /** A data content difference. */
    DATA,

    /** A meta data difference. */
    META_DATA,

    /** A structure difference. */
    STRUCTURE(StructureChange.class),

    /** A permission difference. */
    PERMISSION;

    /**
     * Type of the 'info' value, or null if no info value.
     */
    private final Class<?> _infoType;

    /**
     * Simple constructor for type without any attributes.
     */
    Type() {
      _infoType = null;
    }

    /**
     * The constructor for type with an attribute.
     *
     * @param infoType the type of the info
     */
    Type(Class<?> infoType) {
      _infoType = infoType;
    }

    /**
     * Returns the type of the info.
     *
     * @return the type of the info or null if the Type has no respective info.
     */
    public Class<?> getInfoType() {
      return _infoType;
    }

    /**
     * Checks if the info object has the correct type.
     *
     * @param info the info to check
     */
    public void checkValid(Object info) {
      // Types created without an info class accept only null; types with an info class require a
      // non-null instance of it, since isInstance(null) is false.
      if ((_infoType == null && info != null) || (_infoType != null && !_infoType.isInstance(info))) {
        // illegal attribute!
        throw new IllegalArgumentException("Wrong info type! Expected: '" + _infoType + "' but was: '" + (info == null ? null : info.getClass()) + "'");
      }
    }
  }

  private final Type _type;
  private final Object _info;

  /**
   * Flag to indicate if the compared element is not readable.
   */
  private boolean _noAccess;

  /**
   * Creates a new contrast of the given type.
   *
   * @param type the type of the contrast
   */
  public Contrast(Type type) {
    this(type, null);
  }

  /**
   * Creates a new contrast with information.
   *
   * @param type the type of the contrast
   * @param info the information of the contrast
   */
  public Contrast(Type type, Object info) {
    type.checkValid(info);
    _type = type;
    _info = info;
  }

  /**
   * Returns a contrast of this type, marking this contrast as contrast, because no one of the compared revision can be
   * unsecure accessed.
   *
   * @param type the type of the contrast
   * @return the no access contrast
   */
  public static Contrast noAccess(Type type) {
    final Contrast contrast = new Contrast(type);
    // Set after construction, so the flag is not part of equals or hashCode.
    contrast._noAccess = true;
    return contrast;
  }

  /**
   * Returns wether this contrast is noAccess.
   *
   * @return true if noAccess
   */
  public boolean hadNoAccess() {
    return _noAccess;
  }

  /**
   * Returns the type of the contrast.
   *
   * @return the type of the contrast
   */
  public Type getType() {
    return _type;
  }

  /**
   * If applicable this method returns the information of the contrast, otherwise <code>null</code>.
   *
   * @return the information of the contrast or <code>null</code>.
   */
  public Object getInfo() {
    return _info;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof Contrast) {
      final Contrast other = (Contrast) obj;
      if (this.getType() != other.getType()) return false;
      return Objects.equal(this.getInfo(), other.getInfo());
    }
    return false;
  }

  /**
   * Cached hash, where 0 means not computed yet. It is built from the type only, which stays
   * consistent with equals because equal contrasts share the same type.
   */
  public int _hashcode = 0;

  @Override
  public int hashCode() {
    // Races are harmless because every thread computes the same value; at worst each thread
    // computes it once.
    if (_hashcode == 0) { // <-- ignoriere auf multithread-HW-Maschinen, schlimmstenfalls wird je Thread der einmalige Hashcode berechnet
      _hashcode = new HashCodeBuilder(3)
        .append(getType())
        .toHashCode();
    }
    return _hashcode;
  }
}
