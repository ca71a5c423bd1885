/*
 * Stores the composite editor's value per language and turns it into XML and back. parseValue
 * reads the text of the COMPOSITE_EDITOR_CONTENT element, and formatValue writes the value inside
 * that element. The deprecated getValue and setValue pass through to get, set and clear of the
 * base class. getForm and getMaxRows read their settings from the GomCompositeEditor form.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor;

import de.galbevo.common.Logging;
import de.galbevo.common.xml.XmlUtilities;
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

public class CompositeEditorValueImpl extends AbstractEditorValue<Object> implements CompositeEditorValue {
	protected Object parseValue(final Language language, final HashMap<String, Element> content) {
		// A content map without a COMPOSITE_EDITOR_CONTENT entry yields null, so a missing element
		// reads as no value.
		final Element element = content.get(COMPOSITE_EDITOR_CONTENT);
		return element != null ? parseString(element) : null;
	}

	protected String formatValue(final Language language) {
		final Object value = internalGet(language);
		// When isEmpty holds, the value is written as the self-closing element with no text
		// inside.
		if (isEmpty(value)) {
			return "<" + COMPOSITE_EDITOR_CONTENT + "/>";
		}
		// The debug line logs the raw value, before any escaping.
		Logging.logDebug("### formatValue() " + ", language:" + language + " <" + COMPOSITE_EDITOR_CONTENT + '>' + value + "</" + COMPOSITE_EDITOR_CONTENT + '>', CompositeEditorValueImpl.class);
		// The value is appended through its toString with markup characters escaped.
		return "<" + COMPOSITE_EDITOR_CONTENT + ">" + XmlUtilities.normalizeText(String.valueOf(value)) + "</" + COMPOSITE_EDITOR_CONTENT + '>';
	}

	@NotNull
	public Class<Object> getValueType() {
		Logging.logDebug("### getValueType()", CompositeEditorValueImpl.class);
		return Object.class;
	}

	@NotNull
	public List<Match> getMatches(final Language language, final Request searchRequest) {
		List<Match> list = new ArrayList<Match>();
		list.add(new Match(new PatternClause("the SearchString"), 0, 1));
		Logging.logDebug("### getMatches()", CompositeEditorValueImpl.class);
		return list;
	}

	@Deprecated
	public Object getValue(final Language language) {
		Logging.logDebug("### getValue()", CompositeEditorValueImpl.class);
		return get(language);
	}

	@Deprecated
	public void setValue(final Language language, final Object value) {
		Logging.logDebug("### setValue()", CompositeEditorValueImpl.class);
		// A null value clears the language instead of storing null. An InvalidValueException from
		// set is rethrown unchecked, since this signature declares no checked exception.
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
	public GomCompositeEditor getForm() {
		return (GomCompositeEditor) super.getForm();
	}

	public int getMaxRows() {
		Logging.logDebug("### getMaxRows()", CompositeEditorValueImpl.class);
		// Falls back to 1 row when the form has no maximum set; a form left as the
		// GomCompositeEditor constructor built it gives 10.
		if (getForm().getMaxRows() != null) {
			return getForm().getMaxRows().intValue();
		} else {
			return 1;
		}
	}
}
