package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.MetadataDescription.MetadataType;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * DTO-class for {@link de.galbevo.firstspirit.access.project.MetadataDescription} instances on the server side.
 */
public class MetadataDescriptionDTO implements Serializable, de.galbevo.common.Cloneable<MetadataDescriptionDTO>, XMLSerializerHook {

  private static final long serialVersionUID = 1;

  /**
   * Associated metadata-type of this description.
   **/
  private MetadataType _type;

  /**
   * All available names of this metadata-description, keyed by {@link
   * de.galbevo.firstspirit.access.Language#getAbbreviation()}.
   **/
  private Map<String, String> _names;

  /* Default-constructor. */
  public MetadataDescriptionDTO() {
    // Only this constructor creates the map. The typed constructor below leaves it null, and the
    // accessors treat null as no names until setDisplayName creates it.
    _names = new HashMap<String, String>();
  }

  /* Useful constructor. */
  public MetadataDescriptionDTO(final MetadataType type) {
    this._type = type;
  }

  /**
   * Returns the associated type of this description.
   *
   * @return TheMetadata-type of this description.
   **/
  public MetadataType getAssociatedType() {
    return this._type;
  }

  /**
   * Sets the associated type of this description.
   *
   * @param type A metadata-type, where this description is associated with.
   **/
  public void setAssociatedType(final MetadataType type) {
    this._type = type;
  }

  /**
   * Returns the display-name for a given language.
   *
   * @param language The language, where this name is associated with, in order to return it, or <code>null</code>.
   * @return The requested display-name, or <code>null</code> if none is registered.
   **/
  public String getDisplayName(final Language language) {
    if (this._names == null) {
      return null;
    }
    if (language != null) {
      return this._names.get(language.getAbbreviation());
    }
    // A null language looks up the name stored under the null key, which HashMap allows.
    return this._names.get((String)null);
  }

  /**
   * Sets a new display-name for a given language. If no language is provided, the name is stored under a
   * <code>null</code> key and can be accessed by {@link #getDisplayName(Language)} with <code>null</code>.
   *
   * @param language The language, where this name is associated with, or <code>null</code>.
   * @param name The new display-name for this metadata-description.
   **/
  public void setDisplayName(final Language language, final String name) {
    if (this._names == null) {
      this._names = new HashMap<String, String>();
    }
    if (language != null) {
      // A null name is stored as a null mapping and does not remove the entry.
      this._names.put(language.getAbbreviation(), name);
    } else {
      this._names.put((String)null, name);
    }
  }

  @Override
  public boolean equals(final Object obj) {
    // Only the type counts, so two descriptions with the same type are equal whatever names they
    // hold.
    return obj instanceof MetadataDescriptionDTO
        && this._type == ((MetadataDescriptionDTO)obj).getAssociatedType();
  }

  @Override
  public int hashCode() {
    // Hashes the type alone, matching equals.
    return 967 ^ this._type.hashCode();
  }

  @Override
  public MetadataDescriptionDTO clone() {
    try {
      final MetadataDescriptionDTO clone = (MetadataDescriptionDTO)super.clone();
      if (_names != null) {
        // Copies the map so the clone's names change independently of the original.
        clone._names = new HashMap<String, String>(_names);
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new UncheckedException(e);
    }
  }

  @Override
  public void beforeSave() {
  }

  @Override
  public void afterLoad() {
    if (_names != null) {
      final HashMap<String, String> names = new HashMap<String, String>(_names.size());
      for (Map.Entry<String, String> entry : _names.entrySet()) {
        final String key = entry.getKey();
        // Keys are interned, while the null key and null values are kept as they are.
        names.put(key != null ? key.intern() : null, entry.getValue());
      }
      _names = names;
    }
  }
}
