/*
 * Adds a display format string to the per-language info of number fields and includes it in
 * cloning, equality, emptiness and the hash code. GomNumber reads this format when it builds a
 * DecimalFormat for a language.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.util.Objects;

/**
 * LangInfo for GomNumber.
 *
 * @see GomNumber
 */
@InheritAnnotations
public class GomNumberLangInfo extends DefaultGomLangInfo {
	private static final long serialVersionUID = 1L;

	private String _format;

	/**
	 * Initializes a new {@link GomNumberLangInfo} instance.
	 */
	public GomNumberLangInfo() {
		// empty.
	}

	/**
	 * Returns the format. The format is used to display the numbers.
	 */
	@GomDoc(description = "Defines the format to be used to display numbers.", since = "3.0")
	public String getFormat() {
		return _format;
	}

	/**
	 * Sets the format. The format is used to display the numbers.
	 * @param format the format
	 */
	public void setFormat(final String format) {
		this._format = format;
	}

	@Override
	public GomNumberLangInfo cloneAndComplete(final GomLangInfo source) {
		final GomNumberLangInfo langInfo = (GomNumberLangInfo) super.cloneAndComplete(source);

		// The clone keeps this entry's format. Only when that format is null does a different
		// GomNumberLangInfo source fill it; for example, null here and "0.00" in the source gives
		// "0.00".
		langInfo._format = this._format;
		if (source != this && source instanceof GomNumberLangInfo) {
			final GomNumberLangInfo numberSource = (GomNumberLangInfo) source;
			if (langInfo._format == null) {
				langInfo._format = numberSource._format;
			}
		}
		return langInfo;
	}

	@Override
	public boolean equals(final Object obj, final boolean ignoreLanguage) {
		if (obj == this) {
			return true;
		} else if (obj instanceof GomNumberLangInfo) {
			return equals((GomNumberLangInfo)obj, ignoreLanguage);
		}
		return false;
	}

	protected boolean equals(final GomNumberLangInfo other, final boolean ignoreLanguage) {
		// Adds a null-aware format comparison to the superclass comparison, which also receives
		// ignoreLanguage.
		return super.equals(other, ignoreLanguage) &&
			Objects.equal(getFormat(), other.getFormat());
	}

	@Override
	protected GomNumberLangHashCode createHashCode() {
		return new GomNumberLangHashCode(714);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

    @Override
    public boolean isEmpty() {
        // An empty string counts as a set format, so such an entry is not empty.
        return super.isEmpty() && getFormat() == null;
    }

	private final class GomNumberLangHashCode extends GomLangHashCode {
		private static final long serialVersionUID = 1L;

		protected GomNumberLangHashCode(final int initialCode) {
			super(initialCode);
		}

		@Override
		protected void append() {
			super.append();
			// Appends the format after the superclass values, so the format contributes to the
			// hash.
			append(getFormat());
		}
	}
}
