package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.text.diff.Diff;
import de.galbevo.common.text.diff.DifferenceCalculator;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.editor.TextualEditorValue;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.search.TextMatcher;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomTextualFormElement;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A simple editor value just holding a <code>String</code> to be edited.
 *
 */
public abstract class AbstractTextEditorValue<F extends AbstractGomTextualFormElement> extends AbstractEditorValue<String>
		implements TextualEditorValue, SimpleEditorValue {

	public AbstractTextEditorValue() {
		setKey("TEXT");
	}

	/**
	 * Returns the type of this editor value.
	 *
	 * @return is the type as <code>String.class</code>
	 */
	@Override
	public Class<String> getValueType() {
		return String.class;
	}

	@Override
	public F getForm() {
		return (F) super.getForm();
	}

	/**
	 * The assert only runs with assertions enabled; otherwise a missing form is returned as null.
	 */
	protected F getFormNotNull() {
		F form = getForm();
		assert form != null;
		return form;
	}

	@Override
	protected String formatValue(Language language) {
		// A null value is written as an empty TEXT element. Otherwise the normalized text is
		// wrapped in TEXT tags.
		final String value = internalGet(language);
		if (value == null) {
			return "<TEXT/>";
		}

		return "<" + "TEXT" + ">" + StringUtil.normalize(value) + "</" + "TEXT" + ">";
	}

	/**
	 * Parses a string of XML content to set the current value.
	 *
	 * @param language   is the language used to set the current value.
	 * @param attributes is the map containing key value pairs to use as value.
	 */
	@Override
	protected String parseValue(Language language, HashMap<String, Element> attributes) {
		return parseString(attributes.get("TEXT"));
	}

	/**
	 * {@inheritDoc}
	 * This method considers {@code null} and zero-length string as empty.
	 */
	@Override
	public boolean isEmpty(String value) {
		// This relies on super.isEmpty returning true for null; otherwise length() would be called
		// on null.
		return super.isEmpty(value) || value.length() == 0;
	}

	/**
	 * Returns all sequences of the current text value that match the specified
	 * request. Pattern clauses bound to a variable other than the name of this
	 * form element are ignored.
	 *
	 * @param language Language in which the operation should be executed.
	 * @param request  Request that specifies a certain search scope.
	 * @return A list containing the matches or an empty list if there are
	 * no matches.
	 */
	@Override
	public List<de.galbevo.firstspirit.access.search.Match> getMatches(
			Language language,
			Request request) {
		final String text = internalGet(language);
		// Accepts clauses bound to no variable or to this form element's name. It requires a form
		// to be present.
		final Filter<PatternClause> filter = new Filter<PatternClause>() {
			@Override
			public boolean accept(final PatternClause element) {
				final String variable = element.getVariable();
				return variable == null || variable.equals(getFormNotNull().name());
			}
		};
		return TextMatcher.findMatches(text, request, filter);
	}

	@Override
	public String getTextValue(final Language language) {
		return get(language);
	}

	@Override
	public void setValueFromText(Language language, String textValue) {
		try {
			set(language, textValue);
		} catch (InvalidValueException e) {
			// Wrapped unchecked, because the text interface does not declare
			// InvalidValueException.
			throw new InvalidValueRuntimeException(e);
		}
	}

	@Override
	public List<Difference> contrastWith(Language language, Object other) {
		// Two nulls or equal values give NONE. Only one side null gives INSERTED or DELETED.
		// Anything else gives CHANGED.
		final String me = get(language);
		final Modification modification;
		if (Objects.equal(me, other)) {
			modification = Modification.NONE;
		} else if (me == null) {
			modification = Modification.INSERTED;
		} else if (other == null) {
			modification = Modification.DELETED;
		} else {
			modification = Modification.CHANGED;
		}
		// A non-String other is diffed as empty text, as is a null own value.
		final String he = other instanceof String ? (String) other : "";
		final DifferenceCalculator calculator = new DifferenceCalculator();
		final List<Diff> diffs = calculator.compute(me == null ? "" : me, he);
		return Collections.singletonList(new Difference(new DiffContrast(diffs, me), modification));
	}

	@Override
	public List<Reference> findReferences() {
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	protected List<Reference> findReferences(String text, Language language) {
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	public Object getProperty(String value, String name, Language language)
			throws ValueValidationSupporting.UnsupportedPropertyException,
			ValueValidationSupporting.PropertiesNotSupportedException {
		if (GadgetProperty.LENGTH.hasName(name)) {
			// A null value reports length 0.
			return value == null ? 0 : value.length();
		}
		return super.getProperty(value, name, language);
	}

	@Deprecated
	@Override
	public Object getValue(Language language) {
		return get(language);
	}
}
