package de.galbevo.firstspirit.store.localization;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * Base implementation of {@link LocalizationContext} which delegates logging and specialist
 * requests to a {@link LocalizationBaseContext}.
 */
abstract class LocalizationContextImpl<C> implements LocalizationContext<C> {

  /**
   * Base context in use.
   */
  private final LocalizationBaseContext _baseContext;

  /**
   * The configuration to use.
   */
  private final C _configuration;

  /**
   * The source language in use.
   */
  private final Language _sourceLanguage;

  /**
   * Constructor.
   *
   * @param baseContext the base context
   * @param configuration the used configuration
   * @param sourceLanguage source language in use
   */
  public LocalizationContextImpl(final LocalizationBaseContext baseContext, final C configuration,
                                 final Language sourceLanguage) {
    // All logging, counting and specialist lookups are forwarded to this base context, so several
    // contexts sharing one base share its counters.
    _baseContext = baseContext;
    _configuration = configuration;
    _sourceLanguage = sourceLanguage;
  }

  /**
   * Returns the base context.
   *
   * @return the base context
   */
  protected LocalizationBaseContext getBaseContext() {
    return _baseContext;
  }

  @Override
  public C getConfiguration() {
    return _configuration;
  }

  @Override
  public Language getSourceLanguage() {
    return _sourceLanguage;
  }

  @Override
  public boolean is(final Env pEnv) {
    // Reports false for every environment when the base context was built from a broker alone.
    return getBaseContext().is(pEnv);
  }

  @Override
  public void logDebug(final String pMessage) {
    getBaseContext().logDebug(pMessage);
  }

  @Override
  public void logError(final String pMessage) {
    // Counting happens in the base context, so getErrorCount reflects errors logged through any
    // wrapper of the same base.
    getBaseContext().logError(pMessage);
  }

  @Override
  public void logError(final String pMessage, final Throwable pThrowable) {
    getBaseContext().logError(pMessage, pThrowable);
  }

  @Override
  public void logInfo(final String pMessage) {
    getBaseContext().logInfo(pMessage);
  }

  @Override
  public void logWarning(final String pMessage) {
    getBaseContext().logWarning(pMessage);
  }

  @Override
  public <S> S requestSpecialist(final SpecialistType<S> pType) {
    return getBaseContext().requestSpecialist(pType);
  }

  @Override
  public <S> S requireSpecialist(final SpecialistType<S> pType) throws IllegalStateException {
    return getBaseContext().requireSpecialist(pType);
  }

  @Override
  public int getErrorCount() {
    // Reads the shared counter; the value can grow while a localization is still running.
    return getBaseContext().getErrorCount();
  }

  @Override
  public int getWarningCount() {
    return getBaseContext().getWarningCount();
  }

}
