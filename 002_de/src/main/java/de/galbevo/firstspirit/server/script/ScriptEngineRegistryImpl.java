package de.galbevo.firstspirit.server.script;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ScriptEngineManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@SuppressWarnings("WeakerAccess")
@findbugs.SuppressWarnings("DM_CONVERT_CASE")
public abstract class ScriptEngineRegistryImpl implements ScriptEngineManager {

  private static final Class<?> LOGGER = ScriptEngineRegistryImpl.class;
  private static final String JNLPCLASSLOADER_SIMPLE_NAME = "JNLPClassLoader";

  private final ConcurrentMap<String, Pair<String, String>> _registry = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, ScriptEngine> _engines = new ConcurrentHashMap<>();
  private final Class<?>[] _scriptEngineClasses;

  private final ScriptEngineFactory _javaxScriptEngineFactory;

  protected ScriptEngineRegistryImpl() {
    // Beanshell is always registered and is also the default when a source names no engine.
    _registry.put("beanshell", Pair.create("de.galbevo.firstspirit.server.script.BeanshellScriptEngine", null));

    // explicitly add javascript to the registry if available.
    final javax.script.ScriptEngine javascriptEngine = new javax.script.ScriptEngineManager().getEngineByName("javascript");
    if (javascriptEngine != null) {
      // Registered only when the platform provides a JavaScript engine.
      _registry.put("javascript", Pair.create(javascriptEngine.getClass().getName(), null));
    }

    _javaxScriptEngineFactory = new JdkScriptEngineFactory();
    _scriptEngineClasses = new Class<?>[]{
        ScriptEngine.class,
        javax.script.ScriptEngine.class,
        javax.script.ScriptEngineFactory.class
    };
  }

  Class<?>[] getSupportedScriptEngineInterfaces() {
    // A copy, so callers cannot change the array.
    return _scriptEngineClasses.clone();
  }

  /**
   * Registers a script engine.
   *
   * @param shortName  name of the engine
   * @param className the implementation class
   * @param moduleName the module providing the implementation class
   */
  protected void registerScriptEngine(final String shortName, final String className, final String moduleName) {
    assert className != null: "class name is 'null' for script engine '" + shortName + "' in module '" + moduleName + "')";
    // Names are case-insensitive; the ENGLISH locale keeps lower-casing stable on every default
    // locale.
    final String lowerCaseShortName = shortName.toLowerCase(Locale.ENGLISH);

    _registry.put(lowerCaseShortName, Pair.create(className, moduleName));
    // Drops any cached instance so the next lookup builds one from the new settings.
    _engines.remove(lowerCaseShortName);
  }

  void clearRegistry() {
    _registry.clear();
    _engines.clear();
  }

  @Override
  public Pair<String, String> getScriptEngineSettings(final String shortName) {
    return _registry.get(shortName.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public ScriptEngine getScriptEngineForSource(final String source) {
    return getScriptEngine(parseEngineName(source));
  }

  /**
   * The engine is named on the first line after "#!" or "//!", e.g. "#! JavaScript\n..." gives
   * "javascript". Without such a prefix the result is "beanshell"; a prefix with nothing after it
   * gives an empty name, which then is not found.
   */
  private String parseEngineName(final String source) {
    final int indexNewline = source.indexOf('\n');
    if (indexNewline > -1) {
      if (source.startsWith("#!")) {
        // script with shebang can be executed from unix shell
        return source.substring(2, indexNewline).trim().toLowerCase(Locale.ENGLISH);
      }
      if (source.startsWith("//!")) {
        // first line is a comment.
        return source.substring(3, indexNewline).trim().toLowerCase(Locale.ENGLISH);
      }
    } else {
      if (source.startsWith("#!")) {
        // script with shebang can be executed from unix shell
        return source.substring(2).trim().toLowerCase(Locale.ENGLISH);
      }
      if (source.startsWith("//!")) {
        // first line is a comment.
        return source.substring(3).trim().toLowerCase(Locale.ENGLISH);
      }
    }
    return "beanshell";
  }

  /**
   * Get the script engine instance for the given engine name.
   *
   * @param shortName script engine short name
   * @return the script engine
   * @throws UnsupportedScriptEngine if given engine name is not known or the engine cannot be instantiated
   */
  @Override
  public ScriptEngine getScriptEngine(final String shortName) throws UnsupportedScriptEngine {
    // ensure that we are operating in lower case
    final String lowerCaseShortName = shortName.toLowerCase(Locale.ENGLISH);
    // try to use an existing instance first
    ScriptEngine engine = _engines.get(lowerCaseShortName);
    // Two threads may both build an engine here; the last put wins and both get a usable instance.
    if (engine == null) {
      // if none can be found, there might be none already instantiated
      // check if shortName is a known registered short name
      engine = createScriptEngine(lowerCaseShortName);
      _engines.put(lowerCaseShortName, engine);
    }
    // Runs on every call, also for cached engines, so the loader is reset each time.
    final ClassLoader classLoader = engine.getClass().getClassLoader();
    // always update the classloader of the engine
    if (ClassLoader.getSystemClassLoader() != classLoader && !JNLPCLASSLOADER_SIMPLE_NAME.equals(classLoader.getClass().getSimpleName())) {
      engine.setClassLoader(classLoader);
    }
    else {
      engine.setClassLoader(getClassLoader(null));
    }

    if (engine instanceof SetClassResolverCallback) {
      ((SetClassResolverCallback) engine).setClassResolver(Objects.requireNonNull(getClassResolver()));
    }

    // With the feature enabled each call returns a new wrapper, so callers get a different object
    // every time though the engine is shared.
    return TsFeatures.TS_182442.isEnabled() ? new PermissionsScriptEngine(getScriptPermissions(), engine) : engine;
  }

  /**
   * Instantiates the registered script engine of the given (lower case) short name.
   *
   * @throws UnsupportedScriptEngine if the engine is not known or cannot be instantiated
   */
  protected ScriptEngine createScriptEngine(final String shortName) throws UnsupportedScriptEngine {
    final ScriptEngine engine;
    final Pair<String, String> settings = getScriptEngineSettings(shortName);
    if (settings == null) {
      Logging.logWarning("script engine '" + shortName + "' not found", LOGGER);
      throw new UnsupportedScriptEngine(shortName);
    }
    Class<?> clazz;
    try {
      // A null module name selects the implementation's fallback loader.
      clazz = getClassLoader(settings.getValue()).loadClass(settings.getKey());
    } catch (final ClassNotFoundException e) {
      throw new UnsupportedScriptEngine(shortName, e);
    }
    try {
      // Needs a public no-argument constructor; a constructor that throws ends up as the cause.
      final Object instance = clazz.getDeclaredConstructor().newInstance();
      if (instance instanceof ScriptEngine) {
        engine = (ScriptEngine) instance;
      }
      else if (_javaxScriptEngineFactory != null) {
        engine = _javaxScriptEngineFactory.create(shortName, instance);
      }
      else {
        throw new UnsupportedScriptEngine(shortName + ": Unsupported script engine class " + instance.getClass().getName());
      }
    } catch (final InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
      throw new UnsupportedScriptEngine(shortName, e);
    }
    return engine;
  }

  /**
   * Returns the short names of all script engines instantiated so far.
   *
   * @return Collection containing the short names of the instantiated script engines
   */
  @Override
  public Collection<String> getEngineNames() {
    // Only engines built so far, not all registered names; a copy, so later lookups do not change
    // it.
    return new HashSet<>(_engines.keySet());
  }

  @Override
  public ScriptPermissions getScriptPermissions() {
    return ScriptPermissions.getDefault();
  }

  ClassResolver getClassResolver() {
    return null;
  }

  /**
   * Given the module name from the settings, which may be null.
   */
  protected abstract ClassLoader getClassLoader(String moduleName);

  public interface ScriptEngineFactory {
    de.galbevo.firstspirit.access.script.ScriptEngine create(String name, Object instance);
  }
}
