package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.common.number.PositiveInteger;

/**
 * Base of the text input form elements: width and maximum input length.
 */
public abstract class AbstractGomTextualFormElement extends AbstractGomFormElement
{
	private static final long serialVersionUID = 1L;

	private PositiveInteger _length;
	private PositiveInteger _maxInputLength;

	@GomDoc ( description = "Defines the field's width as number of letters." , since = "2.0" )
	public PositiveInteger getLength ()
	{
		return _length;
	}

	public void setLength ( PositiveInteger length )
	{
		_length = length;
	}

	@GomDoc ( description = "Maximum number of letters that can be entered." , since = "4.0" )
	public PositiveInteger getMaxInputLength ()
	{
		return _maxInputLength;
	}

	public void setMaxInputLength ( PositiveInteger maxInputLength )
	{
		_maxInputLength = maxInputLength;
	}

	/**
	 * @return the width in letters, <code>defaultLength</code> if none is given
	 */
	public int length ( int defaultLength )
	{
		// An unset width falls back to the caller's default. Example: length(20) is 20 when no
		// width is configured.
		return ( getLength () == null ) ? defaultLength : getLength ().intValue ();
	}

	/**
	 * @return the maximum input length, <code>defaultLength</code> if none is given
	 */
	public int maxInputLength ( int defaultLength )
	{
		// The same fallback as length(int): an unset maximum gives the caller's default.
		return ( getMaxInputLength () == null ) ? defaultLength : getMaxInputLength ().intValue ();
	}
}
