/*
 * Implements the entity and map interfaces over a local name-to-value map until a backing entity
 * exists, then forwards most calls to it. getReal or copyFrom creates the backing entity through
 * the session. getReal copies writable, non-key local values over, backs nested MockEntity values
 * first and fills list attributes through the new entity's lists. Map-style methods are built on
 * getValue and setValue, so their keys are the entity type's attribute names rather than the names
 * actually set.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.firstspirit.common.SetAware;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Entity stand-in that holds its values locally until {@link #getReal()} creates the real entity.
 */
public class MockEntity implements Entity {
  private final EntityType _entityType;
  private final Session _session;
  /**
   * Null until getReal or copyFrom creates it; once set, most reads and writes are delegated to
   * it.
   */
  private Entity _real;
  /**
   * Created lazily by getValues and stays null if nothing was ever set or requested, which lets
   * getReal and copy skip copying.
   */
  private Map<String, Object> _values;
  /**
   * Set only by delete, and it only affects getState while no backing entity exists.
   */
  private boolean _deleted;
  /**
   * Key held while unbacked; setKeyValue rejects changes once backed.
   */
  private KeyValue _keyValue;

  public MockEntity(Session session, EntityType type) {
    _session = session;
    _entityType = type;
  }

  Map<String, Object> getValues() {
    if (_values == null) {
      _values = new HashMap<String, Object>();
    }
    return _values;
  }

  @Override
  public Object getValue(String name) {
    // An unknown name resolves to a null attribute, which the typed overload turns into a null
    // result.
    return getValue(getEntityType().getAttribute(name));
  }

  @Override
  public <T> T getValue(Attribute<T> attribute) {
    if (attribute == null) {
      return null;
    }

    if (_real != null) {
      return _real.getValue(attribute);
    }

    final Class<T> attributeType = attribute.getType();
    // List attributes go through getList, so callers get the one list object that is stored in the
    // map on first access.
    if (List.class.isAssignableFrom(attributeType)) {
      return (T)getList(attribute.getName());
    }

    // cast throws ClassCastException if the stored value does not match the attribute type.
    return attributeType.cast(getValues().get(attribute.getName()));
  }

  @Override
  public Collection<String> getAttributeNames() {
    return getEntityType().getAttributeNames();
  }

  @Override
  public void setValue(final String name, final Object value) throws ORException {
    final Attribute attribute = getEntityType().getAttribute(name);
    if (attribute == null) {
      throw new IllegalArgumentException("invalid attribute '" + name + '\'');
    }
    // Only the name-based overload checks for unknown and read-only attributes; the typed overload
    // stores without these checks.
    if (attribute.isReadOnly()) {
      throw new IllegalArgumentException("attribute '" + name + "' is read only");
    }
    setValue(attribute, value);
  }

  @Override
  public <T> void setValue(final Attribute<T> attribute, final T value) throws ORException {
    if (_real != null) {
      _real.setValue(attribute, value);
    }
    // The value is also kept locally after backing, so the local map stays current alongside the
    // backing entity.
    getValues().put(attribute.getName(), attribute.getType().cast(value));
  }

  @Override
  public boolean isValid() {
    return (_real != null) && _real.isValid();
  }

  @Override
  public void refresh() throws ORException {
    if (_real != null) {
      _real.refresh();
    }
  }

  @Override
  public boolean isReleased() {
    return (_real != null) && _real.isReleased();
  }

  @Override
  public Identifier getIdentifier() {
    if (_real != null) return _real.getIdentifier();
    return null;
  }

  @Override
  public PersistentState getState() {
    if (_real != null) return _real.getState();
    // Before backing, the state is NOT_EXISTS after delete and NEW otherwise.
    return _deleted ? PersistentState.NOT_EXISTS : PersistentState.NEW;
  }

  @Override
  public KeyValue getKeyValue() {
    if (_real != null) return _real.getKeyValue();
    return _keyValue;
  }

  public void setKeyValue(final KeyValue value) {
    if (_real != null) {
      throw new IllegalStateException();
    }
    _keyValue = value;
  }

  @Override
  public UUID getGid() {
    if (_real != null) {
      return _real.getGid();
    }
    return null;
  }

  @Override
  public EntityType getEntityType() {
    return _entityType;
  }

  @Override
  public void rollback() {
    if (_real != null) {
      _real.rollback();
    }
  }

  @Override
  public void rollbackWithRelations() {
    if (_real != null) {
      _real.rollbackWithRelations();
    }
  }

  @Override
  public Session getSession() {
    return _session;
  }

  @Override
  public void copyFrom(final Entity entity) {
    if (_real == null) {
      // Unlike getReal, this creates the backing entity without transferring the locally held
      // values; only the given entity's data is copied.
      _real = getSession().createEntity(getEntityType().getName());
    }
    _real.copyFrom(entity);
  }

  public Entity getReal() {
    if (_real == null) {
      _real = getSession().createEntity(getEntityType().getName());
      if (_values != null) {
        for (Map.Entry<String, Object> entry : _values.entrySet()) {
          final Attribute<?> attribute = _real.getEntityType().getAttribute(entry.getKey());
          // Skips names the new entity's type does not know, along with read-only and key
          // attributes.
          if ((attribute == null) || attribute.isReadOnly() || attribute.isKey()) {
            continue;
          }

          Object value = entry.getValue();
          if (value instanceof MockEntity) {
            // Nested entities are backed first, so the real entity references real entities.
            value = ((MockEntity)value).getReal();
          }

          // list attributes: add the contents to the real entity's list
          final Class<?> attributeType = attribute.getType();
          if (List.class.isAssignableFrom(attributeType)) {
            // The backing entity's own list is filled rather than replaced; the local value is the
            // list getList stored.
            final List<Entity> entityList = _real.getList(attribute.getName());
            if (value != null) {
              entityList.addAll((Collection<Entity>)value);
            }
            continue;
          }

          _real.put(entry.getKey(), value);
        }
      }
    }
    return _real;
  }

  @Override
  public int size() {
    if (_real != null) return _real.size();
    // Before backing, the size counts the type's attribute names rather than set values, so
    // isEmpty is true only for a type without attributes.
    return getAttributeNames().size();
  }

  @Override
  public boolean containsKey(final Object key) {
    if (_real != null) return _real.containsKey(key);
    return getAttributeNames().contains(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    if (_real != null) return _real.containsValue(value);

    for (final String attributeName : getAttributeNames()) {
      final Object temp = getValue(attributeName);
      // A null matches a null, and otherwise equals is called on the stored value. Unset non-list
      // attributes read as null, so containsValue(null) is true whenever one is unset.
      if ((value == null) && (temp == null) || (temp != null) && temp.equals(value)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public Object get(final Object key) {
    if (key instanceof String) {
      return getValue((String)key);
    }
    return false;
  }

  @Override
  public Object put(final String key, final Object value) {
    // The old value is read first; setValue then throws IllegalArgumentException for unknown or
    // read-only names.
    final Object oldValue = getValue(key);
    setValue(key, value);
    return oldValue;
  }

  @Override
  public void clear() {
    // not implemented
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> keySet() {
    if (_real != null) return _real.keySet();
    // Before backing, the key set is a read-only snapshot of the type's attribute names.
    return Collections.unmodifiableSet(new HashSet<String>(getAttributeNames()));
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    final Collection<String> names = getAttributeNames();
    // A read-only snapshot: later setValue calls are not reflected in the returned entries.
    final Map<String, Object> entries = new HashMap<String, Object>(names.size() * 2);
    for (final String name : names) {
      entries.put(name, getValue(name));
    }
    return Collections.unmodifiableMap(entries).entrySet();
  }

  @Override
  public Object remove(final Object key) {
    // A non-String key fails the cast with ClassCastException; only non-null values are cleared
    // through setValue.
    final Object value = getValue((String)key);
    if (value != null) {
      setValue((String)key, null);
    }
    return value;
  }

  @Override
  public Collection<Object> values() {
    final Collection<String> names = getAttributeNames();
    final List<Object> values = new ArrayList<Object>(names.size());
    for (final String attributeName : names) {
      values.add(getValue(attributeName));
    }
    return Collections.unmodifiableCollection(values);
  }

  @Override
  public void putAll(final Map<? extends String, ? extends Object> map) {
    for (final Map.Entry<? extends String, ? extends Object> entry : map.entrySet()) {
      final String attributeName = entry.getKey();
      setValue(attributeName, entry.getValue());
    }
  }

  @Override
  public Entity copy() throws ORException {
    final MockEntity copy = new MockEntity(getSession(), getEntityType());
    // Only the local map is copied, shallowly, so the copy starts unbacked and shares value
    // objects, including lists, with this entity. The key value and the deleted flag are not
    // copied.
    if (_values != null) copy._values = new HashMap<String, Object>(_values);
    return copy;
  }

  @Override
  public List<Entity> getList(final String name) throws ORException {
    if (_real != null) {
      return _real.getList(name);
    }

    final Attribute<?> attribute = getEntityType().getAttribute(name);
    if ((attribute == null) || !List.class.isAssignableFrom(attribute.getType())) {
      throw new IllegalArgumentException(name + " is no list attribute");
    }

    final Map<String, Object> values = getValues();
    @SuppressWarnings("unchecked") List<Entity> value = (List<Entity>)values.get(name);
    if (value == null) {
      // Stored on first request, so later calls and getReal see the same list.
      value = new SetAwareEntityList();
      values.put(name, value);
    }

    return value;
  }

  /**
   * Rolls back the real entity with its relations and marks this entity as deleted.
   */
  public void delete() {
    // The rollback happens only if the entity is backed; the flag is set either way.
    rollbackWithRelations();
    _deleted = true;
  }

  /**
   * Allocates storage only on the first set or add, so isSet tells a never-written list apart from
   * one that was emptied again.
   */
  private static class SetAwareEntityList extends AbstractList<Entity> implements SetAware {
    private ArrayList<Entity> _list;

    @Override
    public Entity get(final int index) {
      // With size 0 every index fails the range check, so the null return below is never reached.
      rangeCheck(index);
      if (_list == null) return null;
      return _list.get(index);
    }

    @Override
    public Entity set(final int index, final Entity element) {
      // On a never-written list, storage is allocated before ArrayList throws for the index, so
      // isSet becomes true even though nothing was stored.
      return getList().set(index, element);
    }

    @Override
    public void add(final int index, final Entity element) {
      getList().add(index, element);
    }

    private ArrayList<Entity> getList() {
      if (_list == null) _list = new ArrayList<Entity>();
      return _list;
    }

    @Override
    public Entity remove(final int index) {
      rangeCheck(index);
      if (_list == null) return null;
      return _list.remove(index);
    }

    @Override
    public int size() {
      return _list == null ? 0 : _list.size();
    }

    @Override
    public boolean isSet() {
      return _list != null;
    }

    private void rangeCheck(final int index) {
      // Valid indices run from 0 to size minus one.
      if ((index < 0) || (index >= size())) {
        throw new IndexOutOfBoundsException("Index: " + index +
            ", Size: " + size());
      }
    }
  }
}
