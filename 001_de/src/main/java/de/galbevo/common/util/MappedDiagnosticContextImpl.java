package de.galbevo.common.util;

import de.galbevo.common.base.MappedDiagnosticContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a {@link MappedDiagnosticContext} with help of a {@link ThreadLocal} and a simple {@link Map}.
 *
 * why should this anyway exist?
 * AFAIK: many Loggingimplementations (if not all) have already MappedDiagnosticContext implemented.
 * But in order to get temporaly data always accesseablek to be written in every logging entry we use a
 * {@link ThreadLocal}. So we can also manage it here
 *
 * you are also able to store different Information for the same thread in nested actions, like
 * <pre>    putMDC("user", "foo");
 *    // log here
 *    try {
 *      putMDC("user", "bar");
 *      //
 *      // perform doSomething here
 *      // log here -> in the logging framework its "bar"
 *      doSomething();
 *    } finally {
 *      removeMDC("user");
 *    }
 *    // log here -> in the logging framework it got "foo" again :-)
 * </pre>
 */
public final class MappedDiagnosticContextImpl implements MappedDiagnosticContext {

  /**
   * One map per thread; values put on one thread are never visible to another.
   */
  private static final ThreadLocal<Map<String, String>> THREAD_LOCAL_MAP = new ThreadLocal<Map<String, String>>();


  @Override
  public void putMDC(String key, String val) {
    Map<String, String> map = THREAD_LOCAL_MAP.get();
    if (map == null) {
      map = new HashMap<String, String>();
      THREAD_LOCAL_MAP.set(map);
    }
    // A second put for the same key overwrites; removeMDC then deletes the key, it does not
    // restore an earlier value.
    map.put(key, val);
  }

  @Override
  public String getMDC(String key) {
    Map<String, String> map = THREAD_LOCAL_MAP.get();
    if (map != null) {
      return map.get(key);
    }
    return null;
  }

  @Override
  public void removeMDC(String key) {
    Map<String, String> map = THREAD_LOCAL_MAP.get();
    if (map != null) {
      map.remove(key);
    }
  }

  public void clearMDC() {
    Map<String, String> map = THREAD_LOCAL_MAP.get();
    if (map != null) {
      // The thread-local is dropped first so the next put creates a fresh map.
      THREAD_LOCAL_MAP.remove();
      map.clear();
    }
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    Map<String, String> map = THREAD_LOCAL_MAP.get();
    if (map == null || map.isEmpty()) {
      return Collections.<Map.Entry<String, String>>emptySet().iterator();
    } else {
      // The view is read-only but not a snapshot; later puts on this thread show through it.
      return Collections.unmodifiableCollection(map.entrySet()).iterator();
    }
  }
}
