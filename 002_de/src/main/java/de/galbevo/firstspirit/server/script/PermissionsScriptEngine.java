/*
 * Wraps another script engine so that every executable it compiles runs under an access-control
 * context built from script permissions. Setting the class loader, reading the name and checking
 * syntax go straight to the wrapped engine. Only getExecutable wraps its result. Each execution
 * then runs inside AccessController.doPrivileged with that context, so permission checks raised by
 * the script are also judged against the permissions' rules.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;

import java.io.Writer;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class PermissionsScriptEngine implements ScriptEngine {

  private final ScriptPermissions _permissions;
  private final ScriptEngine _parent;

  PermissionsScriptEngine(final ScriptPermissions permissions, final ScriptEngine parent) {
    _permissions = permissions;
    _parent = parent;
  }

  @Override
  public void setClassLoader(final ClassLoader classLoader) {
    _parent.setClassLoader(classLoader);
  }

  @Override
  public String getScriptEngineName() {
    return _parent.getScriptEngineName();
  }

  @Override
  public Executable getExecutable(final String scriptSource) throws SyntaxError {
    final Executable executable = _parent.getExecutable(scriptSource);
    // The context comes from ScriptPermissions.getContext, which caches it, so executables
    // compiled against one permissions object share one context.
    return new PermissionsExecutable(_permissions.getContext(), executable);
  }

  @Override
  public void checkSyntax(final String scriptSource) throws SyntaxError {
    _parent.checkSyntax(scriptSource);
  }

  ScriptEngine getParent() {
    return _parent;
  }

  private static class PermissionsExecutable implements Executable {

    private final AccessControlContext _context;
    private final Executable _parent;

    PermissionsExecutable(final AccessControlContext context, final Executable parent) {
      _context = context;
      _parent = parent;
    }

    @Override
    public Object execute(final Map<String, Object> context) {
      return execute((PrivilegedAction<Object>) () -> _parent.execute(context));
    }

    @Override
    public Object execute(final Map<String, Object> context, final Writer out, final Writer err) {
      return execute((PrivilegedAction<Object>) () -> _parent.execute(context, out, err));
    }

    private Object execute(final PrivilegedAction<Object> action) throws AccessControlException {
      // A security check inside the action that the context denies surfaces here as an
      // AccessControlException, and the script stops at that point.
      return AccessController.doPrivileged(action, _context);
    }
  }
}
