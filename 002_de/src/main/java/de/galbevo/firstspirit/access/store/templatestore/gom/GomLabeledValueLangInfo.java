package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.text.LanguageAbbreviation;

/**
 * Contains language dependent information for labeled values.
 * Extends the default language information with the ignore property.
 */
@InheritAnnotations
public class GomLabeledValueLangInfo extends DefaultGomLangInfo {
	private static final long serialVersionUID = 1L;

	private YesNo _ignore;


	/**
	 * Parameterless constructor.
	 */
	public GomLabeledValueLangInfo() {
	}


	/**
	 * Constructs a new {@code GomLabeledValueLangInfo} for the specified language without label or description.
	 *
	 * @param lang the language
	 */
	public GomLabeledValueLangInfo( LanguageAbbreviation lang)
	{
		super( lang );
	}


	/**
	 * Constructs a new {@code GomLabeledValueLangInfo} with the specified language and label.
	 *
	 * @param lang the language
	 * @param label the label
	 */
	public GomLabeledValueLangInfo( String lang, String label ) {
		super( lang, label, null );
	}


	/**
	 * Constructs a new {@code GomLabeledValueLangInfo} with the specified language, label and ignore flag.
	 * @param lang the language
	 * @param label the label
	 * @param ignored the ignore flag
	 */
	public GomLabeledValueLangInfo( String lang, String label, boolean ignored ) {
		super( lang, label, null );
		// The two-argument constructors leave the flag null, so the default applies; this one
		// always stores an explicit YES or NO.
		this._ignore = YesNo.from( ignored );
	}


    /**
     * Returns, if the associated value should be ignored for this language.
     */
    @GomDoc(description = "Indicates the value to be ignored for this language.", since = "4.0")
    @Default("NO")
    public YesNo getIgnore() {
        return _ignore;
    }


    /**
     * Sets, if the associated value should be ignored for this language.
     *
     * @param ignored <code>YES</code> to ignore the value.
     */
    public void setIgnore( final YesNo ignored ) {
        this._ignore = ignored;
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
	public GomLabeledValueLangInfo cloneAndComplete( final GomLangInfo source ) {
		final GomLabeledValueLangInfo langInfo = (GomLabeledValueLangInfo) super.cloneAndComplete( source );
		// Start from this instance's flag, then fill a missing flag from another labeled source.
		langInfo._ignore = this._ignore;
		// When the source is this instance or another language info type, the flag from this
		// instance is kept.
		if( source != this && source instanceof GomLabeledValueLangInfo ) {
			final GomLabeledValueLangInfo valueSource = (GomLabeledValueLangInfo) source;
			if( langInfo._ignore == null ) {
				langInfo._ignore = valueSource._ignore;
			}
		}
		return langInfo;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		// Counts as empty only when the inherited fields are empty and no ignore flag is set, so
		// an explicit NO keeps the info from being empty.
		return super.isEmpty() && this.getIgnore() == null;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Leaves out the ignore flag, which is allowed: instances that are equal are also equal
		// without the flag, so their hashes still agree.
		return super.hashCode();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( final Object obj, final boolean ignoreLanguage ) {
		// Only another labeled value info can be equal, and then the ignore flag must also match.
		if( obj == this ) {
			return true;
		}
		if( obj instanceof GomLabeledValueLangInfo ) {
			return this.equals( (GomLabeledValueLangInfo) obj, ignoreLanguage );
		}
		return false;
	}


	/**
	 * Returns {@code true}, if the supplied instance equals this one, including the ignore flag.
	 *
	 * @param other The other instance
	 * @param ignoreLanguage {@code true} if the language should be ignored
	 * @return {@code true} if this element <code>equals()</code> other
	 */
	protected boolean equals( final GomLabeledValueLangInfo other, final boolean ignoreLanguage ) {
		return super.equals( other, ignoreLanguage ) && Objects.equal( this.getIgnore(), other.getIgnore() );
	}


	/**
	 * Returns <code>true</code>, if the associated value should be ignored for this language.
	 *
	 * @return <code>true</code>&nbsp;if the value should be ignored, otherwise <code>false</code>
	 */
	public boolean ignore() {
		// A null flag counts as not ignored, which agrees with the default of NO.
		return YesNo.YES.equals( this._ignore );
	}

}
