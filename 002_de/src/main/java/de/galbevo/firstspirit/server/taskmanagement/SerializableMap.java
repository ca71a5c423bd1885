package de.galbevo.firstspirit.server.taskmanagement;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Serializable view of a map: reads and writes go through to the backing map.
 */
class SerializableMap extends AbstractMap<Object, Object> implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * This map is not copied, so changes made through this view reach the caller's map and the
   * reverse. Serializing writes the backing map, so that map must be serializable too.
   */
  private final Map<Object, Object> _map;

  SerializableMap(final Map<Object, Object> map) {
    _map = map;
  }

  /**
   * AbstractMap builds keySet, values, equals and hashCode on this entry set.
   */
  @Override
  public Set<Entry<Object, Object>> entrySet() {
    return _map.entrySet();
  }

  @Override
  public Object get(final Object key) {
    return _map.get(key);
  }

  @Override
  public Object put(final Object key, final Object value) {
    return _map.put(key, value);
  }

  @Override
  public Object remove(final Object key) {
    return _map.remove(key);
  }

  @Override
  public boolean containsKey(final Object key) {
    return _map.containsKey(key);
  }

  @Override
  public int size() {
    return _map.size();
  }
}
