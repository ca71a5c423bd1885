package de.galbevo.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of process-wide services: an object is registered once and found by any type it has.
 */
public final class LookUp {

  /**
   * Copy-on-write lets lookups iterate a snapshot without locking while other threads register or
   * unregister.
   */
  private static final List<Object> _registered = new CopyOnWriteArrayList<>();


  private LookUp() {
  }


  /** Registers the object; later registrations are found first. */
  public static void register(final Object object) {
    if (object == null) {
      throw new IllegalArgumentException("null cannot be registered");
    }
    // Inserting at the front makes get return the newest match. Registering the same object twice
    // keeps two entries.
    _registered.add(0, object);
  }


  /** Removes the object (compared by identity). */
  public static void unregister(final Object object) {
    for (final Object registered : _registered) {
      if (registered == object) {
        // Only the first identical entry goes, so an object registered twice needs two calls.
        // Removing inside the loop works because iteration runs over a snapshot.
        _registered.remove(registered);
        return;
      }
    }
  }


  /** The latest registered object of the given type, or null if there is none. */
  public static <T> T get(final Class<T> type) {
    for (final Object registered : _registered) {
      // Subclasses and implemented interfaces match too, so one object can answer for several
      // types.
      if (type.isInstance(registered)) {
        return type.cast(registered);
      }
    }
    return null;
  }


  /** The latest registered object of the given type; throws IllegalStateException if there is none. */
  public static <T> T getNotNull(final Class<T> type) {
    final T result = get(type);
    if (result == null) {
      throw new IllegalStateException("Nothing registered for " + type.getName());
    }
    return result;
  }
}
