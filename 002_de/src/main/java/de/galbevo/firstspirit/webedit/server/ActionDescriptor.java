package de.galbevo.firstspirit.webedit.server;

/**
 * A descriptor for an action configured for the dashboard.
 */
public interface ActionDescriptor {

  /**
   * Returns the plugin ID as a string.
   *
   * @return plugin ID
   */
  String getPlugin();

  /**
   * Returns the item identifier as a string.
   *
   * @return item identifier
   */
  String getItemIdentifier();

  /**
   * Builds descriptors. BuilderImpl.create rejects a missing plugin, but the item identifier may
   * stay null.
   */
  interface Builder {
    Builder plugin(String plugin);

    Builder itemIdentifier(String itemIdentifier);

    ActionDescriptor create();
  }
}
