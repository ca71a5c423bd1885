/*
 * Deprecated action contract: a label, plus visibility and enabled checks made against a context
 * of type C.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

@Deprecated
public interface ClientPluginAction<C extends BaseContext> {

  @Deprecated
  String getLabel();

  @Deprecated
  boolean isVisible(C context);

  @Deprecated
  boolean isEnabled(C context);

}
