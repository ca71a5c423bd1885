/*
 * Permanent Java client plug-in that adds nothing to the base class beyond passing setUp and
 * tearDown to a delegate named in its configuration.
 */
package de.galbevo.firstspirit.client.plugin;

public class ConfigurableJavaClientPermanentPlugin extends AbstractConfigurablePlugin<JavaClientPermanentPlugin> implements JavaClientPermanentPlugin {

  public ConfigurableJavaClientPermanentPlugin() {
    super(JavaClientPermanentPlugin.class);
  }
}
