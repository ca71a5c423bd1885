/*
 * Executable item whose icon is given as a path string for each context.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

public interface WebeditExecutablePluginItem<C extends BaseContext> extends ExecutablePluginItem<C> {

  String getIconPath(C context);

}
