/*
 * Immutable pair of a plugin ID and an item identifier, with a builder that collects both values
 * and checks the plugin before constructing.
 */
package de.galbevo.firstspirit.webedit.server;

/**
 * Implementation of an {@link ActionDescriptor}.
 */
public class ActionDescriptorImpl implements ActionDescriptor {
  private final String _plugin;
  private final String _itemIdentifier;

  public ActionDescriptorImpl(final String plugin, final String itemIdentifier) {
    _plugin = plugin;
    _itemIdentifier = itemIdentifier;
  }

  @Override
  public String getPlugin() {
    return _plugin;
  }

  @Override
  public String getItemIdentifier() {
    return _itemIdentifier;
  }

  public static class BuilderImpl implements ActionDescriptor.Builder {
    private String _plugin;
    private String _itemIdentifier;

    @Override
    public ActionDescriptor.Builder plugin(final String plugin) {
      _plugin = plugin;
      return this;
    }

    @Override
    public ActionDescriptor.Builder itemIdentifier(final String itemIdentifier) {
      _itemIdentifier = itemIdentifier;
      return this;
    }

    @Override
    public ActionDescriptor create() {
      // Only the plugin is required; a null item identifier passes through, and the builder can be
      // reused since create does not reset its fields.
      if (_plugin == null) {
        throw new IllegalArgumentException("No plugin specified!");
      }
      return new ActionDescriptorImpl(_plugin, _itemIdentifier);
    }
  }
}
