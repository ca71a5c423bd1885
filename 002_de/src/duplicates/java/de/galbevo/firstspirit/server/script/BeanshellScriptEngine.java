package de.galbevo.firstspirit.server.script;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.PreparsedScript;
import bsh.Primitive;
import bsh.TargetError;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

public class BeanshellScriptEngine implements ScriptEngine {
  static {
    // keep the beanshell interpreter from shutting down the vm on exit
    Interpreter.setShutdownOnExit(false);
  }

  @SuppressWarnings("UninitializedInstanceCollectionField")
  private ClassLoader _classLoader;

  @Override
  public String getScriptEngineName() {
    return "beanshell";
  }

  @Override
  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  public void setClassLoader(final ClassLoader cl) {
    // Created in a privileged block so creating the class loader works even when the caller lacks
    // that permission.
    _classLoader = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
      @Override
      public ClassLoader run() {
        return new DelegatingClassLoader(cl);
      }
    });
  }

  @Override
  public Executable getExecutable(final String src) throws SyntaxError {
    return new BeanshellExecutable(src, _classLoader);
  }

  @Override
  public void checkSyntax(final String scriptSource) throws SyntaxError {
    getExecutable(scriptSource);
  }

  private static class BeanshellExecutable implements Executable {
    private PreparsedScript _preparsedScript;

    /*package*/ BeanshellExecutable(final String src, final ClassLoader cl) throws SyntaxError {
      try {
        _preparsedScript = new PreparsedScript(src, cl);
      } catch (EvalError e) {
        try {
          throw new SyntaxError(e, e.getErrorLineNumber(), -1);
        } catch (RuntimeException e1) { // sometimes getErrorLineNumber whines about invalid text
          throw new SyntaxError(e);
        }
      }
    }

    @Override
    public Object execute(final Map<String, Object> context) throws ExecutionException {
      return execute(context, new PrintWriter(System.out, true), new PrintWriter(System.err, true));
    }

    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    @Override
    public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
      final HashMap<String, Object> localContext = new HashMap<String, Object>(context.size());
      for (Map.Entry<String, Object> e : context.entrySet()) {
        // Null context values are replaced by Primitive.NULL; the map is copied so the caller's
        // map is left unchanged.
        Object value = e.getValue() != null ? e.getValue() : Primitive.NULL; // beanshell whines about null values in context
        localContext.put(e.getKey(), value);
      }
      // 'result' must be hidden from the context, but available for the scripts
      ResultWrapper resultWrapper = new ResultWrapper();
      // These three names overwrite any same-named caller entries.
      localContext.put("result", resultWrapper);
      localContext.put("out", out);
      localContext.put("err", err);
      try {
        final Object result = _preparsedScript.invoke(localContext);
        // A script with no value of its own returns whatever it stored in result.setValue, or null
        // if it stored nothing.
        if (result == null || result == Primitive.VOID || result == Primitive.NULL) {
          return resultWrapper.getValue();
        } else if (result instanceof Primitive) {
          return ((Primitive) result).getValue();
        } else {
          return result;
        }
      } catch (TargetError e) {
        // TargetError wraps an exception thrown by script code, so that cause is passed on rather
        // than the interpreter error.
        throw new ExecutionException(e.getMessage(), e.getTarget(), e.getErrorLineNumber(), -1);
      } catch (EvalError e) {
        throw new ExecutionException(e.getMessage(), e, e.getErrorLineNumber(), -1);
      }
    }
  }

  private static final class DelegatingClassLoader extends ClassLoader {
    // remembers the class names already passed on to the parent loader
    private final Cache<String, Object> _classesRequested = new WeakKeyCache<String, Object>();

    DelegatingClassLoader(final ClassLoader delegate) {
      super(delegate);
    }

    /**
     * Tries to avoid looking for classes we never can find at this level.
     */
    @Override
    public synchronized Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
      if (isLocal(name)) {
        // load directly, do not try to go through parent first, that may cause security exceptions.
        return Class.forName(name);
      }
      if (name.indexOf('.') == -1) { // the interpreter will try to load non-fully qualified names and will report an error if it can't be found
        return Class.forName(name);
      }
      // Each name goes to the parent once; a repeat request, like one caused by resource lookup,
      // fails fast instead of recursing.
      if (_classesRequested.get(name) != null) { // prevent endless recursions from getResource()
        throw new ClassNotFoundException(name);
      }
      _classesRequested.set(name, Boolean.TRUE);
      return super.loadClass(name, resolve);
    }

    @Override
    public URL getResource(final String name) {
      // Turns a ".java" lookup such as "a/b/C.java" into the class name "a.b.C" and hides it when
      // that class was already requested.
      if (name.endsWith(".java") && _classesRequested.get(name.substring(0, name.length() - 5).replace('/', '.')) != null) {
        return null;
      }
      return super.getResource(name);
    }

    private boolean isLocal(final String name) {
      return name.endsWith(".de") || name.startsWith("java.") || name.startsWith("javax.");
    }
  }
  /**
   * Public so scripts can call setValue on the result variable; it must stay Serializable.
   */
  public static final class ResultWrapper implements Serializable {
    private static final long serialVersionUID = 1937449577125245523L;
    private Object _value;
    ResultWrapper(){}
    public Object getValue() { return _value; }
    public void setValue(final Object value) { _value = value; }
  }
}
