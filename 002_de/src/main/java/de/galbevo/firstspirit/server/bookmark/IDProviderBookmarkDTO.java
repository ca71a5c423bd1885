/*
 * Serializable reference to a stored element, made of a store type and a numeric id, with optional
 * bit flags and an optional entity key. The entity key is kept as a type name plus a list of
 * values, so it survives serialization, and the KeyValue object is rebuilt from these on demand.
 * onImport maps the id through an import context.
 */
package de.galbevo.firstspirit.server.bookmark;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.schema.KeyValue;

import java.util.ArrayList;

public class IDProviderBookmarkDTO extends BookmarkDTO
{
  private static final long serialVersionUID = 1L;

  /**
   * Bit flag for mark, unmark and isMarked. Further flags must use other bits to combine with it.
   */
  public static final int MARK_MASTER = 1;

  private Store.Type _storeType;
  private long _id;
  private int _marks;
  private String _entityTypeName;
  /**
   * Together with _entityTypeName, this is the serialized form of the key. The transient _keyValue
   * is only a cache rebuilt from these two fields.
   */
  private ArrayList<Object> _entityKeyValues;
  private transient KeyValue _keyValue;

  IDProviderBookmarkDTO()
  {
  }

  public IDProviderBookmarkDTO(final Store.Type storeType, final long id) {
    _storeType = storeType;
    _id = id;
  }

  /**
   * Entity bookmarks always point into the content store. The id is the content object's id, and
   * the key selects the entity.
   */
  public IDProviderBookmarkDTO(final long content2Id, final KeyValue keyValue) {
    _storeType = Store.Type.CONTENTSTORE;
    _id = content2Id;
    setKeyValue(keyValue);
  }

  public Store.Type getStoreType()
  {
    return _storeType;
  }

  public void setStoreType(final Store.Type storeType)
  {
    _storeType = storeType;
  }

  public long getId()
  {
    return _id;
  }

  public void setId(long id)
  {
    _id = id;
  }

  public boolean isMarked(int marks)
  {
    // Returns true only if every bit in marks is set. For example, with _marks = 1, isMarked(1) is
    // true and isMarked(3) is false.
    return (_marks & marks) == marks;
  }

  public void mark(int mark)
  {
    _marks |= mark;
  }

  public void unmark(int mark)
  {
    _marks &= ~mark;
  }

  public KeyValue getKeyValue()
  {
    // After deserialization _keyValue is null, so it is rebuilt here from the stored name and
    // values. It stays null if no key was ever set.
    if (_keyValue == null && _entityTypeName != null && _entityKeyValues != null)
    {
      _keyValue = new KeyValue(_entityTypeName, _entityKeyValues.toArray());
    }
    return _keyValue;
  }

  public void setKeyValue(final KeyValue keyValue)
  {
    if (keyValue != null)
    {
      _entityTypeName = keyValue.getEntityTypeName();
      // The values are copied into a new list, so later changes to keyValue's collection do not
      // affect the serialized fields.
      _entityKeyValues = new ArrayList<>(keyValue.getValues());
    }
    else
    {
      _entityTypeName = null;
      _entityKeyValues = null;
    }
    _keyValue = keyValue;
  }

  @Override
  public void onImport(IdContext context)
  {
    long oldId = getId();
    // Replaces the id with the one the import context assigns, for example 17 becomes whatever
    // getNewId(17) returns.
    long newId = context.getNewId(oldId);
    setId(newId);
  }

  @Override
  public boolean equals(final Object obj) {
    // Compares the serialized key fields instead of _keyValue, so a rebuilt key and the original
    // compare equal. hashCode uses the same fields, which keeps the two methods consistent.
    return obj instanceof IDProviderBookmarkDTO &&
      NullSafe.equal(getName(), ((IDProviderBookmarkDTO) obj).getName()) &&
      NullSafe.equal(_storeType, ((IDProviderBookmarkDTO)obj).getStoreType()) &&
      NullSafe.equal(_id, ((IDProviderBookmarkDTO)obj).getId()) &&
      NullSafe.equal(_marks, ((IDProviderBookmarkDTO)obj)._marks) &&
      NullSafe.equal(_entityTypeName, ((IDProviderBookmarkDTO)obj)._entityTypeName) &&
      NullSafe.equal(_entityKeyValues, ((IDProviderBookmarkDTO)obj)._entityKeyValues);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(123).append(getName()).append(_storeType).append(_id).append(_marks).append(_entityTypeName).append(_entityKeyValues).toHashCode();
  }
}
