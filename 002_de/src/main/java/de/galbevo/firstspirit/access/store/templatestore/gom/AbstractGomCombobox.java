/*
 * Holds the combobox width setting and turns it into a number of characters and a prototype
 * display option. length() falls back to 20 when no width is set, and getPrototypeDisplayValue()
 * uses that number to build an option made only of 'M' characters.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.common.number.PositiveInteger;

public abstract class AbstractGomCombobox extends AbstractGomSelect
{
	private static final long serialVersionUID = 0L;

	private PositiveInteger _length;

	/**
	 * @return Defines the combobox' width as number of letters.
	 * @since 4.0
	 */
	@GomDoc ( description = "Defines the combobox' width as number of letters." , since = "4.0" )
	@Default (value = "20" )
	public PositiveInteger getLength ()
	{
		return _length;
	}

	public void setLength ( PositiveInteger length )
	{
		_length = length;
	}

	public int length ()
	{
		if ( getLength () == null )
			return 20;

		return getLength ().intValue ();
	}

	public Option getPrototypeDisplayValue ()
	{
		// The result has length() characters, for example "MMM" for a length of 3, or twenty M's
		// when no length is set.
		final int l = length ();
		final char [] value = new char [l];
		for ( int i = 0 ; i < value.length ; ++i )
			value [i] = 'M';
		return SimpleOption.valueOf ( new String ( value ) );
	}

}
