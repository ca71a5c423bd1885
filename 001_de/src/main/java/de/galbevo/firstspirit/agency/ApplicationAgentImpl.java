package de.galbevo.firstspirit.agency;

import java.util.Locale;

/**
 * A default implementation for {@link de.galbevo.firstspirit.agency.ApplicationAgent}.
 *
 * <p>Instances can be created by {@link #from(SpecialistsBroker)}.</p>
 *
 */
public class ApplicationAgentImpl implements ApplicationAgent {
	private final Locale _locale;

	public ApplicationAgentImpl(final Locale locale) {
		_locale = locale;
	}

	/**
	 * Fails through requireSpecialist when no localization agent is available; the locale is read
	 * once and never updated.
	 */
	public static ApplicationAgentImpl from(final SpecialistsBroker brocker) {
		final LocalizationAgent localizationAgent = brocker.requireSpecialist(LocalizationAgent.TYPE);
		return new ApplicationAgentImpl(localizationAgent.getLocale());
	}

	public Locale getLocale() {
		return _locale;
	}
}
