/*
 * Keeps a context's named properties, its connection and a set of environment flags, and sends
 * every log call through Logging with this class as category. Properties are read and written by
 * name, and a null value passed to setProperty removes the key rather than storing null.
 * Environment flags can only be added, through setEnv, and are queried with is. No specialists are
 * offered at this level: requestSpecialist always returns null here.
 */
package de.galbevo.firstspirit.impl.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of a ScriptContext.
 */
public class ScriptContextImpl extends AbstractSpecialistsBroker implements ScriptContext {

  /**
   * Class object handed to each Logging call as the logger category.
   */
  private static final Class<ScriptContextImpl> LOGGER = ScriptContextImpl.class;

  private Map<String, Object> _properties;
  private Connection _connection;

  /**
   * Environment variables set on this context.
   */
  private final EnumSet<BaseContext.Env> _env;

  /**
   * Standard constructor.
   */
  protected ScriptContextImpl() {
    // The protected constructor leaves the connection null until setConnection is called.
    _properties = new HashMap<String, Object>();
    _env = EnumSet.noneOf(BaseContext.Env.class);
  }


  /**
   * @param connection Connection
   * @param properties Context properties
   */
  public ScriptContextImpl(Connection connection,
                           Map<String, Object> properties) {
    _connection = connection;
    // The caller's map is kept as given, not copied, so changes made through either side are seen
    // by both, and cleanUp empties the caller's map too.
    _properties = properties;
    _env = EnumSet.noneOf(BaseContext.Env.class);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public <S> S requestSpecialist(final SpecialistType<S> type) {
    // no specialists are available here; subclasses provide them
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Connection getConnection() {
    return _connection;
  }


  /**
   * @param con Connection of this context
   */
  protected void setConnection(Connection con) {
    _connection = con;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object getProperty(String name) {
    return _properties.get(name);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setProperty(String name, Object value) {
    // A null value removes the key, e.g. setProperty("a", x) followed by setProperty("a", null)
    // leaves getProperty("a") null and "a" missing from getProperties.
    if (value == null) {
      _properties.remove(name);
    }
    else {
      _properties.put(name, value);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void removeProperty(String name) {
    _properties.remove(name);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getProperties() {
    // Returns a new array of the keys present at call time, in the map's iteration order.
    return _properties.keySet().toArray(new String[_properties.size()]);
  }




  /**
   * {@inheritDoc}
   */
  @Override
  public void logDebug(String message) {
    // Checks the level first so a disabled debug level skips the Logging call.
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug(message, LOGGER);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void logInfo(String message) {
    Logging.logInfo(message, LOGGER);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void logWarning(String message) {
    Logging.logWarning(message, LOGGER);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void logError(String message) {
    Logging.logError(message, LOGGER);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void logError(String message, Throwable ex) {
    Logging.logError(message, ex, LOGGER);
  }


  @Override
  public boolean is(final BaseContext.Env env) {
    // True only for flags added earlier through setEnv.
    return _env.contains(env);
  }

  /**
   * Set one or more Environment variables to the context.
   *
   * @param env The variable or variables
   */
  protected void setEnv(final BaseContext.Env... env) {
    // A null array is ignored; because _env is an EnumSet, adding a flag that is already present
    // changes nothing.
    if (env != null) {
      Collections.addAll(_env, env);
    }
  }


  /**
   * Clean up resources.
   */
  public void cleanUp() {
    // Only the properties are cleared; the connection and environment flags stay as they were.
    _properties.clear();
  }

}
