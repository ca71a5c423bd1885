/*
 * Adapts a javax.script engine to the ScriptEngine interface. If the engine is Compilable the
 * source is compiled once in getExecutable, otherwise the source is kept and evaluated again on
 * each run. Both executables share one execute path: each call builds a fresh SimpleScriptContext
 * with the given writers and parameters, sets the thread's context class loader for the run and
 * restores it afterwards.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

public class JdkScriptEngine implements ScriptEngine {

  /**
   * Name reported by getScriptEngineName(), chosen by the creator rather than read from the
   * wrapped engine.
   */
  private final String _name;
  private final javax.script.ScriptEngine _engine;
  /**
   * Read when getExecutable is called, so a later setClassLoader does not change executables
   * already created.
   */
  private ClassLoader _classLoader;

  public JdkScriptEngine(final String name, final javax.script.ScriptEngine engine) {
    _name = name;
    _engine = engine;
  }

  @Override
  public void setClassLoader(final ClassLoader cl) {
    _classLoader = cl;
  }

  @Override
  public String getScriptEngineName() {
    return _name;
  }

  @Override
  public Executable getExecutable(final String script) throws SyntaxError {
    // Compiling here makes syntax errors surface from getExecutable and checkSyntax; for an engine
    // that is not Compilable the source is not checked until it runs.
    if (_engine instanceof Compilable) {
      try {
        CompiledScript cs = ((Compilable) _engine).compile(script);
        return new CompiledExecutable(_classLoader, cs);
      } catch (ScriptException e) {
        throw new SyntaxError(e);
      }
    } else {
      return new InterpretedExecutable(_classLoader, _engine, script);
    }
  }

  @Override
  public void checkSyntax(final String scriptSource) throws SyntaxError {
    getExecutable(scriptSource);
  }

  private static abstract class AbstractExecutable implements Executable {

    private final ClassLoader _classLoader;

    AbstractExecutable(final ClassLoader classLoader) {
      _classLoader = classLoader;
    }

    @Override
    public final Object execute(final Map<String, Object> params) throws ExecutionException {
      // Without writers, output goes to System.out and System.err through auto-flushing
      // PrintWriters.
      return execute(params, new PrintWriter(System.out, true), new PrintWriter(System.err, true));
    }

    @SuppressWarnings("NonThreadSafeLazyInitialization")
    @Override
    public final Object execute(final Map<String, Object> params, final Writer out, final Writer err) throws ExecutionException {
      SimpleScriptContext context = new SimpleScriptContext();
      context.setWriter(out);
      context.setErrorWriter(err);
      Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
      // Parameters are copied into the engine scope of a new context, so bindings a script adds do
      // not reach the caller's map or later runs.
      bindings.putAll(params);
      // Adds a "ctx" alias for "context" only when "context" is non-null and no "ctx" key was
      // given; "classLoader" is bound only in that same case.
      Object ctx = params.get("context"); // put 'context' also into bindings as 'ctx'
      if (ctx != null && !params.containsKey("ctx")) {
        bindings.put("ctx", ctx);
        bindings.put("classLoader", _classLoader);
      }

      // The loader is switched only for the run and restored in finally, whether the script
      // returns or throws.
      ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(_classLoader);
      try {
        return doExecute(context);
      } catch (ScriptException e) {
        // Keeps the line and column that the engine reported for the failure.
        throw new ExecutionException(e, e.getLineNumber(), e.getColumnNumber());
      } finally {
        Thread.currentThread().setContextClassLoader(oldContextClassLoader);
      }
    }

    /**
     * Subclasses supply only the evaluation step; execute() owns the context setup and the class
     * loader handling.
     */
    abstract Object doExecute(ScriptContext context) throws ScriptException;

  }

  private static final class CompiledExecutable extends AbstractExecutable {
    private final CompiledScript _compiledScript;

    CompiledExecutable(final ClassLoader classLoader, final CompiledScript compiledScript) {
      super(classLoader);
      _compiledScript = compiledScript;
    }

    @Override
    Object doExecute(final ScriptContext context) throws ScriptException {
      return _compiledScript.eval(context);
    }

  }

  private static final class InterpretedExecutable extends AbstractExecutable {
    private final javax.script.ScriptEngine _engine;
    private final String _scriptSource;

    public InterpretedExecutable(final ClassLoader classLoader, final javax.script.ScriptEngine engine, final String scriptSource) {
      super(classLoader);
      _engine = engine;
      _scriptSource = scriptSource;
    }

    @Override
    Object doExecute(final ScriptContext context) throws ScriptException {
      // The source is parsed again on every call because this engine cannot compile it ahead of
      // time.
      return _engine.eval(_scriptSource, context);
    }
  }
}
