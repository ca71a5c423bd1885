/*
 * Handle holding the ServerAction itself: name and running state come straight from that object,
 * while progress, cancel and results still go through the manager.
 */
package de.galbevo.firstspirit.server.action;

import de.galbevo.firstspirit.access.ActionProgress;

import java.io.Serializable;

public class ServerActionServerHandle<T extends ActionProgress, R extends Serializable> extends AbstractServerActionHandle<T, R> {

  private final ServerAction<T, R> _action;

  /**
   * Package-private, so only code in this package creates it.
   */
  ServerActionServerHandle(int actionId, ServerAction<T, R> action, ServerActionManager serverActionManager) {
    super(actionId, serverActionManager);
    _action = action;
  }

  @Override
  public String getActionName() {
    return _action.getActionName();
  }

  @Override
  public boolean isRunning() {
    return _action.isRunning();
  }
}
