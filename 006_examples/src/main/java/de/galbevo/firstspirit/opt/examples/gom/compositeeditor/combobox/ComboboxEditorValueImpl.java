/*
 * Stores the combobox editor's value per language as XML under the EXAMPLE_GOMCOMBOBOX constant's
 * tag. parseValue reads the element's text, and formatValue writes the value as that element's
 * text. The deprecated getValue and setValue pass through to get, set and clear, and getForm hands
 * back the GomCombobox form.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox;

import de.galbevo.common.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class ComboboxEditorValueImpl extends AbstractEditorValue<Object> implements ComboboxEditorValue {
	protected Object parseValue(final Language language, final HashMap<String, Element> content) {
		// A missing element gives null, which reads as no value.
		final Element element = content.get(EXAMPLE_GOMCOMBOBOX);
		return element != null ? parseString(element) : null;
	}
	
	protected String formatValue(final Language language) {
		final Object value = internalGet(language);
		if (isEmpty(value)) {
			return "<" + EXAMPLE_GOMCOMBOBOX + "/>";
		}
		Logging.logDebug("### formatValue() " + ", language:" + language + " <" + EXAMPLE_GOMCOMBOBOX + '>' + value + "</" + EXAMPLE_GOMCOMBOBOX + '>',
				ComboboxEditorValueImpl.class);
		// The value goes in through plain string concatenation: a saved index 3 is written with 3
		// as the element text, which ComboboxGuiEditor.adopt later parses back into an int.
		return "<" + EXAMPLE_GOMCOMBOBOX + ">" + value + "</" + EXAMPLE_GOMCOMBOBOX + '>';
	}

	@NotNull
	public Class<Object> getValueType() {
		return Object.class;
	}

	@NotNull
	public List<? extends Match> getMatches(final Language language, final Request searchRequest) {
		List<Match> list = new ArrayList<Match>();
		list.add(new Match(new PatternClause("the SearchString"), 0, 1));
		Logging.logDebug("### getMatches()", ComboboxEditorValueImpl.class);
		return list;
	}

	@Deprecated
	public Object getValue(final Language language) {
		return get(language);
	}

	@Deprecated
	public void setValue(final Language language, final Object value) {
		// Null clears the language; an InvalidValueException from set is rethrown as the unchecked
		// InvalidValueRuntimeException.
		if (value == null) {
			clear(language);
		} else {
			try {
				set(language, value);
			} catch (InvalidValueException e) {
				throw new InvalidValueRuntimeException(e);
			}
		}
	}

	@Override
	public GomCombobox getForm() {
		return (GomCombobox) super.getForm();
	}
}
