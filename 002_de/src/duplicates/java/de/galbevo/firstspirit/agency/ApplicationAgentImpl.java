/*
 * Holds a locale fixed at construction and returns it as the application locale; from() reads that
 * locale once from the LocalizationAgent the given broker must supply.
 */
package de.galbevo.firstspirit.agency;

import java.util.Locale;

/**
 * Default implementation of {@link ApplicationAgent}.
 *
 * @see ApplicationAgent
 */
public class ApplicationAgentImpl implements ApplicationAgent {

  private final Locale _locale;

  public ApplicationAgentImpl(final Locale locale) {
    _locale = locale;
  }

  public static ApplicationAgentImpl from(final SpecialistsBroker broker) {
    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    return new ApplicationAgentImpl(localizationAgent.getLocale());
  }

  @Override
  public Locale getLocale() {
    return _locale;
  }
}
