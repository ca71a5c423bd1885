/*
 * Configures a language tab in the comparison dialog. It passes the language to the superclass and
 * uses the UI agent's display name for that language as the tab text.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;

/**
 * {@link TabConfiguration} für Sprach-Tabs innerhalb des Vergleichsdialogs.
 */
public class LanguageTabConfiguration extends AbstractTabConfiguration {

	private final Language _language;

	public LanguageTabConfiguration(final SpecialistsBroker broker, final Language language) {
		super(language);
		setTabText(broker.requireSpecialist(UIAgent.TYPE).getDisplayName(language));
		_language = language;
	}

	Language getLanguage() {
		return _language;
	}

	@Override
	public TabView getView() {
		// The tab has no view of its own: this always throws, so the configuration carries only
		// the language and its label.
		throw new UnsupportedOperationException();
	}
}
