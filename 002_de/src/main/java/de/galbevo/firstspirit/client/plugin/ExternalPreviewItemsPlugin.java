package de.galbevo.firstspirit.client.plugin;

import java.util.Collection;

/**
 * Plugin that provides external preview entries with label, icon and target URL.
 *
 * <p>
 * The menu items are configured by {@link ExternalPreviewItem}
 * instances.
 * </p>
 *
 * @see ExternalPreviewItem
 */
public interface ExternalPreviewItemsPlugin extends JavaClientItemsPlugin<ExternalPreviewItem> {
  /**
   * Narrows the returned items to external preview items so the client can read label, icon,
   * browser type and URL.
   */
  @Override
  Collection<? extends ExternalPreviewItem> getItems();
}
