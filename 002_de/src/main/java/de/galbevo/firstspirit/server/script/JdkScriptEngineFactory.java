/*
 * Turns a loaded javax.script object into the registry's engine type. An engine is wrapped
 * directly, and a factory is first asked for a new engine.
 */
package de.galbevo.firstspirit.server.script;

@SuppressWarnings("WeakerAccess")
public final class JdkScriptEngineFactory implements ScriptEngineRegistryImpl.ScriptEngineFactory {

  @Override
  public de.galbevo.firstspirit.access.script.ScriptEngine create(final String name, final Object instance) {
    if (instance instanceof javax.script.ScriptEngine) {
      return new JdkScriptEngine(name, (javax.script.ScriptEngine) instance);
    }
    if (instance instanceof javax.script.ScriptEngineFactory) {
      return new JdkScriptEngine(name, ((javax.script.ScriptEngineFactory) instance).getScriptEngine());
    }
    // Any other object is rejected, with the registered name and the object's runtime class in the
    // message.
    throw new IllegalArgumentException(name + ": Unsupported script engine class " + instance.getClass().getName());
  }
}
