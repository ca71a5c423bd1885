/*
 * Stores the editor's per-language value as an XML element named SIMPLE_EDITOR_CONTENT. parseValue
 * reads that element from the map it receives, and formatValue writes it back, producing an empty
 * element when the value is empty. The deprecated getValue and setValue methods forward to get,
 * set and clear. getForm narrows the form type to GomFSEditorContent, which getMaxRows reads.
 */
package de.galbevo.firstspirit.opt.examples.simpleeditor;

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

public class FSEditorContentValueImpl extends AbstractEditorValue<java.lang.Object> implements FSEditorValue {
	protected Object parseValue(final Language language, final HashMap<String, Element> map) {
		final Element element = map.get(SIMPLE_EDITOR_CONTENT_ELEMENT);
		// If the element is missing, the parsed value is null.
		return element != null ? parseString(element) : null;
	}

	protected String formatValue(final Language language) {
		final Object value = internalGet(language);

		// An empty value serializes as <SIMPLE_EDITOR_CONTENT/>.
		if (isEmpty(value)) {
			return "<" + SIMPLE_EDITOR_CONTENT_ELEMENT + "/>";
		}

		Logging.logDebug("### formatValue() , language:" + language
				+ " <" + SIMPLE_EDITOR_CONTENT_ELEMENT + '>' + value + "</" + SIMPLE_EDITOR_CONTENT_ELEMENT + '>', FSEditorContentValueImpl.class);

		// The text is normalized by XmlUtilities before being embedded. For example, the value abc
		// becomes <SIMPLE_EDITOR_CONTENT>abc</SIMPLE_EDITOR_CONTENT>.
		return "<" + SIMPLE_EDITOR_CONTENT_ELEMENT + '>' + XmlUtilities.normalizeText(String.valueOf(value)) + "</" + SIMPLE_EDITOR_CONTENT_ELEMENT + '>';
	}

	@NotNull
	public Class<java.lang.Object> getValueType() {
		Logging.logDebug("### getValueType()", FSEditorContentValueImpl.class);
		return java.lang.Object.class;
	}

	@NotNull
	public List<Match> getMatches(Language language, Request request) {
		final List<Match> list = new ArrayList<Match>();
		list.add(new Match(new PatternClause("the SearchString"), 0, 1));
		Logging.logDebug("### getMatches()", FSEditorContentValueImpl.class);
		return list;
	}

	@Deprecated
	public java.lang.Object getValue(Language language) {
		Logging.logDebug("### getValue()", FSEditorContentValueImpl.class);
		return get(language);
	}

	@Deprecated
	public void setValue(Language language, java.lang.Object value) {
		Logging.logDebug("### setValue()", FSEditorContentValueImpl.class);
		// A null value clears the language instead of storing null.
		if (value == null) {
			clear(language);
		} else {
			try {
				set(language, value);
			} catch (InvalidValueException e) {
				// The checked exception is wrapped because this method declares none.
				throw new InvalidValueRuntimeException(e);
			}
		}
	}

	public GomFSEditorContent getForm() {
		// The cast relies on the form having been created from GomFSEditorContent.
		return (GomFSEditorContent) super.getForm();
	}

	public int getMaxRows() {
		Logging.logDebug("### getMaxRows()", FSEditorContentValueImpl.class);
		if (getForm().getMaxRows() != null) {
			return getForm().getMaxRows().intValue();
		}
		// When the form has no row count, 1 is used.
		return 1;
	}
}
