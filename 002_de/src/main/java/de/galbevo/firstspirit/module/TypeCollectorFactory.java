package de.galbevo.firstspirit.module;

import de.galbevo.common.util.Cache;

import java.util.List;

/**
 * Factory to create new {@link TypeCollector} instances for a given class loader and
 * global type inheritance cache.
 *
 */
public interface TypeCollectorFactory
{
  /**
   * @param loader          class loader used to read type definitions from
   * @param cache           shared cache of type inheritance
   * @return A new {@link TypeCollector} instance.
   */
  TypeCollector create(ClassLoader loader, Cache<String, List<String>> cache);
}
