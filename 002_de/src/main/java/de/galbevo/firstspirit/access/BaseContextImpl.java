package de.galbevo.firstspirit.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Collections;
import java.util.EnumSet;

/**
 * Base implementation of a context
 *
 */
public class BaseContextImpl implements BaseContext {

  /**
   * The class object serves as the logging category.
   */
  private static final Class<BaseContextImpl> LOGGER = BaseContextImpl.class;

  private final SpecialistsBroker _broker;
  private final EnumSet<BaseContext.Env> _env;

  /**
   * Constructor
   *
   * @param broker the broker to use for accessing additional resources
   */
  protected BaseContextImpl(final SpecialistsBroker broker) {
    _broker = broker;
    // A new context has no environment, so is() returns false until environments are added.
    _env = EnumSet.noneOf(BaseContext.Env.class);
  }

  /**
   * Creates a new context for the given broker with the given {@link Env environment}.
   * <p/>
   * Further environments can be added by calling {@link #addEnv(Env...)} afterwards.
   *
   * @param broker the broker to use for accessing additional resources
   * @param env    the environment of the new context
   * @return a context using the given <code>broker</code> and the specified environments.
   */
  public static BaseContextImpl createContext(final SpecialistsBroker broker, final BaseContext.Env... env) {
    BaseContextImpl context = new BaseContextImpl(broker);
    context.addEnv(env);
    return context;
  }

  /**
   * Creates a new context for the given broker whose environment checks are delegated to the given <code>envDelegate</code>.
   *
   * @param broker      the broker to use for accessing additional resources
   * @param envDelegate the context answering the environment checks
   * @return a context using the given <code>broker</code> and the environments of the given <code>envDelegate</code>.
   */
  public static BaseContextImpl createContext(final SpecialistsBroker broker, final BaseContext envDelegate) {
    // Only is() is overridden, so addEnv and addAll on this context change _env but have no effect
    // on the answers it gives.
    return new BaseContextImpl(broker) {
      @Override
      public boolean is(final Env env) {
        return envDelegate.is(env);
      }
    };
  }

  /**
   * Creates a new BaseContext for the broker. It additionally requests the ContextAgent to derive the environment.
   *
   * @param broker the broker to be used in creating the new BaseContext
   * @return context
   */
  public static BaseContextImpl deriveContextWithEnvironment(final SpecialistsBroker broker) {
    final BaseContextImpl context = new BaseContextImpl(broker);
    // Without a ContextAgent the context is returned with an empty environment.
    final ContextAgent contextAgent = broker.requestSpecialist(ContextAgent.TYPE);
    if (contextAgent != null) {
      context.addAll(contextAgent.getEnvironment());
    }
    return context;
  }

  @Override
  public void logDebug(final String message) {
    // The level is checked before logging. Error messages below are always logged, with no level
    // check.
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug(message, LOGGER);
    }
  }

  @Override
  public void logInfo(final String message) {
    if (Logging.isInfoEnabled(LOGGER)) {
      Logging.logInfo(message, LOGGER);
    }
  }

  @Override
  public void logWarning(final String message) {
    if (Logging.isWarnEnabled(LOGGER)) {
      Logging.logWarning(message, LOGGER);
    }
  }

  @Override
  public void logError(final String message) {
    Logging.logError(message, LOGGER);
  }

  @Override
  public void logError(final String message, final Throwable ex) {
    Logging.logError(message, ex, LOGGER);
  }

  @Override
  public <S> S requestSpecialist(final SpecialistType<S> type) {
    // A context without a broker yields null for every specialist.
    return _broker != null ? _broker.requestSpecialist(type) : null;
  }

  @Override
  public <S> S requireSpecialist(final SpecialistType<S> type) throws IllegalStateException {
    // A context without a broker cannot satisfy requireSpecialist and always throws.
    if (_broker != null) {
      return _broker.requireSpecialist(type);
    }
    throw new IllegalStateException("No specialist found for '" + type + "'!");
  }

  @Override
  public boolean is(final Env env) {
    return _env.contains(env);
  }

  /**
   * Adds environments to this base context.
   *
   * @param env the new environments
   */
  public void addEnv(final Env... env) {
    // A null array is ignored and duplicate entries collapse in the EnumSet. A null entry inside
    // the array throws NullPointerException.
    if (env != null) {
      Collections.addAll(_env, env);
    }
  }

  /**
   * Adds multiple environments to this base context at once.
   *
   * @param envs the new environments
   */
  public void addAll(final EnumSet<Env> envs) {
    // A null set is ignored.
    if (envs != null) {
      _env.addAll(envs);
    }
  }

}
