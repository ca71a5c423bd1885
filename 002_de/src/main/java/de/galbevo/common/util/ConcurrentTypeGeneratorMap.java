package de.galbevo.common.util;

import de.galbevo.common.function.Generator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds generators (factories) for certain types.
 */
public class ConcurrentTypeGeneratorMap {

  /**
   * put ties each generator's type to its key type. This keeps the unchecked cast in get valid
   * while entries only arrive through put and putIfAbsent.
   */
  private final ConcurrentMap<Class<?>,Generator<?>> _map = new ConcurrentHashMap<Class<?>, Generator<?>>();

  /**
   * Registers a generator for a specific type.
   *
   * @param type The type.
   * @param instance The generator.
   */
  public <T> void put(final Class<T> type, final Generator<T> instance) {
    _map.put(type, instance);
  }

  /**
   * Registers a generator for a specific type if none exists.
   *
   * @param type The type.
   * @param instance The generator.
   */
  public <T> void putIfAbsent(final Class<T> type, final Generator<T> instance) {
    // Keeps the generator registered first, and a later one is dropped without notice.
    _map.putIfAbsent(type, instance);
  }

  /**
   * Retrieves a generator for a specific type.
   *
   * @param type Type to search generator for.
   */
  @SuppressWarnings("unchecked")
  public <T> Generator<T> get(final Class<T> type) {
    return (Generator<T>) _map.get(type);
  }

  /**
   * Creates an object of a specific type using generator.
   *
   * @param type Type to create.
   */
  public <T> T generate(final Class<T> type) {
    final Generator<T> generator = get(type);
    // Returns null when no generator is registered. Otherwise the generator is invoked on every
    // call.
    return (generator == null) ? null : generator.invoke();
  }

  /**
   * Returns if a generator is registered for a specified type.
   *
   * @param type Type to search generator for.
   * @return {@code true} if a generator is registered
   */
  public boolean contains(final Class<?> type) {
    return _map.containsKey(type);
  }

}
