/*
 * Blocks modifying operations while a per-thread read-only flag is set. checkAccess refuses any
 * permission that shares a bit with CHANGE_PERMISSIONS, and checkAction refuses every action
 * except CHANGE_PROJECT, both by throwing SecurityException. ScriptTaskExecutor turns the flag on
 * before a script runs and off again in its finally block.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.AbstractSecurityManager;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

/**
 * A SecurityManager implementation that prohibits resource modifications for scheduler and hotfolder task scrips.
 */
public class RestrictedTaskSecurityManager extends AbstractSecurityManager
{
  private static final int CHANGE_PERMISSIONS = 1532;
  /**
   * Because the flag is an InheritableThreadLocal, a thread started while it is true also begins
   * with true, but later changes in the starting thread do not reach it. A thread that never sets
   * the flag reads false.
   */
  private final InheritableThreadLocal<Boolean> _readOnly = new InheritableThreadLocal<Boolean>()
  {
    @Override
    protected Boolean initialValue()
    {
      return Boolean.FALSE;
    }
  };

  public RestrictedTaskSecurityManager()
  {
    super(null);
  }


  /* (non-Javadoc)
   * @see de.galbevo.firstspirit.store.access.AbstractSecurityManager#checkAccess(de.galbevo.firstspirit.store.access.AbstractStoreElement, int)
   */
  public void checkAccess(final AbstractStoreElement storeElement, final int permission) throws SecurityException
  {
    // The test is bitwise, so a permission matching even one bit of the mask is refused. When the
    // flag is false, this method makes no check at all.
    if (_readOnly.get() && (permission & CHANGE_PERMISSIONS) > 0)
    {
      throw new SecurityException("changes not allowed for current connection");
    }
  }

  void setReadOnly(final boolean readOnly)
  {
    _readOnly.set(readOnly);
  }

  /* (non-Javadoc)
   * @see de.galbevo.firstspirit.store.access.AbstractSecurityManager#checkAction(de.galbevo.firstspirit.access.SecurityManager.Action, de.galbevo.firstspirit.access.User, de.galbevo.firstspirit.access.project.Project)
   */
  @Override
  public void checkAction(final Action action, final User user, final Project project)
  {
    // CHANGE_PROJECT passes this check even in read-only mode and goes straight to the superclass
    // check.
    if (_readOnly.get() && action != Action.CHANGE_PROJECT)
    {
      throw new SecurityException("changes not allowed for current connection");
    }
    super.checkAction(action, user, project);
  }
}
