package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;
import de.galbevo.firstspirit.store.access.templatestore.ViewScriptProvider;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowImpl;

import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Util class for executable scripts.
 *
 */
public final class ScriptUtil {

  // a logging helper
  private static final Class<ScriptUtil> LOGGER = ScriptUtil.class;

  /**
   * An executable which does nothing.
   */
  public static final Executable DUMMY_EXECUTABLE = new Executable() {
    @Override
    public Object execute(final Map<String, Object> context) throws ExecutionException {
      return null;
    }

    @Override
    public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
      return null;
    }
  };

  /**
   * Name of property in view script context, which is used to
   * determine if a content- or page-element is visible.
   */
  public static final String VISIBLE_PROPERTY = "visible";

  private static final String ASYNC_EXECUTION = "ASYNC_EXECUTION";

  private ScriptUtil() {
  }

  /**
   * Determines the responsible script engine for source and performs a syntax check. See
   * {@link de.galbevo.firstspirit.access.script.ScriptEngineRegistry#getScriptEngineForSource(String)}.
   *
   * @param connection the RemoteCMSService to retrieve ScriptEngineRegistry.
   * @param source the scode of the script.
   * @throws de.galbevo.firstspirit.access.script.SyntaxError if syntax error was found.
   */
  public static void checkSyntax(final Connection connection, final String source) throws SyntaxError {
    final ScriptEngine engine = getScriptEngineForSource(connection, source);
    engine.checkSyntax(source);
  }

  /**
   * Returns the responsible script engine based on the beginning of script source. See
   * {@link de.galbevo.firstspirit.access.script.ScriptEngineRegistry#getScriptEngineForSource(String)}.
   *
   * @param connection the RemoteCMSService to retrieve ScriptEngineRegistry.
   * @param source the source of the script.
   * @return the ScriptEngine or null, if none is found.
   */
  public static ScriptEngine getScriptEngineForSource(final Connection connection, final String source) {
    return connection.getService(AdminService.class).getScriptEngineRegistry().getScriptEngineForSource(source);
  }

  /**
   * Creates an Executable for a script source.
   * <p>This method checks the syntax of the script and throws a SyntaxError if it is not valid.</p>
   *
   * @param connection the RemoteCMSService, which provides the ScriptService.
   * @param source the source of the script.
   * @return an Executable.
   * @throws SyntaxError if the script source has syntax errors
   */
  public static Executable getExecutable(final Connection connection, final String source) throws SyntaxError {
    // An empty or whitespace-only source never reaches a script engine; callers get the shared
    // no-op executable instead of a syntax check.
    if (source.trim().length() == 0) {
      return DUMMY_EXECUTABLE;
    }

    // A null engine from the registry makes the next line throw a NullPointerException, so every
    // non-blank source needs a registered engine.
    final ScriptEngine scriptEngine = getScriptEngineForSource(connection, source);

    // Beanshell scripts on a server connection use the server's class mapper,
    // all others the connection's class loader
    final ClassLoader classLoader;
    if("beanshell".equals(scriptEngine.getScriptEngineName()) && connection instanceof ServerConnection) {
      classLoader = ((ServerConnection) connection).getClassMapper();
    } else {
      classLoader = connection.getClassLoader();
    }
    // The loader is set on the engine before the executable is built, since the engine compiles
    // with whatever loader it holds at that moment.
    scriptEngine.setClassLoader(classLoader);

    return scriptEngine.getExecutable(source);
  }

  /**
   * Executes a script with a map of parameters.
   *
   * @param connection the RemoteCMSService, which provides the ScriptService.
   * @param source the source of the script.
   * @param params a map of parameters to be passed into the execution context of the script.
   * @return an object returned from executed script
   * @throws SyntaxError if the script source has syntax errors
   */
  public Object execute(final Connection connection, final String source, final Map<String, Object> params) {
    final Executable executable = getExecutable(connection, source);
    return execute(executable, params);
  }

  /**
   * Executes the given executable with the given parameters, redirecting its output to the log.
   *
   * @param executable the executable to use.
   * @param params the parameters to pass to the executable.
   * @return an object returned from executed script. 
   */
  public static Object execute(final Executable executable, final Map<String, Object> params) {
    // Script output goes to the log as one entry per line: stderr at error level, stdout at info
    // level.
    final Writer errLog = getErrorLogWriter(ScriptUtil.class);
    final Writer infoLog = getInfoLogWriter(ScriptUtil.class);

    try {
      return executable.execute(params, infoLog, errLog);
    } finally {
      // Both writers are closed even if the script throws, so a partial last line without a
      // newline is still logged.
      IoUtil.safeClose(errLog, infoLog);
    }
  }

  /**
   * Evaluates a script.
   *
   * @param script the script to be executed.
   * @param context the context containing the form data and should be passed to the script.
   * @param executor a procedure to execute the <code>Runnable</code> with the execution logic.
   * @return an object returned from executed script.
   */
  public static Object execute(final ScriptImpl script,
                               final ScriptContext context,
                               final UnaryProcedure<Runnable> executor) {
    return execute(script, context, new HashMap<String, Object>(), executor);
  }

  /**
   * Evaluates a script.
   *
   * @param script the script to be executed.
   * @param context the context containing the form data and should be passed to the script.
   * @param params additional parameter to pass to executable.
   * @param executor a procedure to execute the <code>Runnable</code> with the execution logic.
   * @return an object returned from executed script.
   */
  public static Object execute(final ScriptImpl script,
                               final ScriptContext context,
                               final Map<String, Object> params,
                               final UnaryProcedure<Runnable> executor) {
    // The script first needs access check level 1; the privileged grant below covers only reading
    // the executable.
    script.checkAccess(Permission.CAN_SEE);
    script.requestPrivilegedAccess(Permission.CAN_READ);
    final Executable executable;
    try {
      // The executable is always taken for the project's first template set.
      executable = script.getExecutable(script.getProject().getTemplateSets().get(0));
    } finally {
      script.returnPrivilegedAccess(Permission.CAN_READ);
    }

    // The parameters are copied so the caller's map is never changed, and "context" overrides any
    // caller entry of that name.
    final Map<String, Object> scriptParams = new HashMap<>();
    scriptParams.putAll(params);
    scriptParams.put("context", context);

    // With an executor the script may run later or on another thread, so the caller only gets the
    // marker value and never the script's result.
    if (executor != null) {
      executor.invoke(new Runnable() {
        @Override
        public void run() {
          executePrivileged(script, executable, scriptParams);
        }
      });

      return ASYNC_EXECUTION;
    }

    return executePrivileged(script, executable, scriptParams);
  }

  private static Object executePrivileged(final ScriptImpl script,
                                          final Executable executable,
                                          final Map<String, Object> params) {
    // Privileged access is requested again inside the runnable, because the earlier grant was
    // returned before the executor could run it.
    script.requestPrivilegedAccess(Permission.CAN_READ);
    try {
      return execute(executable, params);
    } finally {
      script.returnPrivilegedAccess(Permission.CAN_READ);
    }
  }

  /**
   * Returns a Writer that redirects all output to de.galbevo.common.base.Logging.logError()
   * and can be used in the execution methods of Executable.
   *
   * @param logger the class to be used as logger name
   * @return the writer
   */
  public static Writer getErrorLogWriter(final Class<?> logger) {
    return new ErrorLogWriter(logger);
  }

  /**
   * Returns a Writer that redirects all output to de.galbevo.common.base.Logging.logInfo()
   * and can be used in the execution methods of Executable.
   *
   * @param logger the class to be used as logger name
   * @return the writer
   */
  public static Writer getInfoLogWriter(final Class<?> logger) {
    return new InfoLogWriter(logger);
  }

  /**
   * Returns a Writer that redirects all output to de.galbevo.common.base.Logging.logDebug()
   * and can be used in the execution methods of Executable.
   *
   * @param logger the class to be used as logger name
   * @return the writer
   */
  public static Writer getDebugLogWriter(final Class<?> logger) {
    return new DebugLogWriter(logger);
  }

  /**
   * Evaluates the visibility script inside the {@link Workflow workflow}.
   *
   * @param workflow the workflow
   * @param scriptContextGenerator the script context generator to provide a new script context if needed
   * @return {@code true} if the element is visible, {@code false} otherwise
   */
  public static boolean evaluateVisibility(
      final Workflow workflow, final Generator<ScriptContext> scriptContextGenerator) {
    // Visibility needs the see permission; without it the script is never run.
    if (!workflow.getPermission().canSee()) {
      return false;
    }

    // Only implementations that expose privileged access and a view script are evaluated; any
    // other workflow counts as not visible.
    if (workflow instanceof WorkflowImpl) {
      final WorkflowImpl workflowImpl = (WorkflowImpl) workflow;

      workflowImpl.requestPrivilegedAccess(Permission.CAN_READ);
      try {
        return _evaluateVisibility(workflowImpl, scriptContextGenerator);
      } finally {
        workflowImpl.returnPrivilegedAccess(Permission.CAN_READ);
      }
    } else {
      return false;
    }
  }

  /**
   * Evaluates the visibility script inside the {@link Script script}.
   *
   * @param script the script
   * @param scriptContextGenerator the script context generator to provide a new script context if needed
   * @param allowedTypes an array (varargs) of script types that should allow visibility evaluation
   * @return {@code true} if the element is visible, {@code false} otherwise
   */
  public static boolean evaluateVisibility(
      final Script script, final Generator<ScriptContext> scriptContextGenerator, final int... allowedTypes) {
    if (!script.getPermission().canSee()) {
      return false;
    }

    if (script instanceof ScriptImpl) {
      final ScriptImpl scriptImpl = (ScriptImpl) script;

      scriptImpl.requestPrivilegedAccess(Permission.CAN_READ);
      try {
        // An empty allowedTypes array allows every script type; otherwise the script type must
        // match one entry.
        boolean typeValid = allowedTypes.length == 0;
        final int type = script.getType();
        for (final int allowedType : allowedTypes) {
          if (type == allowedType) {
            typeValid = true;
            break;
          }
        }

        if (!typeValid) {
          return false;
        }

        return _evaluateVisibility(scriptImpl, scriptContextGenerator);
      } finally {
        scriptImpl.returnPrivilegedAccess(Permission.CAN_READ);
      }
    } else {
      return false;
    }
  }

  private static boolean _evaluateVisibility(
      final ViewScriptProvider script, final Generator<ScriptContext> scriptContextGenerator) {
    // An element that is always active, or has no view script, is visible without building a
    // script context.
    if (!script.isAlwaysActive()) {
      final Executable viewScriptExecutable = script.getViewScriptExecutable();
      if (viewScriptExecutable != null) {
        final ScriptContext context = scriptContextGenerator.invoke();
        final Map<String, Object> params = new HashMap<>();
        params.put("context", context);

        try {
          final Object result = execute(viewScriptExecutable, params);
          // A script returning Boolean.TRUE wins; any other result falls back to the "visible"
          // property the script may have set in the context.
          return Boolean.TRUE.equals(result) || evaluateProperty(script, context.getProperty("visible"));
        } catch (RuntimeException e) {
          // A failing view script hides the element instead of passing the exception on.
          Logging.logWarning("Failure in visibility script '" + script.getUid() + '\'', e, LOGGER);
          return false;
        }
      }
    }

    return true;
  }

  // logs usage and evaluates deprecated "visible" property
  private static boolean evaluateProperty(final ViewScriptProvider script, final Object visibleProperty) {
    if (visibleProperty != null) {
      Logging.logWarning("usage of property 'visible' in view script of script " +
          AccessImplUtil.getElementLogString(script) + " is deprecated since 5.0 - use return value (true|false) instead", LOGGER);

      if (visibleProperty instanceof Boolean) {
        return (Boolean) visibleProperty;
      }

      if (visibleProperty instanceof Number) {
        // Only a number whose int value is exactly 1 counts as visible, so 1.9 is visible (it
        // truncates to 1) but 2 is not.
        return ((Number) visibleProperty).intValue() == 1;
      }

      if (visibleProperty instanceof String) {
        // "true", "1" and "yes" count as visible in any letter case; every other string counts as
        // hidden.
        final String val = ((String) visibleProperty).toLowerCase(Locale.ENGLISH);
        return "true".equalsIgnoreCase(val) || "1".equals(val) || "yes".equals(val);
      }
    }

    return false;
  }

  /**
   * This writer buffers characters until a newline and then hands the finished line to doFlush, so
   * each log entry is one line without its newline.
   */
  private abstract static class LogWriter extends Writer {

    StringBuilder _buffer = new StringBuilder();
    final Class<?> _logger;
    boolean _doLog;

    LogWriter(final Class<?> logger) {
      // The value 1 is handed to Writer as its lock object; the writing methods here do not
      // synchronize on it.
      super(1);
      this._logger = logger;
      // The log level is read once here and again after each flush, so a level change takes effect
      // at the next line.
      _doLog = mustLog();
    }

    public final void write(final char c) {
      if (c == '\n') {
        // A newline always flushes, even if logging is off, so the level check is repeated for
        // every line.
        flush();
      } else if (_doLog) {
        _buffer.append(c);
      }
    }

    @Override
    public final void write(final char[] cbuf, final int off, final int len) {
      // Every write path funnels through write(char), so newline splitting behaves the same for
      // arrays, strings and CharSequences.
      for (int i = off; i < off + len; i++) {
        write(cbuf[i]);
      }
    }

    @Override
    public final void write(final String str, final int off, final int len) {
      // The end index is off + len; for example off 2 with len 3 writes characters 2 to 4.
      append(str, off, off + len);
    }

    @Override
    public final Writer append(final CharSequence csq, final int start, final int end) {
      for (int i = start; i < end; i++) {
        write(csq.charAt(i));
      }
      return this;
    }

    @Override
    public final void flush() {
      if (_buffer.length() > 0) {
        doFlush(_buffer);
        _buffer = new StringBuilder();
      }
      _doLog = mustLog();
    }

    abstract void doFlush(StringBuilder buffer);

    @Override
    public final void close() {
      // The last line is logged even without a trailing newline. After close the buffer is null,
      // so any further write or flush fails.
      if (_buffer.length() > 0) {
        doFlush(_buffer);
      }
      _buffer = null;
    }

    boolean mustLog() {
      // Error output is always logged; subclasses narrow this to their enabled log level.
      return true;
    }

  }

  private static final class ErrorLogWriter extends LogWriter {

    ErrorLogWriter(final Class<?> logger) {
      super(logger);
    }

    @Override
    void doFlush(final StringBuilder buffer) {
      // The boolean false is passed to Logging.logError for every line; its meaning belongs to
      // Logging.
      Logging.logError(buffer.toString(), _logger, false);
    }

  }

  private static final class InfoLogWriter extends LogWriter {

    InfoLogWriter(final Class<?> logger) {
      super(logger);
    }

    @Override
    void doFlush(final StringBuilder buffer) {
      Logging.logInfo(buffer.toString(), _logger);
    }

    @Override
    boolean mustLog() {
      return Logging.isInfoEnabled(_logger);
    }

  }

  private static final class DebugLogWriter extends LogWriter {

    DebugLogWriter(final Class<?> logger) {
      super(logger);
    }

    @Override
    void doFlush(final StringBuilder buffer) {
      Logging.logDebug(buffer.toString(), _logger);
    }

    @Override
    boolean mustLog() {
      return Logging.isDebugEnabled(_logger);
    }

  }

}
