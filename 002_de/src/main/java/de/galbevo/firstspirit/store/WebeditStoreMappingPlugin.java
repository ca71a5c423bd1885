package de.galbevo.firstspirit.store;

import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.client.plugin.Plugin;

/**
 * Plugin interface mapping site store folders to page store folders.
 */
public interface WebeditStoreMappingPlugin extends Plugin {
  /**
   * Returns the page store folder mapped to the given site store folder.
   */
  public PageFolder requestMappedFolder(SiteStoreFolder folder);

  /**
   * Also maps a site store folder to a page store folder; its contract is set by the
   * implementation.
   */
  public PageFolder requireMappedFolder(SiteStoreFolder folder);
}
