package de.galbevo.firstspirit.module;

import de.galbevo.common.util.Cache;

import java.util.List;

/**
 * Factory implementation to create new instances of {@linkplain TypeCollector}.
 *
 */
public class TypeCollectorFactoryImpl
    implements TypeCollectorFactory
{
  @Override
  public TypeCollector create(final ClassLoader loader, final Cache<String, List<String>> cache)
  {
    // Each call yields a fresh collector; only the cache passed in is shared.
    return new TypeCollectorImpl(loader, cache);
  }
}
