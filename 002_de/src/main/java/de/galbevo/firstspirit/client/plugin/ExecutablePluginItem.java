/*
 * Item that supplies a label and runs an action, both given a context.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

public interface ExecutablePluginItem<C extends BaseContext> {

  String getLabel(C context);

  void execute(C context);

}
