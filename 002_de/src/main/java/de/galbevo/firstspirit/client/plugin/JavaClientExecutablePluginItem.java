/*
 * Executable item for the Java client that also supplies a Swing icon for each context.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

import javax.swing.Icon;

public interface JavaClientExecutablePluginItem<C extends BaseContext> extends ExecutablePluginItem<C> {

  Icon getIcon(C context);

}
