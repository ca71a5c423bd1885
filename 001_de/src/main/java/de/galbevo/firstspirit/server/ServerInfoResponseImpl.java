package de.galbevo.firstspirit.server;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ServerInfoResponse;

import java.util.HashMap;

/**
 * Values of MBean attributes, each stored under the MBean name and the attribute name; a value that could
 * not be read is stored as failure and reported by {@link #getValue(String, String)}.
 */
public class ServerInfoResponseImpl implements ServerInfoResponse {

  private static final long serialVersionUID = 1L;

  /**
   * Keys are (MBean name, attribute) pairs, and each key is in at most one of the two maps.
   */
  private final HashMap<Pair<String, String>, Object> _values = new HashMap<>();
  private final HashMap<Pair<String, String>, Throwable> _failures = new HashMap<>();

  public boolean contains(final String name, final String attribute) {
    final Pair<String, String> key = Pair.create(name, attribute);
    return _values.containsKey(key) || _failures.containsKey(key);
  }

  /**
   * @throws IllegalArgumentException if the value is unknown or could not be read (with the reason as cause)
   */
  @Override
  public Object getValue(final String name, final String attribute) throws IllegalArgumentException {
    final Pair<String, String> key = Pair.create(name, attribute);
    final Throwable failure = _failures.get(key);
    if (failure != null) {
      throw new IllegalArgumentException("cannot read " + name + '/' + attribute + " - " + failure, failure);
    }
    // Uses containsKey, not a null check, so a value stored as null is returned instead of
    // reported as unknown.
    if (!_values.containsKey(key)) {
      throw new IllegalArgumentException("unknown value " + name + '/' + attribute);
    }
    return _values.get(key);
  }

  public void setValue(final String name, final String attribute, final Object value) {
    final Pair<String, String> key = Pair.create(name, attribute);
    // Removing any failure first keeps the two maps disjoint, so a later successful read replaces
    // an earlier failure.
    _failures.remove(key);
    _values.put(key, value);
  }

  public void setFailure(final String name, final String attribute, final Throwable failure) {
    final Pair<String, String> key = Pair.create(name, attribute);
    _values.remove(key);
    _failures.put(key, failure);
  }

  public void clear() {
    _values.clear();
    _failures.clear();
  }
}
