/*
 * Holds the per-language settings of a date field, adding an input length and a display format
 * pattern to the label and description kept by the superclass. Each setter marks the cached hash
 * code dirty, so the inner GomDateLangHashCode recomputes it from the superclass fields plus
 * length and format, the same fields that equals compares. cloneAndComplete fills gaps from a
 * fallback entry, and verify rejects patterns that SimpleDateFormat cannot parse.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.number.PositiveInteger;

import java.text.SimpleDateFormat;

@InheritAnnotations
public class GomDateLangInfo extends DefaultGomLangInfo {
	private static final long serialVersionUID = 1L;

	private PositiveInteger _length;
	private String _format;

	public GomDateLangInfo() {
		super();
	}

	public GomDateLangInfo(final String languagecode, final String label, final String description, final PositiveInteger length, final String format) {
		super(languagecode, label, description);
		setLength(length);
		setFormat(format);
	}

	@GomDoc(description = "Defines the length to be used for input.", since = "3.0")
	public PositiveInteger getLength() {
		return _length;
	}

	public void setLength(final PositiveInteger length) {
		_length = length;
		// Invalidates the cached hash so that the next hashCode includes the new length.
		getHashCode().beDirty();
	}

	@GomDoc(description = "Defines the format to be used to display dates.", since = "3.0")
	@Default("dd.MM.yyyy, HH:mm")
	public String getFormat() {
		return _format;
	}

	public void setFormat(final String format) {
		_format = format;
		getHashCode().beDirty();
	}

	@Override
	public GomDateLangInfo cloneAndComplete(final GomLangInfo source) {
		final GomDateLangInfo langInfo = (GomDateLangInfo) super.cloneAndComplete(source);
		langInfo._format = _format;
		langInfo._length = _length;
		// Only values still null after copying are taken from the source. For example, with format
		// null here and source format dd.MM.yyyy, the clone gets dd.MM.yyyy while keeping its own
		// length.
		if (source != this && (source instanceof GomDateLangInfo)) {
			final GomDateLangInfo dateSource = (GomDateLangInfo) source;
			if (langInfo._format == null) {
				langInfo._format = dateSource._format;
			}
			if (langInfo._length == null) {
				langInfo._length = dateSource._length;
			}
		}
		return langInfo;
	}

	@Override
	public boolean equals(final Object obj, final boolean ignoreLanguage) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof GomDateLangInfo) {
			return equals((GomDateLangInfo) obj, ignoreLanguage);
		}
		return false;
	}

	protected boolean equals(final GomDateLangInfo other, final boolean contentOnly) {
		return super.equals(other, contentOnly)
				&& Objects.equal(getLength(), other.getLength())
				&& Objects.equal(getFormat(), other.getFormat());
	}

	@Override
	protected GomDateLangHashCode createHashCode() {
		// Uses the date-specific hash builder, so length and format are part of the hash.
		return new GomDateLangHashCode(7412);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty() && getLength() == null && getFormat() == null;
	}

	@Override
	public void verify() throws IllegalStateException {
		super.verify();
		if (_format != null) {
			try {
				// The instance is discarded because constructing it only checks the pattern; its
				// IllegalArgumentException is rethrown as IllegalStateException.
				new SimpleDateFormat(_format);
			} catch (final IllegalArgumentException e) {
				throw new IllegalStateException("Invalid format pattern!");
			}
		}
	}

	/**
	 * @exclude
	 */
	public class GomDateLangHashCode extends GomLangHashCode {
		private static final long serialVersionUID = 1L;

		public GomDateLangHashCode(final int initialCode) {
			super(initialCode);
		}

		@Override
		protected void append() {
			super.append();
			// Appended after the superclass fields, matching the fields that equals compares.
			append(getLength());
			append(getFormat());
		}
	}
}
