/*
 * Implements the shared part of a server action handle by forwarding each call with the stored
 * action id to the ServerActionManager. After the first cancelAction the handle keeps the progress
 * returned by the cancel call and serves it from getProgress instead of asking the manager again.
 */
package de.galbevo.firstspirit.server.action;

import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.access.ActionProgress;
import de.galbevo.firstspirit.access.ServerActionHandle;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractServerActionHandle<T extends ActionProgress, R extends Serializable> implements ServerActionHandle<T, R> {

  private final int _actionId;
  private final ServerActionManager _actionManager;
  private T _lastProgress;
  private boolean _cancelled;

  public AbstractServerActionHandle(int actionId, ServerActionManager actionManager) {
    _actionId = actionId;
    _actionManager = actionManager;
  }

  @Override
  public int getActionId() {
    return _actionId;
  }

  @Override
  public T getProgress(boolean removeActionIfFinished) {
    if (_cancelled) return _lastProgress;
    else return _actionManager.getProgress(_actionId, removeActionIfFinished);
  }

  @Override
  public T cancelAction() {
    // Repeated cancels return the cached progress without another manager call.
    if (!_cancelled) {
      _lastProgress = _actionManager.cancelServerAction(getActionId());
      _cancelled = true;
    }
    return _lastProgress;
  }

  @Override
  public void checkAndThrow() throws Exception {
    try {
      _actionManager.checkAndThrow(_actionId);
    } catch (Exception e) {
      // Passes the exception and a CallerStack created here to Util.initCallerStack before
      // rethrowing that same exception.
      Util.initCallerStack(e, new CallerStack());
      throw e;
    }
  }

  @Override
  public R getResult() throws Exception {
    return getResult(false);
  }

  @Override
  public R getResult(boolean removeAction) throws Exception {
    try {
      return _actionManager.getActionResult(_actionId, removeAction);
    } catch (ExecutionException e) {
      // Gives the manager's stored action exception precedence: if checkAndThrow throws, that
      // exception escapes instead of the ExecutionException, which is rethrown only when the check
      // passes.
      checkAndThrow();
      throw e;
    }
  }
}
