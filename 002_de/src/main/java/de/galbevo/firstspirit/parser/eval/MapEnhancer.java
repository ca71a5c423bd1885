/*
 * Gives template expressions access to maps: as the Enhancer for Map it turns attribute access
 * into a key lookup with a locale fallback, while static helpers store values, read one or many
 * keys, list keys, split entries and test membership; invokeMethod never resolves a call.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.impl.FailSafeComperator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class MapEnhancer implements Enhancer {
  @Override
  public Class getEnhancedClass() {
    return Map.class;
  }

  @Override
  public Object resolveAttribute(String name, Class clazz, Object instance, Evaluator evaluator) throws Exception {
    // A null result, from an absent key or a null value after both lookups in get, is reported as
    // NO_SUCH_METHOD rather than null.
    Object result = get(evaluator, (Map) instance, name);
    if (result != null) return result;
    return NO_SUCH_METHOD;
  }

  @Override
  public Object invokeMethod(String name, Class clazz, Object instance, List argList, Evaluator evaluator) throws Exception {
    return NO_SUCH_METHOD;
  }

  /**
   * @param map   map
   * @param key   key
   * @param value value
   * @return map
   */
  public static Map set(final Evaluator evaluator, final Map map, final Object key, final Object value) {
    map.put(key, value);
    return map;
  }


  /**
   * Looks up the key; falls back to the key with the upper-case language suffix of the evaluator locale.
   *
   * @return result
   */
  public static Object get(final Evaluator evaluator, final Map map, final String key) {
    final Object result = map.get(key);
    if (result != null) {
      return result;
    }

    // Fallback key is key, underscore, upper-cased locale language: key "title" with a German
    // locale looks up "title_DE"; Locale.ENGLISH keeps upper-casing free of default-locale case
    // rules.
    return map.get(key + "_" + evaluator.getLocale().getLanguage().toUpperCase(Locale.ENGLISH));
  }


  /**
   * @return Set
   */
  @SuppressWarnings("unchecked")
  public static Set get(final Evaluator evaluator, final Map map, final Set keys) {
    // Collects values, not keys; the TreeSet orders them by FailSafeComperator and keeps one of
    // any values it ranks equal, so results may shrink.
    final Set result = new TreeSet<>(FailSafeComperator.instance);
    if (keys.size() > 0) {
      for (final Object key : keys) {
        result.add(map.get(key));
      }
    }
    return result;
  }

  /**
   * @return List
   */
  @SuppressWarnings("unchecked")
  public static List get(final Evaluator evaluator, final Map map, final Collection keys) {
    // Keeps key order and one slot per key, null where no value exists.
    final List result = new ArrayList(keys.size());
    if (keys.size() > 0) {
      for (final Object key : keys) {
        result.add(map.get(key));
      }
    }
    return result;
  }


  /**
   * @return result
   */
  public static Set keySet(final Evaluator evaluator, final Map map) {
    return map.keySet();
  }


  /**
   * @return result
   */
  public static Object get(final Evaluator evaluator, final Map map, final Object key) {
    return map.get(key);
  }

  public static Object key(Evaluator evaluator, final Map.Entry entry) {
    return entry.getKey();
  }


  public static Object value(Evaluator evaluator, final Map.Entry entry) {
    return entry.getValue();
  }


  @ApiDoc(comment = "",
          since = "4.2.14")
  public static boolean isCase(Evaluator evaluator, Map<?,?> map, Object key) {
    return map.containsKey(key);
  }
}
