/*
 * Describes a number input field whose values are either whole numbers (LONG, the default) or
 * decimals (DOUBLE). Text goes through parseNumber into a Number and back through formatNumber.
 * Both use a DecimalFormat built on each call from the language's format string, or from the
 * default pattern with the JVM default locale's symbols. isValid then checks a value against the
 * field's type and its min and max, which are stored as Doubles and become the full long or double
 * range when unset.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

/**
 * Number form field.
 *
 * @since 3.0
 */
@GomDoc(description = "Number form field.", since = "3.0")
public class GomNumber extends GomText {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_NUMBER";

	private NumberType _type;
	private Double _min;
	private Double _max;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@GomDoc(description = "Maximum value of the number.", since = "3.0")
	public Double getMax() {
		return _max;
	}

	/**
	 * Sets the maximum value.
	 */
	public void setMax(final Double max) {
		this._max = max;
	}

	@GomDoc(description = "Minumum value of the number.", since = "3.0")
	public Double getMin() {
		return _min;
	}

	/**
	 * Sets the minimum value.
	 */
	public void setMin(final Double min) {
		this._min = min;
	}

	@GomDoc(description = "Type to be used for the number.", since = "3.0")
	@Default("LONG")
	public NumberType getType() {
		return _type;
	}

	public void setType(final NumberType type) {
		this._type = type;
	}

	@Override
	@InheritAnnotations
	@Mandatory
	public GomNumberLangInfos getLangInfos() {
		// Created on first access and stored, so this getter never returns null.
		if (_languageInfos == null) {
			_languageInfos = new GomNumberLangInfos();
			_languageInfos.setGomElementTag("LANGINFOS");
		}
		return (GomNumberLangInfos) _languageInfos;
	}

	@Override
	public TextDisplayMode getPassword() {
		// Numbers are always displayed in plain text
		return TextDisplayMode.PLAIN;
	}

	@Override
	public PositiveInteger getMaxInputLength() {
		return null;
	}

	@Override
	public List<TransferType<?>> getTransferTypes(final SpecialistsBroker broker) {
		return null;
	}

	public NumberType type() {
		// An unset type means LONG, and every other type-dependent method reads the type through
		// here.
		return getType() == null ? NumberType.LONG : getType();
	}

	public Number min() {
		final Double min = getMin();
		switch (type()) {
		case LONG:
			// The cast drops the fraction toward zero, so a min of 2.9 becomes 2 and -2.9 becomes
			// -2.
			return min == null ? Long.MIN_VALUE : Long.valueOf((long) min.doubleValue());
		case DOUBLE:
			// -Double.MAX_VALUE is the lowest finite double, whereas Double.MIN_VALUE would be the
			// smallest positive one.
			return min == null ? -Double.MAX_VALUE : min;
		default:
			throw new IllegalStateException("Illegal type '" + type() + "'!");
		}
	}

	public Number max() {
		final Double max = getMax();
		switch (type()) {
		case LONG:
			return max == null ? Long.MAX_VALUE : Long.valueOf((long) max.doubleValue());
		case DOUBLE:
			return max == null ? Double.MAX_VALUE : max;
		default:
			throw new IllegalStateException("Illegal type '" + type() + "'!");
		}
	}

	public DecimalFormat getDecimalFormat(final String lang) {
		String formatString;
		formatString = null;
		final GomNumberLangInfo langInfo = getLangInfos().resolve(lang);
		if (langInfo != null) {
			formatString = langInfo.getFormat();
		}
		final DecimalFormat format = createDecimalFormat(formatString);
		// Whole-number fields show no fraction digits, whatever the format string allows.
		if (type() == NumberType.LONG) {
			format.setMaximumFractionDigits(0);
		}
		return format;
	}

	private DecimalFormat createDecimalFormat(final String formatString) {
		final DecimalFormat format;
		if (formatString == null || formatString.length() == 0) {
			format = new DecimalFormat();
			format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.getDefault()));
		} else {
			format = new DecimalFormat(formatString, new DecimalFormatSymbols(Locale.getDefault()));
		}
		return format;
	}

	public Number parseNumber(final String lang, final String string) throws NumberFormatException {
		// Empty input is not an error: it yields null, which isValid accepts only when allowsEmpty
		// is true.
		if (string == null || string.length() == 0) {
			return null;
		}
		final DecimalFormat format = getDecimalFormat(lang);
		// For LONG, "12.5" parses as 12 and stops at index 2, so the check below rejects it.
		format.setParseIntegerOnly(this.type() == NumberType.LONG);
		final ParsePosition pos = new ParsePosition(0);
		final Number number = format.parse(string, pos);

		// The whole string must be consumed: for "12abc", parsing stops at index 2, short of the
		// length 5, so this throws.
		if (number == null || pos.getIndex() == 0 || pos.getIndex() < string.length()) {
			throw new NumberFormatException("Not a  valid number: '" + string + "'!");
		}

		if (this.type() == NumberType.DOUBLE) {
			// Counts digits after the last decimal separator, up to an 'E' exponent if one appears
			// after the first character.
			final int trenner = string.lastIndexOf(format.getDecimalFormatSymbols().getDecimalSeparator());
			final int exponent = string.indexOf('E');
			final int ende = (exponent > 0 ? exponent : string.length());
			final int fractions = format.getMaximumFractionDigits();
			// With 3 allowed fraction digits and '.' as the separator, "1.2345" gives separator 1
			// and end 6, and 6 > 1+3+1 throws. "1.234" ends at 5 and passes.
			if ((trenner != -1) && (ende > (trenner + fractions + 1))) {
				throw new NumberFormatException("Must not exceed " + fractions + " fractions!");
			}
		}

		return number;
	}

	public String formatNumber(final String lang, final Number number) {
		if (number == null) {
			return "";
		}
		switch (type()) {
		case LONG:
			// Each type formats through the matching primitive, so a Double given to a LONG field
			// is cut to its whole part first.
			return getDecimalFormat(lang).format(number.longValue());
		case DOUBLE:
			return getDecimalFormat(lang).format(number.doubleValue());
		default:
			throw new IllegalStateException("Illegal type '" + type() + "'!");
		}
	}

	public boolean isValid(final Number number) {
		if (number == null) {
			// A missing value passes only when the field may be left empty.
			return allowsEmpty();
		}

		return !(isInvalidType(number) || isBelowMinimum(number) || isAboveMaximum(number));
	}

	public boolean isInvalidType(final Number number) {
		// Only LONG fields check the class. DecimalFormat.parse returns a Double for values
		// outside the long range, which this flags.
		return type() == NumberType.LONG && !(number instanceof Long);
	}

	public boolean isBelowMinimum(final Number number) {
		switch (type()) {
		case LONG:
			// Both sides are compared as longs, so a fractional value is cut before the
			// comparison.
			return number.longValue() < min().longValue();
		case DOUBLE:
			return number.doubleValue() < min().doubleValue();
		default:
			throw new IllegalStateException("Illegal type '" + type() + "'!");
		}
	}

	public boolean isAboveMaximum(final Number number) {
		switch (type()) {
		case LONG:
			return number.longValue() > max().longValue();
		case DOUBLE:
			return number.doubleValue() > max().doubleValue();
		default:
			throw new IllegalStateException("Illegal type '" + type() + "'!");
		}
	}
}
