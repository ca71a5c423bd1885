package de.galbevo.firstspirit.access.admin;

import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.server.script.UnsupportedScriptEngine;

import java.util.Collection;

/**
 * Registry of all script engines supported by the system. Please note that this registry provides only
 * the engines that are usable from the server. Use of the ScriptingRegistry from
 * {@link ServerServices#getScriptingRegistry()} is more recommended.
 */
public interface ScriptEngineRegistry {

  /**
   * Returns the names of the available engines.
   *
   * @return the names of the available engines.
   */
  Collection<String> getEngineNames();

  /**
   * Returns the {@link de.galbevo.firstspirit.access.script.ScriptEngine} with the specified name or type.
   *
   * @param engine
   *          the name or type of the engine.
   * @return the script engine.
   * @throws UnsupportedScriptEngine
   *           if Engine is not supported
   */
  ScriptEngine getScriptEngine(final String engine) throws UnsupportedScriptEngine;

  /**
   * Returns the script engine matching for a specific source code.
   *
   * @param scriptSource The script source code
   * @return A matching engine for given script source or null
   */
  ScriptEngine getScriptEngineForSource(final String scriptSource);

}
