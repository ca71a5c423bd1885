/*
 * Delegates class and resource lookups to an ordered list of child class loaders, tried after the
 * parent lookup inherited from ClassLoader; the first child to succeed wins. addClassLoader
 * appends children and replaceClassLoader swaps one in place, so list order is kept. A per-thread
 * set of names under resolution makes a child that loops back here for the same class fail fast.
 */
package de.galbevo.common.classloader;

import de.galbevo.common.util.CollectionUtil;

import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DelegationClassLoader extends SecureClassLoader {
  private static final ThreadLocal<Set<String>> LOADING = new ThreadLocal<Set<String>>() {
    @Override
    protected Set<String> initialValue() {
      return new HashSet<String>(3);
    }
  };

  private final List<ClassLoader> _classLoaders = new ArrayList<ClassLoader>();

  @findbugs.SuppressWarnings("DP_CREATE_CLASSLOADER_INSIDE_DO_PRIVILEGED")
  public DelegationClassLoader() {
    super(new NullClassLoader());
  }

  /**
   * Adds a child class loader to delegate to.
   *
   * @param classLoader the class loader to add
   */
  public void addClassLoader(ClassLoader classLoader) {
    _classLoaders.add(classLoader);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // names currently being resolved on this thread, to break delegation cycles
    final Set<String> loadingClasses = LOADING.get();
    // A name already in the set means a child re-entered this loader for it; throwing here fails
    // that child's nested attempt, so the outer loop goes on to the next child.
    if (!loadingClasses.add(name)) {
      throw new ClassNotFoundException(name);
    }

    try {
      for (ClassLoader loader : _classLoaders) {
        try {
          return loader.loadClass(name);
        }
        catch (ClassNotFoundException ignore) {
          // continue
        }
      }

      throw new ClassNotFoundException(name);
    }
    finally {
      loadingClasses.remove(name);

      // Removing the thread-local once the outermost lookup ends leaves no per-thread state
      // between loads.
      if (loadingClasses.isEmpty()) {
        LOADING.remove();
      }
    }
  }

  @Override
  protected URL findResource(String name) {
    for (ClassLoader loader : _classLoaders) {
      final URL result = loader.getResource(name);
      if (result != null) {
        return result;
      }
    }

    return null;
  }

  @Override
  protected Enumeration<URL> findResources(String name) throws IOException {
    // Ordered and deduplicated by each URL's string form, so a URL reachable through several
    // children appears once, in string order rather than child order.
    final TreeSet<URL> result = new TreeSet<URL>(CollectionUtil.TO_STRING_COMPARATOR);
    for (ClassLoader loader : _classLoaders) {
      final Enumeration<URL> urls = loader.getResources(name);
      while (urls.hasMoreElements()) {
        result.add(urls.nextElement());
      }
    }

    return Collections.enumeration(result);
  }

  public void replaceClassLoader(ClassLoader oldVersion, ClassLoader newVersion) {
    // indexOf matches by equals; only the first match is replaced, and an unknown loader leaves
    // the list unchanged.
    final int index = _classLoaders.indexOf(oldVersion);
    if (index != -1) {
      _classLoaders.set(index, newVersion);
    }
  }
}
