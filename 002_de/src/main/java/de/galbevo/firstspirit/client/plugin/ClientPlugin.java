/*
 * Deprecated plug-in contract with init and tearDown hooks. It returns actions of the type
 * selected by a scope token.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

import java.util.List;

@Deprecated
public interface ClientPlugin {

  @Deprecated
  void init(BaseContext context);

  @Deprecated
  void tearDown();

  @Deprecated
  <A extends ClientPluginAction<?>> List<A> getActions(ClientPluginScope<A> scope);
  
}
