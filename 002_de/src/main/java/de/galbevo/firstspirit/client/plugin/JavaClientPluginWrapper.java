/*
 * Adapts a deprecated JavaClientPlugin to the Plugin interface. setUp is mapped to the old
 * plug-in's init, and tearDown is forwarded unchanged.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

public class JavaClientPluginWrapper implements Plugin {
  private final JavaClientPlugin _javaClientPlugin;

  public JavaClientPluginWrapper(final JavaClientPlugin javaClientPlugin) {
    _javaClientPlugin = javaClientPlugin;
  }

  @Override public void setUp(final BaseContext context) {
    // The old contract has no setUp, so the context is handed to init instead.
    _javaClientPlugin.init(context);
  }

  @Override public void tearDown() {
    _javaClientPlugin.tearDown();
  }
}
