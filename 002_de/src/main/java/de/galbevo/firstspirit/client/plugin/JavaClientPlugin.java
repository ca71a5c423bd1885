/*
 * Deprecated plug-in type combining ClientPlugin with Public; JavaClientPluginWrapper adapts it to
 * Plugin.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.Public;

@Deprecated
public interface JavaClientPlugin extends ClientPlugin, Public {}
