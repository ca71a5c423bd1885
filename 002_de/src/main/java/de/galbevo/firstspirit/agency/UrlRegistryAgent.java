package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.generate.path.AbstractIDProviderKey;
import de.galbevo.firstspirit.generate.path.FolderKey;
import de.galbevo.firstspirit.generate.path.IDProviderKey;
import de.galbevo.firstspirit.generate.path.MSNodeKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.generate.path.UrlRegistry;

import java.util.List;

/**
 * Agent implementation to access the {@link UrlRegistry} of the current project.
 */
public interface UrlRegistryAgent {

  /**
   * The type of this type of agent.
   */
  SpecialistType<UrlRegistryAgent> TYPE = new SpecialistType<UrlRegistryAgent>() {};

  /**
   * Retrieves the UrlRegistry of the project.
   *
   * @return the <code>UrlRegistry</code>.
   */
  @Deprecated
  UrlRegistry getUrlRegistry();

  /**
   * Returns a copy of all SEO urls for the leaves
   * @return pairs of key and url for the leaves
   */
  Iterable<UrlRegistryEntry<SSNodeKey>> getStoredLeafUrls();

  /**
   * Returns a copy of all SEO urls for the folders
   * @return pairs of key and url for the folders
   */
  Iterable<UrlRegistryEntry<FolderKey>> getStoredFolderUrls();

  /**
   * Returns a copy of all media urls
   * @return pairs of key and url for the media items
   */
  Iterable<UrlRegistryEntry<MSNodeKey>> getStoredMediaUrls();

  /**
   * Returns a copy of all alternative urls for the leaves
   * @return pairs of key and url for the leaves
   */
  Iterable<UrlRegistryEntry<SSNodeKey>> getAlternativeLeafUrls();

  /**
   * Returns the SEO url for the node with the given key.
   *
   * @param key
   *          the <code>IDProviderKey</code> to determine the url for
   *
   * @return the SEO url
   */
  String getPath(IDProviderKey key);

  /**
   * Returns the keys of all nodes registered for the given SEO url.
   *
   * @param seo
   *          the SEO url of the requested nodes
   *
   * @return a list of keys being mapped to the given url
   */
  List<IDProviderKey> getEntries(String seo);

  /**
   * A URL registry entry (tuple) consisting of a registered node key and its corresponding full content URL.
   * @param <T> Either {@link FolderKey}, {@link SSNodeKey} or {@link MSNodeKey}
   */
  class UrlRegistryEntry<T extends AbstractIDProviderKey> {

    /**
     * Both fields are set once and never changed; key and path may be null, since no check is
     * made.
     */
    private final T _key;
    private final String _path;

    /**
     * A URL registry entry (tuple) consisting of a registered node key and its corresponding full content URL.
     * @param key The {@link FolderKey}, {@link SSNodeKey} or {@link MSNodeKey}
     * @param path The content URL
     */
    public UrlRegistryEntry(T key, String path) {
      // The path is stored as given; a null path is allowed and is passed through by the registry
      // agent when no URL is known.
      _key = key;
      _path = path;
    }

    /**
     * @return The node key
     */
    public T getNodeKey() {
      return _key;
    }

    /**
     *
     * @return The content URL
     */
    public String getPath() {
      return _path;
    }
  }
}
