/*
 * Pairs a bus name with the class of its events so a bus can be matched by name while callers keep
 * its event type; both parts must be non-null when constructed.
 */
package de.galbevo.firstspirit.event;

import java.io.Serializable;
import java.util.Objects;

/**
 * A type-safe identifier of a bus, combining a name with the type of its events.
 */
public class BusIdentifier<T extends Serializable> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _identifier;
  private final Class<T> _eventType;

  public BusIdentifier(String identifier, Class<T> eventType) {
    _identifier = Objects.requireNonNull(identifier, "Identifier is null!");
    _eventType = Objects.requireNonNull(eventType, "Event type is null!");
  }

  public String identifier() {
    return _identifier;
  }

  public Class<T> eventType() {
    return _eventType;
  }

  @Override
  public int hashCode() {
    return _identifier.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Only the name counts, as in hashCode, so two identifiers with the same name but different
    // event types are equal.
    return this == obj || obj instanceof BusIdentifier && _identifier.equals(((BusIdentifier) obj).identifier());
  }

  @Override
  public String toString() {
    // For example, name "orders" with event type String prints orders<java.lang.String>.
    return _identifier + '<' + _eventType.getName() + '>';
  }


}
