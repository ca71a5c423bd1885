/*
 * Merges per-module class loaders into one loader. Classes go through normal delegation first.
 * Only on failure are the modules named for that entry in the available-resources map tried.
 * Resources try those indexed modules first, then every registered loader, then the parent.
 * Loaders are registered and removed by module name, and `close` closes them all.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.module.ResourceVersionInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

class ClientCombinedClassLoader
    extends ExtendedUrlClassLoader
{

  /**
   * Concurrent map, so modules can be added or removed while lookups run.
   */
  private final ConcurrentMap<String, SafeFindUrlClassLoader> _classLoaders = new ConcurrentHashMap<String, SafeFindUrlClassLoader>();
  /**
   * Maps an entry name such as `com/acme/Foo.class` to the modules providing it; it must be set
   * before any lookup.
   */
  private Map<String, SortedSet<ResourceVersionInfo>> _availableResources;

  ClientCombinedClassLoader(final String name, final ClassLoader delegate) {
    super(name, delegate);
  }

  void setAvailableResources(final Map<String, SortedSet<ResourceVersionInfo>> availableResources) {
    _availableResources = availableResources;
  }

  void addClassLoader(final String moduleName, SafeFindUrlClassLoader classLoader) {
    // `putIfAbsent` keeps the first loader atomically and rejects the duplicate.
    if (_classLoaders.putIfAbsent(moduleName, classLoader) != null) {
      throw new IllegalArgumentException("Module '" + moduleName + "' already added");
    }
  }

  void removeClassLoader(final String moduleName) {
    AbstractClassLoaderHandler.closeLoader(_classLoaders.remove(moduleName));
  }

  @Override
  public Class<?> loadClass(String name)
      throws ClassNotFoundException
  {
    try {
      return super.loadClass(name, false);
    } catch (final ClassNotFoundException cnfe) {

      // -----------------------------------------------------------------------
      // check if some loader has the class
      // -----------------------------------------------------------------------
      final String resourceNameOfClass = name.replace(".", "/") + ".class";

      // Modules are tried in the set's order. The first loader that yields the class wins.
      // Unregistered modules are skipped, and a `ClassNotFoundException` moves on to the next
      // module.
      for (String moduleName : findResourceEntry(resourceNameOfClass)) {
        SafeFindUrlClassLoader loader = _classLoaders.get(moduleName);
        if (loader != null) {
          try {
            return loader.safeFindClass(name);
          } catch (ClassNotFoundException e) {
          }
        }
      }
    }

    // Reached only when every indexed module failed or none was listed.
    throw new ClassNotFoundException(name);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException
  {
    // Routes the two-argument form through the one-argument lookup, so both use the module
    // fallback; resolving happens afterwards.
    final Class<?> loadedClass = loadClass(name);

    if (resolve)
      resolveClass(loadedClass);
    return loadedClass;
  }

  @Override
  public URL getResource(String name)
  {
    // -----------------------------------------------------------------------
    // check if some loader has the resource
    // -----------------------------------------------------------------------
    for (String moduleName : findResourceEntry(name)) {
      SafeFindUrlClassLoader loader = _classLoaders.get(moduleName);
      if (loader != null) {
        final URL url = loader.findResource(name);
        if (url != null)
          return url;
      }
    }

    // -----------------------------------------------------------------------
    // loop loaders AND parent
    // -----------------------------------------------------------------------
    for (final SafeFindUrlClassLoader classLoader : _classLoaders.values()) {
      final URL resource = classLoader.findResource(name);
      if (resource != null)
        return resource;
    }
    return super.getResource(name);
  }

  @Override
  public Enumeration<URL> getResources(String name)
      throws IOException
  {
    // Insertion order is preserved, and a URL the indexed module also returns through
    // `findResources` is not repeated.
    final Set<URL> urls = new LinkedHashSet<URL>();

    for (String moduleName : findResourceEntry(name)) {
      final SafeFindUrlClassLoader loader = _classLoaders.get(moduleName);
      if (loader == null) continue;

      final URL url = loader.findResource(name);
      if (url != null) {
        // only take the first match
        urls.add(url);
        // Only the first indexed hit is taken, so it comes first in the result.
        break;
      }
    }

    // delegate to all registered loaders
    for (final SafeFindUrlClassLoader classLoader : _classLoaders.values()) {
      addAll(classLoader.findResources(name), urls);
    }

    // and delegate to parent
    addAll(super.getResources(name), urls);

    return Collections.enumeration(urls);
  }

  @Override
  public void close()
      throws IOException
  {
    // Module loaders are closed before this loader's own resources.
    IoUtil.safeClose(_classLoaders.values());
    super.close();
  }

  @Override
  public String toString()
  {
    return "ClientCombinedClassLoader-" + getId() + "{" + getDebugInfo() + _classLoaders.size() + " classloaders, parent=" + getParent() + "}";
  }

  /**
   * Returns module names in the set's iteration order, or an empty list for an unknown name;
   * `_availableResources` must already be set.
   */
  private List<String> findResourceEntry(String resourceEntryName) {
    final Set<ResourceVersionInfo> resourceVersionInfoSet = _availableResources.get(resourceEntryName);
    if (resourceVersionInfoSet != null) {
      return resourceVersionInfoSet.stream().map(ResourceVersionInfo::getModuleName).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  private static void addAll(final Enumeration<URL> urls, final Collection<URL> list) {
    while (urls.hasMoreElements()) {
      list.add(urls.nextElement());
    }
  }

}
