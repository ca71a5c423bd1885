/*
 * Handle holding only an action id, so name and running state are fetched from the
 * ServerActionManager by that id.
 */
package de.galbevo.firstspirit.server.action;

import de.galbevo.firstspirit.access.ActionProgress;

import java.io.Serializable;

public class ServerActionClientHandle<T extends ActionProgress, R extends Serializable> extends AbstractServerActionHandle<T, R> {

  /**
   * Kept here as well because the superclass field is private.
   */
  private final ServerActionManager _actionManager;

  public ServerActionClientHandle(ServerActionManager actionManager, int actionId) {
    super(actionId, actionManager);
    _actionManager = actionManager;
  }

  @Override
  public String getActionName() {
    return _actionManager.getActionName(getActionId());
  }

  @Override
  public boolean isRunning() {
    return _actionManager.isServerActionRunning(getActionId());
  }
}
