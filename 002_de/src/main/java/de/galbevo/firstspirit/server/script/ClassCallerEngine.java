/*
 * Script engine whose "script" is just a class name: the name is extracted from the source,
 * resolved first through the ClassResolver and otherwise through the class loader, checked to
 * implement Executable and instantiated. The instance is wrapped so that, while it runs, the
 * thread's context class loader is the loader of its class. setClassResolver must be called before
 * getExecutable or checkSyntax, which fail otherwise.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class ClassCallerEngine implements ScriptEngine, SetClassResolverCallback {
  private ClassLoader _classLoader;
  private ClassResolver _classResolver;

  @Override
  public void setClassLoader(final ClassLoader cl) {
    // Used only as a fallback when the resolver returns null; it is stored without wrapping.
    _classLoader = cl;
  }

  @Override
  public String getScriptEngineName() {
    return "executable-class";
  }

  @Override
  public void checkSyntax(final String scriptSource) throws SyntaxError {
    getExecutable(scriptSource);
  }

  @Override
  public void setClassResolver(final ClassResolver value) {
    _classResolver = value;
  }

  @Override
  public Executable getExecutable(String scriptSource) throws SyntaxError {
    // Precondition: the resolver is required even when the class loader alone would find the
    // class.
    if (_classResolver == null) {
      throw new IllegalStateException("class resolver not set");
    }
    String className = extractClassName(scriptSource);

    try {
      // try to resolve the class via the provided resolver
      Class<? extends Executable> executableClass = _classResolver.resolveClass(className, Executable.class);
      // just use the class loader directly if the resolver doesn't return a class
      if (executableClass == null) {
        // asSubclass throws ClassCastException for a class that does not implement Executable,
        // which is reported as a SyntaxError below.
        executableClass = _classLoader.loadClass(className).asSubclass(Executable.class);
      }
      // Each call makes a new instance through the no-argument constructor, so checkSyntax creates
      // and discards one too.
      return new ContextLoaderExecutable(executableClass.newInstance());
    } catch (ClassNotFoundException e) {
      throw new SyntaxError(e);
    } catch (ClassCastException e) {
      throw new SyntaxError(e);
    } catch (InstantiationException e) {
      throw new SyntaxError(e);
    } catch (IllegalAccessException e) {
      throw new SyntaxError(e);
    }
  }

  /**
   * With a "#!" or "//!" first line, the class name is the trimmed second line; otherwise the
   * whole source is trimmed. Example: "#!x\n com.a.B \nrest" gives "com.a.B". A header with no
   * following newline is a SyntaxError.
   */
  private static String extractClassName(@SuppressWarnings("AssignmentToMethodParameter") String scriptSource) throws SyntaxError {
    if (scriptSource.startsWith("#!") || scriptSource.startsWith("//!")) {
      int lineEnd = scriptSource.indexOf('\n');
      if (lineEnd == -1) {
        throw new SyntaxError("no class name specified");
      }
      scriptSource = scriptSource.substring(lineEnd + 1);
      lineEnd = scriptSource.indexOf('\n');
      if (lineEnd != -1) {
        scriptSource = scriptSource.substring(0, lineEnd);
      }
    }
    return scriptSource.trim();
  }

  /**
   * When TsFeatures.CORE_10326 is disabled this returns null and setContextClassLoader below does
   * nothing, so the context loader stays unchanged.
   */
  private static ClassLoader getContextClassLoader() {
    if (TsFeatures.CORE_10326.isEnabled()) {
      return AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> Thread.currentThread().getContextClassLoader());
    } else {
      return null;
    }
  }

  private static void setContextClassLoader(final ClassLoader classLoader) {
    if (TsFeatures.CORE_10326.isEnabled()) {
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        Thread.currentThread().setContextClassLoader(classLoader);
        return null;
      });
    }
  }

  private static class ContextLoaderExecutable implements Executable {
    private final Executable _delegate;


    ContextLoaderExecutable(final Executable delegate) {
      _delegate = delegate;
    }

    @Override
    public Object execute(final Map<String, Object> context, final Writer out, final Writer err) {
      // The current loader is saved before the switch and restored in finally, even when the
      // delegate throws.
      ClassLoader originalContextLoader = getContextClassLoader();
      try {
        setContextClassLoader(_delegate.getClass().getClassLoader());
        return _delegate.execute(context, out, err);
      } finally {
        setContextClassLoader(originalContextLoader);
      }
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "[delegate=" + _delegate + ",loader=" + _delegate.getClass().getClassLoader() + "]@" + Integer.toHexString(hashCode());
    }
  }
}
