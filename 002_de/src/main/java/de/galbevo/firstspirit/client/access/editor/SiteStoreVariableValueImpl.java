/*
 * Editor value holding one string per language, stored as text inside a VAR element. When no form
 * was assigned, getForm creates and keeps a text form named ssv with languages enabled. getMatches
 * uses that form's name to decide which search clauses apply.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.SiteStoreVariableValue;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.text.Designator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class SiteStoreVariableValueImpl extends AbstractEditorValue<String> implements SiteStoreVariableValue {
	public static final String VARIABLE_KEY = "VAR";

	{
		setKey(VARIABLE_KEY);
	}

	@Override
	public Class<String> getValueType() {
		return String.class;
	}

	@Override
	public GomFormElement getForm() {
		GomFormElement form = super.getForm();
		// The form is created once and stored with setForm, so later calls return the same
		// GomText.
		if (form == null) {
			GomText textForm = new GomText();
			textForm.setName(Designator.valueOf("ssv"));
			textForm.setUseLanguages(YesNo.YES);
			form = textForm;
			setForm(textForm);
		}

		return form;
	}

	@Override
	protected String parseValue(Language language, HashMap<String, Element> attributes) {
		return parseString(attributes.get(VARIABLE_KEY));
	}

	@Override
	protected String formatValue(Language language) {
		final String value = internalGet(language);
		// A null value serialises as an empty VAR element; otherwise the text passes through
		// StringUtil.normalize.
		if(value == null) {
			return "<" + VARIABLE_KEY + "/>";
		}
		return "<" + VARIABLE_KEY + ">" + StringUtil.normalize(value) +
			"</" + VARIABLE_KEY + ">";
	}

	@Override
	public List<Match> getMatches(final Language language, final Request request) {
		final String value = internalGet(language);
		final List<Match> result = new ArrayList<Match>();
		// A null value yields no matches, even under an AND junction.
		if(value == null) {
			return result;
		}
		for(PatternClause clause : request.getClauses()) {
			// Skip this clause if it is bound to another store element attribute
			if(clause.getVariable() != null &&
				!clause.getVariable().equals(getForm().name()))
			{
				continue;
			}
			final Pattern pattern = request.toPattern(clause);
			final Matcher matcher = pattern.matcher(value);
			boolean match = matcher.find();
			// Every occurrence is reported with its offsets. Example: value "abab" with pattern
			// "ab" gives start 0 end 2, then start 2 end 4.
			if(match) {
				result.add(new Match(clause, matcher.start(), matcher.end()));
				while(matcher.find()) {
					result.add(new Match(clause, matcher.start(), matcher.end()));
				}
			} else if(request.getJunction() == Request.Junction.AND) {
				// Under AND, an applicable clause that finds nothing discards all matches
				// collected so far.
				return Collections.emptyList();
			}
		}
		return result;
	}
	
	@Override
	@Deprecated
	public Object getValue(Language language) {
		// Returns the raw string rather than the serialised markup.
		return get(language);
	}
}
