package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.admin.ScriptEngineRegistry;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.server.script.ScriptPermissions;
import de.galbevo.firstspirit.server.script.UnsupportedScriptEngine;

import java.util.Collection;

/**
 * Manages script engine configuration.
 */
@PublicManager
public interface ScriptEngineManager extends ScriptEngineRegistry {

  String NAME = "ScriptEngineManager";

  /**
   * Name of the policy file that holds script permissions.
   */
  String SCRIPT_POLICY_FILE_NAME = "fs-script.policy";

  /**
   * Engine name used when no other engine is selected; it pairs with the class name below.
   */
  String DEFAULT_SCRIPT_ENGINE_NAME = "beanshell";
  /**
   * Fully qualified class name, so it is resolved by name rather than by a compile-time reference;
   * renaming that class requires updating this string.
   */
  String DEFAULT_SCRIPT_ENGINE_CLASS = "de.galbevo.firstspirit.server.script.BeanshellScriptEngine";

  /**
   * Gets the settings of the specified scripting engine.
   * @return The settings as a pair of strings.
   */
  Pair<String, String> getScriptEngineSettings(String engineName);

  /**
   * Gets the scripting engine responsible for the specified code.
   *
   * @param code The source code to evaluate.
   * @return The engine responsible for the code.
   */
  @Override
  ScriptEngine getScriptEngineForSource(final String code);

  /**
   * @see de.galbevo.firstspirit.access.admin.ScriptEngineRegistry#getScriptEngine(String)
   * @throws UnsupportedScriptEngine If the script engine is not supported.
   */
  @Override
  ScriptEngine getScriptEngine(final String name) throws UnsupportedScriptEngine;

  /**
   * Returns a listing of the engine symbolic names; the symbolic names may be passed to {@link #getScriptEngine(String)}.
   * @return The scripting engine symbolic names.
   */
  @Override
  Collection<String> getEngineNames();

  /**
   * Returns the script permissions.
   *
   * @return The script permissions.
   */
  ScriptPermissions getScriptPermissions();
}
