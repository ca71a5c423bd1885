package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.ContextPermission;
import de.galbevo.firstspirit.io.ContextSecurityManager;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Base SecurityManager implementation that keeps thread-local privileged access grants.<br>
 * Each {@link #requestPrivilegedAccess} call has to be matched by a corresponding {@link #returnPrivilegedAccess} call
 * in reverse order in order to revoke the privileged access again.<br>
 */
public abstract class AbstractSecurityManager implements de.galbevo.firstspirit.access.SecurityManager, Closeable {
  /**
   * Ident meaning "every element"; while one grant with it is on the stack, isAllowed returns true
   * for any ident and perms.
   */
  static final long PRIVILEGED_ACCESS_ALL = -2L;
  /**
   * Per thread, so a grant made on one thread never shows on another.
   */
  private static final ThreadLocal<AdditionalPerm> PRIVILEGED_ACCESS = new ThreadLocal<AdditionalPerm>();

  protected AbstractSecurityManager() {
    // Only callers passing the DEPTH_3 context check can build a security manager.
    ContextSecurityManager.getContextSecurityManager().checkPermission(ContextPermission.DEPTH_3);
  }

  /**
   * Checks access of current caller on the supplied store element.<br>
   * If there are any conditions that prevent access a {@link SecurityException} is thrown.
   *
   * @param storeElement  store element to be checked
   * @param action  action/permission flags to be checked
   *
   * @throws SecurityException  if caller is not allowed to access the supplied store element
   */
  @Override
  public abstract void checkAccess(final AbstractStoreElement storeElement, final int action) throws SecurityException;

  /**
   * Public entry points check DEPTH_4 first; the underscore variants skip that check and are
   * package-private.
   */
  public final void requestPrivilegedAccess(final long ident, final int perms) throws SecurityException {
    checkCallerPermission();
    _requestPrivilegedAccess(ident, perms);
  }

  public final void requestPrivilegedAccess() throws SecurityException {
    checkCallerPermission();
    // 2047 is eleven low bits set, the full flag mask used with PRIVILEGED_ACCESS_ALL.
    _requestPrivilegedAccess(PRIVILEGED_ACCESS_ALL, 2047);
  }

  final void _requestPrivilegedAccess() {
    _requestPrivilegedAccess(PRIVILEGED_ACCESS_ALL, 2047);
  }

  void checkCallerPermission() {
    ContextSecurityManager.getContextSecurityManager().checkPermission(ContextPermission.DEPTH_4);
  }

  public final void returnPrivilegedAccess() {
    checkCallerPermission();
    _returnPrivilegedAccess(PRIVILEGED_ACCESS_ALL, 2047);
  }

  public final void returnPrivilegedAccess(final long ident, final int perms) {
    checkCallerPermission();
    _returnPrivilegedAccess(ident, perms);
  }

  @Deprecated
  final void _returnPrivilegedAccess() {
    _returnPrivilegedAccess(PRIVILEGED_ACCESS_ALL, 2047);
  }

  public final boolean hasPrivilegedAccess() {
    return hasPrivilegedAccess(PRIVILEGED_ACCESS_ALL, 2047);
  }

  /**
   * Pushes one grant; each needs a matching return with the same ident and perms, last in first
   * out.
   */
  final void _requestPrivilegedAccess(final long ident, final int perms) {
    AdditionalPerm stackPerm = PRIVILEGED_ACCESS.get();
    if (stackPerm == null) {
      PRIVILEGED_ACCESS.set(stackPerm = new AdditionalPerm());
    }
    stackPerm.allow(ident, perms);
  }

  /**
   * Drops the thread-local once the stack is empty, so an idle thread keeps no AdditionalPerm.
   */
  final void _returnPrivilegedAccess(final long ident, final int perms) {
    AdditionalPerm stackPerm = PRIVILEGED_ACCESS.get();
    if (stackPerm == null) {
      PRIVILEGED_ACCESS.set(stackPerm = new AdditionalPerm());
    }
    stackPerm.forbid(ident, perms);
    if (stackPerm.size() == 0) {
      PRIVILEGED_ACCESS.remove();
    }
  }

  public final boolean hasPrivilegedAccess(final long ident, final int perms) {
    final AdditionalPerm stackPerm = PRIVILEGED_ACCESS.get();
    return stackPerm != null && stackPerm.isAllowed(ident, perms);
  }

  final int getPrivilegedThreadCount() {
    final AdditionalPerm stackPerm = PRIVILEGED_ACCESS.get();
    return stackPerm != null ? stackPerm.size() : 0;
  }

  /**
   * Checks action access for current caller on the supplied context user and project.<br>
   * Admin and project admin checks are passed for the appropriate users.
   * If the context project instance is {@code null}, {@link #getProject()} is used for the project admin check.
   * System actions require the caller permission; all other actions require privileged access,
   * otherwise a {@link SecurityException} is thrown.
   *
   * @param action  action to be checked
   * @param user  user requesting the access
   * @param project  project of the repository from which an element was requested
   *
   * @throws SecurityException  if caller is not allowed to perform the supplied action
   */
  @Override
  public void checkAction(final Action action, final User user, final Project project) {
    // The exact class is compared, so subclasses of UserImpl never get the admin shortcut.
    if (user != null && user.getClass() == UserImpl.class) {
      switch (action.getCheckType()) {
        case ADMIN:
          if (user.isAdmin()) {
            return;
          }
          break;
        case PROJECT_ADMIN:
          // A null project falls back to getProject(), which is null in this base class.
          final Project p = project == null ? getProject() : project;
          if (user.isAdmin() || user.isProjectAdmin(p)) {
            return;
          }
          break;
      }
    }
    // Reached when no admin shortcut returned: SYSTEM actions need DEPTH_4, all others a full
    // privileged grant.
    if (action.getCheckType() == CheckType.SYSTEM) {
      checkCallerPermission();
    } else if (!hasPrivilegedAccess()) {
      throw new SecurityException(String.valueOf(action));
    }
  }

  /**
   * Returns the repository {@link de.galbevo.firstspirit.access.project.Project} that this security manager is defined for, or
   * {@code null} if no project is relevant in this context.
   *
   * @return the associated repository project instance or {@code null}
   */
  protected Project getProject() {
    return null;
  }

  @Override
  public void close() throws IOException {
    // Clears only the calling thread's grants; other threads keep theirs.
    PRIVILEGED_ACCESS.remove();
  }

  /**
   * Stack of grants: _idents keeps the push order, _perms keeps per-ident flag stacks.
   */
  private static final class AdditionalPerm {
    private final Stack<Long> _idents = new Stack<Long>();
    private final Map<Long, Stack<Integer>> _perms = new HashMap<Long, Stack<Integer>>(3);

    public void allow(final long ident, final int perm) {
      _idents.push(ident);
      Stack<Integer> permStack = _perms.get(ident);
      if (permStack == null) {
        permStack = new Stack<Integer>();
      }
      permStack.push(perm);
      _perms.put(ident, permStack);
    }

    /**
     * Flags from all open grants for the ident are ORed; e.g. grants 1 and 4 allow a request for 5
     * but not for 2.
     */
    public boolean isAllowed(final long ident, final int perm) {
      if (_perms.containsKey(PRIVILEGED_ACCESS_ALL)) {
        return true;
      }
      final Stack<Integer> permStack = _perms.get(ident);
      if (permStack == null) {
        return false;
      }
      int permFlags = 0;
      for (Integer entryPerm : permStack) {
        permFlags |= entryPerm;
      }
      return (permFlags & perm) == perm;
    }

    /**
     * Checks order only through assert, so with assertions off a mismatched return silently pops
     * the wrong entries.
     */
    public void forbid(final long ident, final int perm) {
      assert !_idents.isEmpty() : "no privileged access found for ident=" + ident;
      final Long lastIdent = _idents.pop();
      assert lastIdent == ident: "wrong return ordering - last ident=" + ident;
      final Stack<Integer> permStack = _perms.get(ident);
      assert permStack != null && !permStack.isEmpty() : "no additional perms existing for '" + ident + '\'';
      final Integer lastPerm = permStack.pop();
      assert perm == lastPerm : "wrong perm flags - existing=" + lastPerm + ", return=" + perm;
      if (permStack.isEmpty()) {
        _perms.remove(ident);
      }
    }

    int size() {
      return _idents.size();
    }
  }
}
