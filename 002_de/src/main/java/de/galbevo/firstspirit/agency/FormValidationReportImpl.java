/*
 * Validation report for one form that groups validation problems by gadget name, taken from a
 * multimap, and renders their messages in a requested display language.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FormValidationReportImpl
	implements FormValidationReport
{
private final static long serialVersionUID = 1L;

	private final Map<String, Collection<Validation>> _problems = new HashMap<String, Collection<Validation>>();

	FormValidationReportImpl(HashedMultiMap<String, Validation> problems)
	{
	// Each entry is appended to the list for its key: (a,v1), (b,v2), (a,v3) gives a→[v1,v3] and
	// b→[v2].
	for (Map.Entry<String, Validation> entry : problems.entries())
		{
		final String key = entry.getKey();
		if (!_problems.containsKey(key))
			_problems.put(key, new ArrayList<Validation>());

		final Collection<Validation> validations = _problems.get(key);
		validations.add(entry.getValue());
		}
	}

	@Override
	public Set<String> getGadgets()
	{
	// Read-only view backed by the map's key set.
	return Collections.unmodifiableSet(_problems.keySet());
	}

	@Override
	public Collection<String> getMessages(String gadget, Language displayLanguage)
	{
	final Collection<Validation> validations = _problems.get(gadget);
	// An unknown gadget gives an empty list, never null, and displayLanguage is not used in that
	// case.
	if (validations == null || validations.isEmpty())
		return Collections.emptyList();
	else
		{
		final List<String> messages = new ArrayList<String>();
		// The language abbreviation is passed to each Validation to get its message.
		final String lang = displayLanguage.getAbbreviation();
		for (Validation validation : validations)
			{
			messages.add(validation.getMessage(lang));
			}
		return messages;
		}
	}
}
