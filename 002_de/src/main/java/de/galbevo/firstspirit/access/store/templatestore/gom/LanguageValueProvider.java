/*
 * Value provider that lists the languages returned by the language agent and keys each language by
 * its abbreviation.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.List;

/**
 * Provider-implementation which gets values from all available languages.
 *
 */
/* package */ final class LanguageValueProvider implements GomIncludeValueProvider<Language> {
	@Override
	public Class<Language> getType() {
		return Language.class;
	}

	@Override
	public List<Language> getValues(SpecialistsBroker specialists) {
		return specialists.requireSpecialist(LanguageAgent.TYPE).getLanguages();
	}

	@Override
	public String getKey(Language value) {
		return value.getAbbreviation();
	}
}
