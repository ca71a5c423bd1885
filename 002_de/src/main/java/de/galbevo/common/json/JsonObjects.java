/*
 * Converts between plain Java values and the JSON model in both directions. toJson walks maps,
 * collections and object arrays recursively and builds JsonObject and JsonArray values from them.
 * It keeps strings, numbers and booleans as they are, maps enums to their names and null to
 * JsonObject.NULL. fromJson reverses this, producing ArrayList and HashMap values and turning
 * JsonObject.NULL back into null. Enum names come back as plain strings, not enum constants.
 */
package de.galbevo.common.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonObjects {

  public static Object toJson(Object object) throws JsonException {
    if (object == null) {
      return JsonObject.NULL;
    }

    if (object instanceof Map) {
      JsonObject json = new JsonObject();
      Map<?, ?> map = (Map<?, ?>) object;
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        // Each key becomes its toString text, and each value is converted recursively before it is
        // added.
        json.accumulate(entry.getKey().toString(), toJson(entry.getValue()));
      }
      return json;
    }
    else if (object instanceof Collection) {
      JsonArray json = new JsonArray();
      Collection<?> collection = (Collection<?>) object;
      for (Object element : collection) {
        json.put(toJson(element));
      }
      return json;
    }
    else if (object.getClass().isArray()) {
      JsonArray json = new JsonArray();
      // Only arrays of objects are handled; for primitive arrays such as int[] this cast throws
      // ClassCastException.
      Object[] array = (Object[]) object;
      for (Object element : array) {
        json.put(toJson(element));
      }
      return json;
    }

    else if (object instanceof String || object instanceof Number || object instanceof Boolean) {
      return object;
    }

    else if (object instanceof Enum<?>) {
      return ((Enum<?>) object).name();
    }

    else {
      // Any other type, such as a date or a custom bean, is rejected with its class named in the
      // message.
      throw new JsonException("Cannot convert type '" + object.getClass() + "' to JSON!");
    }
  }

  public static Object fromJson(Object object) throws JsonException {

    // Checked first so that the JSON null marker is never handled as another type.
    if (JsonObject.NULL.equals(object)) {
      return null;
    }

    if (object instanceof String || object instanceof Number || object instanceof Boolean) {
      return object;
    }

    else if (object instanceof JsonArray) {
      JsonArray json = (JsonArray) object;
      // Sized to the array length. Elements are converted in index order, so the list keeps the
      // JSON array's order.
      List<Object> objects = new ArrayList<Object>(json.length());
      for (int i = 0; i < json.length(); ++i) {
        Object entry = json.get(i);
        objects.add(fromJson(entry));
      }
      return objects;
    }

    else if (object instanceof JsonObject) {
      // HashMap does not keep the key order of the JSON object.
      Map<String, Object> map = new HashMap<String, Object>();
      JsonObject json = (JsonObject) object;
      Iterator<String> iterator = json.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        Object value = json.get(key);
        map.put(key, fromJson(value));
      }
      return map;
    }

    else {
      throw new JsonException("Cannot read type '" + object.getClass() + "' from JSON!");
    }
  }

}
