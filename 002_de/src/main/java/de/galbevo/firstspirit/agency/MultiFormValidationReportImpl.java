/*
 * Holds validation problems per language, keyed by language abbreviation, plus a separate meta map
 * for the sole-language entry that the constructor splits off. _languages maps abbreviations back
 * to Language objects. It is transient, so after deserialization it stays empty until
 * getLanguages(broker) refills it from the LanguageAgent. getProblems and getProblemsForMetaData
 * wrap a non-empty map in a FormValidationReportImpl and return null otherwise.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFormValidationReportImpl implements MultiFormValidationReport {

	private static final long serialVersionUID = 1L;

	private final Map<String, HashedMultiMap<String, Validation>> _problems;
	private HashedMultiMap<String, Validation> _meta;
	private transient Map<String, Language> _languages;

	public MultiFormValidationReportImpl(final Map<Language, HashedMultiMap<String, Validation>> problems) {
		// This removes the SOLE_LANGUAGE entry from the caller's own map, so the map passed in is
		// changed; if there is no such entry, _meta stays null.
		_meta = problems.remove(EditorValue.SOLE_LANGUAGE);
		_languages = new HashMap<String, Language>();
		_problems = new HashMap<String, HashedMultiMap<String, Validation>>();
		for (final Map.Entry<Language, HashedMultiMap<String, Validation>> entry : problems.entrySet()) {
			final Language language = entry.getKey();
			// Two languages with the same abbreviation collapse into one entry, and the one
			// iterated later wins.
			_problems.put(language.getAbbreviation(), entry.getValue());
			_languages.put(language.getAbbreviation(), language);
		}
	}

	@Override
	public boolean isValid() {
		// A language whose map is present but empty still counts as valid; the meta map must also
		// be null or empty.
		for (final HashedMultiMap<String, Validation> problems : _problems.values()) {
			if (!problems.isEmpty()) {
				return false;
			}
		}
		return _meta == null || _meta.isEmpty();
	}

	@Override
	public Collection<Language> getLanguages() {
		// After deserialization this is empty until getLanguages(broker) has run.
		return Collections.unmodifiableCollection(_languages.values());
	}

	@Override
	public Collection<Language> getLanguages(final SpecialistsBroker broker) {
		// The map is rebuilt only when empty; a map filled by the constructor is returned as is,
		// without checking the agent's languages. When rebuilt, only agent languages with an entry
		// in _problems are kept: for agent languages EN, DE and FR with problems for EN and FR,
		// the result is EN and FR.
		if (_languages.isEmpty()) {
			_languages = new HashMap<String, Language>();
			final LanguageAgent agent = broker.requireSpecialist(LanguageAgent.TYPE);
			final List<Language> languages = agent.getLanguages();
			for (final Language l : languages) {
				if (_problems.containsKey(l.getAbbreviation())) {
					_languages.put(l.getAbbreviation(), l);
				}
			}
		}
		return getLanguages();
	}

	@Override
	public FormValidationReport getProblems(final Language language) {
		final HashedMultiMap<String, Validation> problems = _problems.get(language.getAbbreviation());
		if (problems == null || problems.isEmpty()) {
			return null;
		} else {
			return new FormValidationReportImpl(problems);
		}
	}

	public HashedMultiMap<String, Validation> getProblemsMap(final Language language) {
		// Unlike getProblems, this returns the raw map, which may be null or empty; SOLE_LANGUAGE
		// maps to the meta problems.
		if (EditorValue.SOLE_LANGUAGE.equals(language)) {
			return _meta;
		}
		return _problems.get(language.getAbbreviation());
	}

	@Override
	public FormValidationReport getProblemsForMetaData() {
		if (_meta == null || _meta.isEmpty()) {
			return null;
		} else {
			return new FormValidationReportImpl(_meta);
		}
	}

	public void setProblemsForMetaData(HashedMultiMap<String, Validation> problems) {
		_meta = problems;
	}

	public HashedMultiMap<String, Validation> getMetaProblems() {
		return _meta;
	}

	@Override
	public String toString() {
		// The output looks like MultiFormValidationReport{(EN:{title:[v1,v2,]}),(meta:{...})},
		// with trailing commas left in place and language order following the HashMap.
		final StringBuilder builder = new StringBuilder("MultiFormValidationReport{");
		for (Map.Entry<String, HashedMultiMap<String, Validation>> entry : _problems.entrySet()) {
			builder.append('(').append(entry.getKey()).append(':');
			append(builder, entry.getValue());
			builder.append("),");
		}
		if (_meta != null) {
			builder.append("(meta:");
			append(builder, _meta);
			builder.append(')');
		}
		builder.append('}');
		return builder.toString();
	}

	private void append(StringBuilder builder, HashedMultiMap<String, Validation> map) {
		builder.append('{');
		for (String key : map.keys()) {
			builder.append(key).append(":[");
			Collection<Validation> validations = map.get(key);
			if (validations != null) {
				for (Validation validation : validations) {
					builder.append(validation).append(',');
				}
			}
			builder.append(']');
		}
		builder.append('}');
	}

	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// defaultReadObject leaves the transient field null, so it is reset to an empty map;
		// otherwise both getLanguages methods would throw a NullPointerException.
		_languages = new HashMap<String, Language>();
	}

}
