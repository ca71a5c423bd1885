package de.galbevo.or.impl.schema;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps primitive classes to their wrapper classes.
 */
final class PrimitiveClassMapper {

  /**
   * Filled once in the static block and only read afterwards.
   */
  private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

  static {
    WRAPPERS.put(boolean.class, Boolean.class);
    WRAPPERS.put(byte.class, Byte.class);
    WRAPPERS.put(char.class, Character.class);
    WRAPPERS.put(short.class, Short.class);
    WRAPPERS.put(int.class, Integer.class);
    WRAPPERS.put(long.class, Long.class);
    WRAPPERS.put(float.class, Float.class);
    WRAPPERS.put(double.class, Double.class);
    // void maps to Void too, so method return types can be mapped.
    WRAPPERS.put(void.class, Void.class);
  }

  private PrimitiveClassMapper() {
  }

  /** The wrapper class of a primitive class; other classes are given back unchanged. */
  static Class<?> getNonPrimitiveClass(final Class<?> clazz) {
    final Class<?> wrapper = WRAPPERS.get(clazz);
    // Wrapper classes and all other classes come back as they are.
    return wrapper != null ? wrapper : clazz;
  }
}
