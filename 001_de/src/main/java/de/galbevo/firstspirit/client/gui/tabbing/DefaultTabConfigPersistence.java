/*
 * Holds a tab's selected flag and a property map, stored under the JSON keys "sel" and "props",
 * and writes no data string of its own. setProperties keeps only String keys whose values are
 * String, Boolean or Number, so the map stays storable as plain JSON values.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for persisting a tab configuration to a JSON file.
 *
 * <strong>For internal use only.</strong>
 *
 * @exclude
 */
public class DefaultTabConfigPersistence implements TabConfigPersistence {
  @SerializedName("sel")
  private boolean _selected;

  @SerializedName("props")
  private Map<Object, Object> _properties;

  @Override
  public final void setSelected(final boolean isSelected) {
    _selected = isSelected;
  }

  @Override
  public boolean isSelected() {
    return _selected;
  }

  @Override
  public String getType() {
    return "tabconfig";
  }

  @Override
  public void write(final StringBuilder out) {
    // nothing to write
  }

  @Override
  public Map<Object, Object> getProperties() {
    // Created on demand, so getProperties never returns null, even when nothing was set or the
    // JSON lacked "props".
    if (_properties == null) {
      _properties = new HashMap<Object, Object>();
    }
    return _properties;
  }

  @Override
  public void setProperties(final Map<Object, Object> properties) {
    // nur in der Tat serialisierbare properties übernehmen
    _properties = new HashMap<Object, Object>();
    // A null map leaves the properties empty. Each entry that fails the type check is dropped
    // silently, e.g. a String key with a Color value, or an Integer key.
    if (properties != null) {
      for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
        final Object key = entry.getKey();
        final Object value = entry.getValue();
        if (key instanceof String && (value instanceof String || value instanceof Boolean || value instanceof Number)) {
          _properties.put(key, value);
        }
      }
    }
  }
}
