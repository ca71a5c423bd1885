/*
 * Wraps a UrlRegistry built from the connection's RegistryManager, the project id and the session
 * id. The stored-URL and alternative-URL methods return lazy iterables that look up paths only as
 * entries are iterated. Two bounded caches sit in front of the registry, one for SEO paths and one
 * for alternative URL sets. getPath and getEntries go straight to the registry without the cache,
 * and the two update methods let callers overwrite cached values.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.CompositeIterator;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.generate.path.AbstractIDProviderKey;
import de.galbevo.firstspirit.generate.path.FolderKey;
import de.galbevo.firstspirit.generate.path.IDProviderKey;
import de.galbevo.firstspirit.generate.path.MSNodeKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.generate.path.UrlRegistry;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation class of {@link UrlRegistryAgent}.
 */
public class UrlRegistryAgentImpl implements UrlRegistryAgent {

  /**
   * Capacity passed to Cache.Factory.create for each of the two caches.
   */
  private static final int URL_CACHE_SIZE = 128;

  private final UrlRegistry _urlRegistry;
  private final Cache<AbstractIDProviderKey, String> _seoUrlCache = Cache.Factory.create(URL_CACHE_SIZE);
  private final Cache<SSNodeKey, Collection<String>> _alternativeUrlCache = Cache.Factory.create(URL_CACHE_SIZE);

  public UrlRegistryAgentImpl(final ServerConnection serverConnection, final Project project) {
    _urlRegistry = new UrlRegistry(serverConnection.getManager(RegistryManager.class), project.getId(),
                                   serverConnection.getSessionId());
  }

  @Override
  public UrlRegistry getUrlRegistry() {
    return _urlRegistry;
  }

  @Override
  public Iterable<UrlRegistryEntry<SSNodeKey>> getStoredLeafUrls() {
    return getIterable(_urlRegistry.getSSNodeEntries(true));
  }

  @Override
  public Iterable<UrlRegistryEntry<FolderKey>> getStoredFolderUrls() {
    return getIterable(_urlRegistry.getFolderEntries());
  }

  @Override
  public Iterable<UrlRegistryEntry<MSNodeKey>> getStoredMediaUrls() {
    return getIterable(_urlRegistry.getMSNodeEntries(true));
  }

  private <I extends AbstractIDProviderKey> Iterable<UrlRegistryEntry<I>> getIterable(final List<I> list) {
    // The key list is taken when this method is called, but paths are resolved only while
    // iterating; each iterator() call starts a new pass over the same list.
    return () -> CollectionUtil.mappedIterator(list.iterator(), this::getAndCachePath);
  }

  private <I extends AbstractIDProviderKey> UrlRegistryEntry<I> getAndCachePath(I key) {
    String path = _seoUrlCache.get(key);
    // A null path is not cached, so a key without a path goes to the registry again on every
    // lookup and yields an entry whose path is null.
    if (path == null) {
      path = _urlRegistry.getPath(key);
      if (path != null) {
        _seoUrlCache.set(key, path);
      }
    }
    return new UrlRegistryEntry<>(key, path);
  }

  @Override
  public Iterable<UrlRegistryEntry<SSNodeKey>> getAlternativeLeafUrls() {
    return () -> {
      // Keys are fetched again each time iterator() is called, so every pass reflects the registry
      // at that moment.
      final List<SSNodeKey> keys = _urlRegistry.getAltUrlSSNodeEntries();
      return new CompositeIterator<>(CollectionUtil.mappedIterator(keys.iterator(), key -> {
        Collection<String> alternativeUrls = _alternativeUrlCache.get(key);
        if (alternativeUrls == null) {
          alternativeUrls = _urlRegistry.getAlternativeUrls(key);
          if (alternativeUrls == null) {
            // A null result gives this key no entries and is not cached, so it is queried again on
            // the next pass.
            return Collections.<UrlRegistryEntry<SSNodeKey>>emptySet().iterator();
          }
          _alternativeUrlCache.set(key, alternativeUrls);
        }
        // Gives one entry per alternative URL, all sharing the key; for example, a key with two
        // URLs yields two entries. CompositeIterator receives these per-key iterators.
        return CollectionUtil.mappedIterator(alternativeUrls.iterator(), path -> new UrlRegistryEntry<>(key, path));
      }));
    };
  }

  @Override
  public String getPath(IDProviderKey key) {
    // Bypasses _seoUrlCache, reading and storing nothing there.
    return _urlRegistry.getPath(key);
  }

  @Override
  public List<IDProviderKey> getEntries(final String path) {
    return _urlRegistry.getEntries(path);
  }

  /**
   * Updates the SEO URL cache.
   *
   * @param key the nodes key to match the new url with
   * @param newPath the new SEO URL
   */
  public void updateSeoUrlCache(AbstractIDProviderKey key, String newPath) {
    // Overwrites any cached path, so later passes of the stored-URL iterables return newPath
    // without asking the registry.
    _seoUrlCache.set(key, newPath);
  }

  /**
   * Updates the alternative URLs cache.
   *
   * @param key the nodes key to match the new URLs with
   * @param newPaths the new alternative URLs
   */
  public void updateAlternativeUrlCache(SSNodeKey key, Collection<String> newPaths) {
    // Later passes of getAlternativeLeafUrls use newPaths for this key instead of querying the
    // registry.
    _alternativeUrlCache.set(key, newPaths);
  }
}
