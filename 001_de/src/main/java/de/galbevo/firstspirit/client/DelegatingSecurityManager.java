/*
 * Wraps an optional delegate security manager and forwards most checks to it; with no delegate,
 * those checks pass. checkExit refuses a positive status outside GUI tests unless a
 * JUnitTestRunner frame is on the stack. checkPermission refuses replacing the security manager
 * and refuses bsh classes that ask to suppress access checks. The window, clipboard, event queue
 * and member access checks each test one fixed permission through _checkPermission.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.AWTPermission;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * see  http://bugs.sun.com/view_bug.do?bug_id=4724038
 */
public class DelegatingSecurityManager extends SecurityManager {

  /**
   * May be null; each forwarding method then allows the operation, and the two getters fall back
   * to the base class.
   */
  private final SecurityManager _delegate;

  public DelegatingSecurityManager(SecurityManager delegate) {
    _delegate = delegate;
  }

  @Override
  public void checkExit(int status) {
    // Example: status 1 outside a GUI test is refused with a SecurityException unless some stack
    // frame's class name contains JUnitTestRunner. Status 0, a negative status, or any status
    // during a GUI test goes to the else branch and is left to the delegate.
    if (status > 0 && !GuiUtil.isGuiTest()) {
      if (isCalledFromCallerClassName("JUnitTestRunner")) {
        // The base check asks checkPermission for the exit permission, which reaches the override
        // below and so the delegate.
        super.checkExit(status);
        return;
      }
      throw new SecurityException("NO PROBLEM here: FirstSpirit-JavaClient: can't call System.exit(" + status + ") " +
          "see http://bugs.sun.com/view_bug.do?bug_id=4724038");
    } else {
      if (GuiUtil.isGuiTest()) {
        // During GUI tests the exit is only logged here, with the caller's stack; only the
        // delegate can refuse it.
        final SecurityException e = new SecurityException("FEST UI-Test - do not allow System.exit() - JUnitStarter is ALLOWED");
        final CallerStack caller = new CallerStack();
        Util.initCallerStack(e, caller);
        Logging.logWarning(e.getMessage() + " - called from...", e, DelegatingSecurityManager.class);
      }

      if (_delegate != null) {
        _delegate.checkExit(status);
      }
    }
  }

  @Override
  public void checkExec(final String cmd) {
    if (_delegate != null) {
      _delegate.checkExec(cmd);
    }
  }

  @Override
  public void checkLink(final String lib) {
    if (_delegate != null) {
      _delegate.checkLink(lib);
    }
  }

  @Override
  public void checkRead(final FileDescriptor fd) {
    if (_delegate != null) {
      _delegate.checkRead(fd);
    }
  }

  @Override
  public void checkRead(final String file) {
    if (_delegate != null) {
      _delegate.checkRead(file);
    }
  }

  @Override
  public void checkRead(final String file, final Object context) {
    if (_delegate != null) {
      _delegate.checkRead(file, context);
    }
  }

  @Override
  public void checkWrite(final FileDescriptor fd) {
    if (_delegate != null) {
      _delegate.checkWrite(fd);
    }
  }

  @Override
  public void checkWrite(final String file) {
    if (_delegate != null) {
      _delegate.checkWrite(file);
    }
  }

  @Override
  public void checkDelete(final String file) {
    if (_delegate != null) {
      _delegate.checkDelete(file);
    }
  }

  @Override
  public void checkConnect(final String host, final int port) {
    if (_delegate != null) {
      _delegate.checkConnect(host, port);
    }
  }

  @Override
  public void checkConnect(final String host, final int port, final Object context) {
    if (_delegate != null) {
      _delegate.checkConnect(host, port, context);
    }
  }

  @Override
  public void checkListen(final int port) {
    if (_delegate != null) {
      _delegate.checkListen(port);
    }
  }

  @Override
  public void checkAccept(final String host, final int port) {
    if (_delegate != null) {
      _delegate.checkAccept(host, port);
    }
  }

  @Override
  public void checkMulticast(final InetAddress maddr) {
    if (_delegate != null) {
      _delegate.checkMulticast(maddr);
    }
  }

  @Override
  @Deprecated
  public void checkMulticast(final InetAddress maddr, final byte ttl) {
    if (_delegate != null) {
      _delegate.checkMulticast(maddr, ttl);
    }
  }

  @Override
  public void checkPropertiesAccess() {
    if (_delegate != null) {
      _delegate.checkPropertiesAccess();
    }
  }

  @Override
  public void checkPropertyAccess(final String key) {
    if (_delegate != null) {
      _delegate.checkPropertyAccess(key);
    }
  }

  /**
   * Tests showWindowWithoutWarningBanner against the delegate, or against this manager when there
   * is none. In that case the override below has no rule for this permission and no delegate, so
   * the result is true.
   */
  public boolean checkTopLevelWindow(final Object window) {
    if (_delegate != null) {
      return _checkPermission(_delegate, new AWTPermission("showWindowWithoutWarningBanner"));
    }
    return _checkPermission(this,new AWTPermission("showWindowWithoutWarningBanner"));
  }

  /**
   * Returns false for a null manager and true when checkPermission passes. A SecurityException is
   * handed to Objects.rethrowException, and false is returned only if that call comes back.
   */
  private boolean _checkPermission(SecurityManager securityManager, Permission p) {
    try {
      if (securityManager == null) return false;
      securityManager.checkPermission(p);
      return true;
      } catch (SecurityException e) {
      Objects.rethrowException(e);
      return false;
      }
      }

  @Override
  public void checkPrintJobAccess() {
    if (_delegate != null) {
      _delegate.checkPrintJobAccess();
    }
  }

  /**
   * Like checkAwtEventQueueAccess and checkMemberAccess, this drops the boolean from
   * _checkPermission, so a refusal can show only through Objects.rethrowException. Without a
   * delegate nothing is checked.
   */
  public void checkSystemClipboardAccess() {
    if (_delegate != null) {
      _checkPermission(_delegate, new AWTPermission("accessClipboard"));
    }
  }

  public void checkAwtEventQueueAccess() {
    if (_delegate != null) {
      _checkPermission(_delegate, new AWTPermission("accessEventQueue"));
    }
  }

  @Override
  public void checkPackageAccess(final String pkg) {
    if (_delegate != null) {
      _delegate.checkPackageAccess(pkg);
    }
  }

  @Override
  public void checkPackageDefinition(final String pkg) {
    if (_delegate != null) {
      _delegate.checkPackageDefinition(pkg);
    }
  }

  @Override
  public void checkSetFactory() {
    if (_delegate != null) {
      _delegate.checkSetFactory();
    }
  }

  /**
   * Ignores clazz and which and checks accessDeclaredMembers on the delegate for every request.
   */
  public void checkMemberAccess(final Class<?> clazz, final int which) {
    if (_delegate != null) {
      _checkPermission(_delegate, new RuntimePermission("accessDeclaredMembers"));
    }
  }

  @Override
  public void checkSecurityAccess(final String target) {
    if (_delegate != null) {
      _delegate.checkSecurityAccess(target);
    }
  }

  @Override
  public ThreadGroup getThreadGroup() {
    if (_delegate != null) {
      return _delegate.getThreadGroup();
    }
    return super.getThreadGroup();
  }

  @Override
  public Object getSecurityContext() {
    if (_delegate != null) {
      return _delegate.getSecurityContext();
    }
    return super.getSecurityContext();
  }

  @Override
  public void checkPermission(final Permission perm) {
    // BeanShell classes must not suppress access checks, and nobody may replace the security manager
    if ("suppressAccessChecks".equals(perm.getName())) {
      // Index 2 of the class context is two frames above this method: the caller of whatever
      // invoked checkPermission. A null class loader marks a bootstrap class, which is never
      // refused here.
      final Class clazz = getClassContext()[2];
      if (clazz.getClassLoader() != null) {
        if (clazz.getName().startsWith("bsh.")) {
          throw new SecurityException(perm.toString());
        }
      }
    } else if ("setSecurityManager".equals(perm.getName())) {
      // Refused whether or not a delegate exists, so System.setSecurityManager cannot replace this
      // manager.
      throw new SecurityException(perm.toString());
    }
    // Permissions that pass the rules above, including suppressAccessChecks for callers that are
    // not bsh classes, are left to the delegate.
    if (_delegate != null) {
      _delegate.checkPermission(perm);
    }
  }

  @Override
  public void checkPermission(final Permission perm, final Object context) {
    // Unlike the single-argument form, this variant applies no local rules and only forwards.
    if (_delegate != null) {
      _delegate.checkPermission(perm, context);
    }
  }

  @Override
  public void checkCreateClassLoader() {
    if (_delegate != null) {
      _delegate.checkCreateClassLoader();
    }
  }

  @Override
  public void checkAccess(final Thread t) {
    if (_delegate != null) {
      _delegate.checkAccess(t);
    }
  }

  @Override
  public void checkAccess(final ThreadGroup g) {
    if (_delegate != null) {
      _delegate.checkAccess(g);
    }
  }

  private static boolean isCalledFromCallerClassName(final CharSequence clazzName) {

    // Starts at index 1 to skip the first frame and matches by substring, so a frame counts if its
    // class name contains the text anywhere.
    final StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

    for (int i = 1; i < stElements.length; i++) {
      final StackTraceElement ste = stElements[i];
      if (ste.getClassName().contains(clazzName)) {
        return true;
      }
    }
    return false;
  }

}
