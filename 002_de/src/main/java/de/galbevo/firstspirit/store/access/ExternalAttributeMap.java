package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.Pair;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A map of external attributes with string keys.<p>
 * Values are either held strongly ("sticky") or through a {@link SoftReference} ("non-sticky"),
 * so non-sticky values may be reclaimed by the garbage collector. Mappings whose soft reference
 * has been cleared are treated as absent.
 *
 */
public class ExternalAttributeMap
  implements Iterable<ExternalAttributeMap.ExternalAttribute>
{

  /**
   * The backing map. Sticky values are stored directly, non-sticky values wrapped in a {@link SoftReference}.
   */
  protected final ConcurrentMap<String,Object> _map = new ConcurrentHashMap<String,Object>(0,0.75f,1);

  /**
   * Returns the value to which the specified key is mapped, or null if there is no mapping or the softly referenced value was collected.<p>
   * <i>Calling this is equivalent to get({@code <key>,false})</i>
   *
   * @param key the key whose associated value is to be returned
   * @return the value to which the specified key is mapped, or null
   */
  public Object get(final String key)
  {
    return get(key,false);
  }

  /**
   * Associates the specified value with the specified key in the map.<p>
   * <i>Calling this is equivalent to put(<key>,<value>,true)</i>
   *
   * @param key the key
   * @param value the value
   * @return the previous value associated with the key, or null if there was no mapping or the value was garbage collected
   */
  public Object put(final String key, final Object value)
  {
    return put(key,value,true);
  }

  /**
   * Returns the value to which the specified key is mapped, or null if there is no mapping or the softly referenced value was collected.<p>
   * A mapping whose soft reference has been cleared is removed. If {@code resetSticky} is {@code true}, a sticky
   * value is turned into a softly referenced one.
   *
   * @see #get(String)
   * @param key the key whose associated value is to be returned
   * @param resetSticky whether a sticky value should become non-sticky
   * @return the value to which the specified key is mapped, or null
   */
  public Object get (final String key, final boolean resetSticky)
  {
    // A Reference value marks a non-sticky entry; anything else is the value itself.
    Object result = getSafely(key);
    if ( result != null ) {
      if ( result instanceof Reference ) {
        final Reference<?> ref = (Reference<?> )result;
        if ( ( result = ref.get() ) == null ) {
          // Removes only if the same cleared reference is still mapped, so a concurrent put is not
          // lost.
          _map.remove(key,ref);
        }
      } else if ( resetSticky ){
        // Conditional replace keeps a value that another thread changed in the meantime.
        _map.replace(key,result,new SoftReference<Object>(result));
      }
    }
    return result;
  }

  /**
   * Returns the value
   * @param key the key
   * @return the value associated with the key, if the key wasn't {@code null}; else {@code null}
   */
  private Object getSafely(final String key)
  {
    return key == null ? null : _map.get(key);
  }

  /**
   * If the specified key is not already associated with a value, associate it with the given value as sticky.<p>
   * <i>Calling this is equivalent to putIfAbsent(<key>,<value>,true)</i>
   *
   * @see #putIfAbsent(String,Object,boolean)
   * @see #get(String)
   * @param key the key
   * @param value the value to put
   * @return the value already associated with the specified key, or {@code null} if the given value was put
   * @throws NullPointerException if the key or the value is {@code null}
   */
  public Object putIfAbsent (final String key, final Object value)
    throws NullPointerException
  {
    return putIfAbsent(key,value,true);
  }

  /**
   * If the specified key is not already associated with a value (a cleared soft reference counts as absent),
   * associate it with the given value.
   *
   * @see #get(String,boolean)
   * @param key the key
   * @param value the value to put
   * @param sticky whether the value is held strongly instead of through a soft reference
   * @return the value already associated with the specified key, or {@code null} if the given value was put
   * @throws NullPointerException if the key or the value is {@code null}
   */
  public Object putIfAbsent (final String key, final Object value, final boolean sticky)
    throws NullPointerException
  {
    Object ref;
    // Loops because a cleared reference may be replaced concurrently; the retry sees the new
    // mapping.
    while ( true ) {
      final Object existing = _map.putIfAbsent(key, sticky ? value : new SoftReference<Object>(value));
      // Covers both a new mapping (null) and a sticky existing value, which is returned as found.
      if ( !( existing instanceof SoftReference ) ) {
        return existing;
      }
      ref = ( (SoftReference<?> )existing ).get();
      if ( ref != null ) {
        break;
      }
      // the old value was collected: replace the cleared reference
      if ( _map.replace(key, existing, sticky ? value : new SoftReference<Object>(value)) ) {
        return null;
      }
    }
    return ref;
  }

  /**
   * Associates the specified value with the specified key in the map if there isn't already a mapped object and returns the value, then.
   *
   * @param key the key
   * @param value the value
   * @param sticky the sticky flag
   * @return the current value associated with the key
   */
  public Object setIfAbsent(final String key, final Object value, final boolean sticky)
    throws NullPointerException
  {
    // Returns the value now in the map, whether it was just put or already there.
    final Object old = putIfAbsent(key,value,sticky);
    if ( old == null ) {
      return value;
    } else {
      return old;
    }
  }

  /**
   * Associates the specified value with the specified key in the map. If the value is {@code null}, the mapping for this key will be removed.
   *
   * @param key key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   * @param sticky whether the value is held strongly instead of through a soft reference
   * @return the previous value of the key, or {@code null} if there was no mapping or the previous value was collected
   */
  public Object put(final String key, final Object value, final boolean sticky)
    throws NullPointerException
  {
    final Object result;
    if ( value == null ) {
      // A null value removes the key, since ConcurrentHashMap does not hold null values.
      result = _map.remove(key);
    } else {
      if ( sticky ) {
        result = _map.put(key,value);
      } else {
        result = _map.put(key,new SoftReference<Object>(value));
      }
    }
    // A collected previous value is reported as null.
    return result instanceof Reference ? ( (Reference<?> )result ).get() : result;
  }

  /**
   * Returns whether the map contains a mapping for the specified key; a softly referenced value may already be collected.
   *
   * @param key the key
   * @return {@code true}, if there is a mapping for this key; else {@code false}
   */
  public boolean containsKey(final String key)
  {
    // The raw map is checked, so a cleared soft reference still counts as present.
    return key != null && _map.containsKey(key);
  }

  /**
   * Removes the mapping for the specified key, if such a mapping exists.
   *
   * @param key the key to remove
   * @return the previously stored object (the reference itself for non-sticky entries), or {@code null}, if there was no mapping
   */
  public Object remove(final String key) {
    // Unlike get, a non-sticky entry returns the SoftReference itself, not its referent.
    return key == null ? null : _map.remove(key);
  }

  /**
   * Removes all of the mappings from this map.
   */
  public void clear() {
    _map.clear();
  }

  /**
   * Removes all sticky entries from the map
   *
   * @return whether at least one sticky entry was removed
   */
  boolean removeStickyEntries ()
  {
    boolean removedAnything = false;
    // ConcurrentHashMap iteration tolerates removal during the loop; the two-argument remove
    // spares entries changed concurrently.
    for ( final Map.Entry<String,Object> entry : _map.entrySet() ) {
      final Object value = entry.getValue();
      if ( !( value instanceof Reference ) ) {
        removedAnything |= _map.remove(entry.getKey(),value);
      }
    }
    return removedAnything;
  }

  /**
   * Returns an iterator over the current mappings; entries whose soft reference was cleared are skipped.
   *
   * @return an iterator to iterate over existing mappings
   */
  @Override
  public Iterator<ExternalAttribute> iterator() {
    return new EntryIterator();
  }

  /**
   * Returns the keys of the currently mapped values; entries whose soft reference was cleared are skipped.
   *
   * @return an iterable over the map keys
   */
  public Iterable<String> keys()
  {
    return new PrintableIterable<String>() {
      @Override
      public Iterator<String> iterator() {
        return new KeyIterator();
      }
    };
  }

  /**
   * Returns the currently mapped values; entries whose soft reference was cleared are skipped.
   *
   * @return an iterable over mapped values
   */
  public Iterable<Object> values()
  {
    return new PrintableIterable<Object>() {
      @Override
      public Iterator<Object> iterator() {
        return new ValueIterator();
      }
    };
  }

  /**
   * Returns the current mappings; entries whose soft reference was cleared are skipped.
   *
   * @return an iterable over mappings
   */
  public Iterable<ExternalAttribute> entries()
  {
    return new PrintableIterable<ExternalAttribute>() {
      @Override
      public Iterator<ExternalAttribute> iterator() {
        return new EntryIterator();
      }
    };
  }

  /**
   * Checks, whether the value for the given key is sticky (held strongly).
   *
   * @param key the key
   * @return {@code true}, if the value for the given key is sticky (else, {@code false})
   */
  public boolean isSticky (final String key)
  {
    final Object o = getSafely(key);
    // A cleared soft reference still counts as present but not sticky.
    return o != null && !( o instanceof Reference );
  }

  @Override
  public String toString ()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append('{');

    boolean first = true;
    for ( final ExternalAttribute entry : entries() ) {
      if (first){
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append(entry.getKey()).append('=');
      // Guards against endless recursion when the map holds itself.
      if ( entry.getValue() == this ) {
        builder.append("(this map)");
      } else {
        builder.append(entry.getValue());
      }
    }
    builder.append('}');

    return builder.toString();
  }

  /**
   * Returns a copy of the map's mappings.
   *
   * @return a copy of the map's mappings
   */
  public Map<String, Object> toMap()
  {
    return toMap(false);
  }

  /**
   * Returns a copy of the map's mappings.
   *
   * @param stickyOnly only copies sticky entries
   * @return a copy of the map's mappings
   */
  public Map<String, Object> toMap(final boolean stickyOnly)
  {
    final HashMap<String, Object> map = new HashMap<String, Object>();
    for (final Map.Entry<String, Object> entry : _map.entrySet()) {
      final boolean sticky = !(entry.getValue() instanceof Reference);
      // The referent is read once, so a value cannot vanish between the null check and the put.
      final Object value = sticky ? entry.getValue() : ((Reference) entry.getValue()).get();
      if (value != null && (sticky || !stickyOnly))
        map.put(entry.getKey(), value);
    }
    return map;
  }

  /**
   * Class, that defines an external attribute with a name (a string-key) and
   * a value (may be {@code null}).
   */
  public static class ExternalAttribute
    extends Pair<String,Object>
  {
    private final boolean _sticky;

    /**
     * The constructor.
     * @param key the attribute key
     * @param value the attribute value
     * @param sticky the sticky status
     */
    public ExternalAttribute (final String key, final Object value, final boolean sticky)
    {
      super(key, value);
      _sticky = sticky;
    }

    /**
     * Returns the sticky status of the external attribute.<br>
     * If {@code true}, the value is held strongly - else, the value is softly referenced (might be reclaimed by the garbage collector).
     */
    public boolean isSticky() {return _sticky;}
  }

  /**
   * Iterates over the live entries of the map, skipping cleared soft references.
   * @param <N> the return object class
   */
  abstract class ExternalAttributesIterator<N extends Object>
    implements Iterator<N>
  {
    private final Iterator<Map.Entry<String,Object>> _iterator;
    private ExternalAttribute _next;
    private ExternalAttribute _last;

    /**
     * The Constructor
     */
    ExternalAttributesIterator()
    {
      // The next live entry is fetched ahead so hasNext can skip cleared references.
      _iterator = _map.entrySet().iterator();
      _next = iterate();
    }

    private ExternalAttribute iterate()
    {
      Map.Entry<String,Object> next;
      Object value;
      while ( _iterator.hasNext() ){
        next = _iterator.next();
        if ( !( ( value = next.getValue() ) instanceof Reference ) ) {
          return new ExternalAttribute(next.getKey(),value,true);
        } else {
          // The referent is held in the attribute, so it stays reachable until returned.
          final Object referent = ((Reference<?>)value).get();
          if ( referent != null )
            return new ExternalAttribute(next.getKey(),referent,false);
        }
      }
      return null;
    }

    @Override
    public boolean hasNext()
    {
      return _next != null;
    }

    ExternalAttribute nextEntry()
    {
      if ( _next == null ){
        throw new NoSuchElementException();
      }
      final ExternalAttribute entry = _next;
      _next = iterate();
      _last = entry;
      return entry;
    }

    @Override
    public void remove()
    {
      // Removes the mapping of the entry last returned by this iterator.
      if ( _last == null ) {
        throw new IllegalStateException();
      }
      _map.remove(_last.getKey());
      _last = null;
    }
  }

  final class EntryIterator
          extends ExternalAttributesIterator<ExternalAttribute>
  {
    @Override
    public ExternalAttribute next()
    {
      return nextEntry();
    }
  }

  final class KeyIterator
          extends ExternalAttributesIterator<String>
  {
    @Override
    public String next()
    {
      return nextEntry().getKey();
    }
  }

  final class ValueIterator
          extends ExternalAttributesIterator<Object>
  {
    @Override
    public Object next()
    {
      return nextEntry().getValue();
    }
  }

  /**
   * An Iterable whose toString method lists its elements.
   *
   * @param <T> the object type
   */
  protected abstract class PrintableIterable<T extends Object>
        implements Iterable<T>
  {
    @Override
    @findbugs.SuppressWarnings("IA_AMBIGUOUS_INVOCATION_OF_INHERITED_OR_OUTER_METHOD")
    public String toString()
    {
      final StringBuilder builder = new StringBuilder();
      builder.append('(');
      boolean first = true;
      for ( final T t : this ) {
        if (first){
          first = false;
        } else {
          builder.append(", ");
        }
        builder.append(t);
      }
      builder.append(')');
      return builder.toString();
    }
  }
}
