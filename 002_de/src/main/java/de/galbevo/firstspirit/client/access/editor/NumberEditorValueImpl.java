/*
 * Stores one number per language as a FIG element and converts it between stored text, editor
 * input, search matches, index data and diffs. NumberParser reads stored values and picks Long or
 * Double by whether the text contains a decimal point. A value in the older NUM element is read
 * with the language's DecimalFormat instead. Locale-aware parsing and formatting, and the minimum
 * and maximum bounds, come from the GomNumber form, or from a default-constructed GomNumber when
 * no form is set. formatValue writes Number.toString, which is the plain form NumberParser reads
 * back.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.text.diff.Diff;
import de.galbevo.common.text.diff.DifferenceCalculator;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.editor.NumberEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Default implementation of a {@link NumberEditorValue}.
 * The values will be stored in the following format:
 * {@code <FIG>[value]</FIG>}
 */
public class NumberEditorValueImpl extends AbstractEditorValue<Number> implements NumberEditorValue, SimpleEditorValue {
	/**
	 * Class handed to Logging as the log category; it is not a logger object.
	 */
	private static final Class<?> LOGGER = NumberEditorValueImpl.class;

	/**
	 * Resource keys for validation messages; ERROR_NOT_A_NUMBER is also the message of the
	 * IllegalArgumentException thrown by convertIfPossible.
	 */
	public static final String ERROR_BELOW_MINIMUM = "fs-resource.access.editor.BelowMinimumError";
	public static final String ERROR_ABOVE_MAXIMUM = "fs-resource.access.editor.AboveMaximumError";
	public static final String ERROR_NOT_A_NUMBER = "fs-resource.access.editor.NotANumber";

	/**
	 * Parses stored number values.
	 */
	private enum NumberParser {
		/**
		 * Single shared parser for the locale-independent stored form, used by parseValue and
		 * setValueFromText.
		 */
		INSTANCE;

		private static final Pattern COLON_PATTERN = Pattern.compile(",");

		/**
		 * Text without a '.' becomes a Long, e.g. "42" gives 42L; text with a '.' becomes a
		 * Double, e.g. "42.5" gives 42.5. Malformed text makes the Long or Double constructor
		 * throw NumberFormatException.
		 */
		public Number parse(String value) throws NumberFormatException {
			value = cleanNumberString(value);
			// <FIG>42</FIG> or <FIG>42.5</FIG>
			if (value.indexOf('.') < 0) {
				return new Long(value);
			} else {
				return new Double(value);
			}
		}

		/**
		 * Strings shorter than five characters, or without a comma, are returned unchanged;
		 * otherwise every comma is removed, so "1,234,567" becomes "1234567" and parses as a Long.
		 */
		private String cleanNumberString(String numberString) {
			if (numberString.length() < 5) {
				return numberString;
			}
			final int i = numberString.indexOf(',');
			if (i < 0) {
				return numberString;
			}
			// strip comma separators
			return COLON_PATTERN.matcher(numberString).replaceAll("");
		}
	}

	public NumberEditorValueImpl() {
		setKey("FIG");
	}

	@Override
	public Class<Number> getValueType() {
		return Number.class;
	}

	@Override
	public void validate(final Language language, final Number value) throws InvalidValueException {
		// The superclass checks run first, and empty values skip the range checks. The minimum is
		// tested before the maximum, and the thrown exception carries the violated bound,
		// formatted for the language, as its value parameter.
		super.validate(language, value);
		if (!isEmpty(value)) {
			final GomNumber form = getFormNotNull();
			if (form.isBelowMinimum(value)) {
				final InvalidValueException e =
						new InvalidValueException(this, ERROR_BELOW_MINIMUM, "Value must not be less than ${value}!");
				e.addParameter("value", form.formatNumber(language.getAbbreviation(), form.min()));
				throw e;
			}
			if (form.isAboveMaximum(value)) {
				final InvalidValueException e =
						new InvalidValueException(this, ERROR_ABOVE_MAXIMUM, "Value must not exceed ${value}!");
				e.addParameter("value", form.formatNumber(language.getAbbreviation(), form.max()));
				throw e;
			}
		}
	}

	/**
	 * Looks the format up by the abbreviation of getMappedLanguage(language), not by the
	 * abbreviation of the language passed in.
	 */
	protected DecimalFormat getDecimalFormat(Language language) {
		return getFormNotNull().getDecimalFormat(getMappedLanguage(language).getAbbreviation());
	}

	@Override
	public GomNumber getForm() {
		return (GomNumber) super.getForm();
	}

	/**
	 * Returns a new default GomNumber when no form is set, so formatting, parsing and bound checks
	 * can run without null checks.
	 */
	private GomNumber getFormNotNull() {
		final GomNumber form = getForm();
		if (form == null) {
			return new GomNumber();
		} else {
			return form;
		}
	}

	@Override
	protected Number parseValue(final Language language, final HashMap<String, Element> attributes) {
		final Element element = attributes.get("FIG");
		// A missing FIG element marks the older NUM form, whose text is locale-formatted and is
		// therefore parsed with the language's DecimalFormat rather than with NumberParser.
		boolean legacyStorageFormat = element == null;
		String numberString;
		if (legacyStorageFormat) {
			// legacy format stored in a NUM element
			numberString = parseString(attributes.get("NUM"));
		} else {
			numberString = parseString(element);
		}
		if (StringUtil.isEmpty(numberString))
			return null;
		// Any parse failure, including a NumberFormatException from NumberParser, is logged at
		// debug level and yields null, so an unreadable stored value reads as empty.
		try {
			if (legacyStorageFormat) {
				NumberFormat format = getDecimalFormat(language);
				return format.parse(numberString);
			}
			return NumberParser.INSTANCE.parse(numberString);
		} catch (ParseException e) {
			if (Logging.isDebugEnabled(LOGGER))
				Logging.logDebug("cannot format '" + numberString + "'", e, LOGGER);
			return null;
		} catch (RuntimeException e) {
			if (Logging.isDebugEnabled(LOGGER))
				Logging.logDebug("cannot format '" + numberString + "'", e, LOGGER);
			return null;
		}
	}

	@Override
	protected String formatValue(Language language) {
		Number number = internalGet(language);
		// An empty value is still written as an empty FIG element, so the stored form keeps the
		// FIG format.
		if (number == null)
			return "<FIG/>";
		return "<FIG>" + number.toString() + "</" + "FIG" + '>';
	}

	@Override
	protected Number convertIfPossible(final Language language, Object value) throws IllegalArgumentException {
		// Editor input strings are parsed by the form using the language abbreviation, unlike
		// setValueFromText, which uses the locale-independent NumberParser.
		if (value instanceof String) {
			try {
				return getFormNotNull().parseNumber(language.getAbbreviation(), (String) value);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(ERROR_NOT_A_NUMBER);
			}
		} else {
			return super.convertIfPossible(language, value);
		}
	}

	@Override
	public List<Match> getMatches(Language language, Request request) {
		Number number = internalGet(language);
		List<Match> matches = new ArrayList<Match>();
		if (number != null) {
			// The number is formatted with the language's DecimalFormat, and each applicable
			// clause must match that whole string, so a match always spans the full text.
			final String m = getDecimalFormat(language).format(number);
			for (final PatternClause clause : request.getClauses()) {
				final String var = clause.getVariable();
				// Clauses without a variable apply to every value; the others apply only when they
				// name this form. Under an AND junction a single failing applicable clause empties
				// the result; under other junctions failing clauses are simply skipped.
				if (var == null || var.equals(getFormNotNull().name())) {
					final Pattern pattern = request.toPattern(clause);
					final Matcher matcher = pattern.matcher(m);
					final boolean match = matcher.matches();
					if (match) {
						matches.add(new Match(clause, matcher.start(), matcher.end()));
					} else if (request.getJunction() == Request.Junction.AND) {
						return Collections.emptyList();
					}
				}
			}
		}
		return matches;
	}

  @Override
  public void appendIndexData(ValueIndexer indexer, final Language language, final boolean recursive) {
    final Number number = internalGet(language);
    if (number != null) {
      // Indexed as a number under the value field; nothing is indexed for an empty value.
      indexer.appendNumber("value", number);
    }
  }

  @Override
	public List<Difference> contrastWith(Language language, Object other) throws IllegalArgumentException {
		Number number = internalGet(language);
		GomNumber form = getFormNotNull();
		// Both sides are rendered with the form's number format for the diff text; a null number,
		// or an other that is not a Number, becomes an empty string.
		String me = number == null ? "" : form.formatNumber(language.getAbbreviation(), number);
		String he = other instanceof Number ? form.formatNumber(language.getAbbreviation(), (Number) other) : "";
		final Modification modification;
		// Equal values, including both null, give NONE; only this side null gives INSERTED; only
		// other null gives DELETED; anything else gives CHANGED, so 5L against the String "5"
		// counts as CHANGED.
		if (Objects.equal(number, other)) {
			modification = Modification.NONE;
		} else if (number == null) {
			modification = Modification.INSERTED;
		} else if (other == null) {
			modification = Modification.DELETED;
		} else {
			modification = Modification.CHANGED;
		}
		DifferenceCalculator calculator = new DifferenceCalculator();
		List<Diff> diffs = calculator.compute(me, he);
		// The diff runs from this value's text to the other's, and the contrast is anchored on
		// this value's text.
		return Collections.singletonList(new Difference(new DiffContrast(diffs, me), modification));
	}

	@Override
	public String getTextValue(Language language) {
		// Reads through get rather than internalGet and returns Number.toString, which
		// setValueFromText can parse back.
		final Number number = get(language);
		if (number == null)
			return null;
		return number.toString();
	}

	@Override
	public void setValueFromText(Language language, String text) {
		// Null text clears the language. Otherwise a NumberFormatException becomes an
		// IllegalArgumentException, and an InvalidValueException from set becomes an
		// InvalidValueRuntimeException.
		if (text == null) {
			clear(language);
		} else {
			try {
				set(language, NumberParser.INSTANCE.parse(text));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot parse '" + text + "'");
			} catch (InvalidValueException e) {
				throw new InvalidValueRuntimeException(e);
			}
		}
	}

	/**
	 * Numbers point to no other elements, so both variants return the shared empty reference list.
	 */
	@Override
	public List<Reference> findReferences() {
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	protected List<Reference> findReferences(Number element, Language language) {
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	@Deprecated
	public Object getValue(Language language) {
		return get(language);
	}
}
