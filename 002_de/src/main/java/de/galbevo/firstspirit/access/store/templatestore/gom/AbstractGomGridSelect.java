/*
 * Works out grid dimensions for a select from the configured width and height and the number of
 * options. When only the width is known, the height is derived from the option count; when the
 * height is set, the width is raised as far as needed to fit all options.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.common.number.PositiveInteger;

public abstract class AbstractGomGridSelect extends AbstractGomSelect
{
	private PositiveInteger _gridWidth;
	private PositiveInteger _gridHeight;

	/**
	 * @return Defines the number of options per column.
	 * @since 2.0
	 */
	@GomDoc ( description = "Defines the number of options per column." , since = "2.0" )
	public PositiveInteger getGridHeight ()
	{
		return _gridHeight;
	}

	public void setGridHeight ( PositiveInteger gridHeight )
	{
		_gridHeight = gridHeight;
	}

	/**
	 * @return Defines the number of options per row.
	 * @since 2.0
	 */
	@GomDoc ( description = "Defines the number of options per row." , since = "2.0" )
	@Default (value = "2" )
	public PositiveInteger getGridWidth ()
	{
		return _gridWidth;
	}

	public void setGridWidth ( PositiveInteger gridWidth )
	{
		_gridWidth = gridWidth;
	}

	/**
	 * Without a height the width is used as given, 2 by default; with a height the width is raised
	 * to the minimum that fits every option, e.g. 10 options and height 3 give 1 + 9 / 3 = 4, so a
	 * width of 2 becomes 4.
	 */
	public int gridWidth ( OptionModel model )
	{
		// no grid height specified?
		if ( getGridHeight () == null )
			return ( getGridWidth () == null ) ? 2 : getGridWidth ().intValue ();

		// grid width defined and valid?
		final int w;
		if ( getGridWidth () == null )
			w = 2;
		else
			w = getGridWidth ().intValue ();
		final int min_w = computeOpposite ( model, getGridHeight ().intValue () );
		return ( w < min_w ) ? min_w : w;
	}

	public int gridHeight ( OptionModel model )
	{
		// Without a height it is derived from the width, e.g. 10 options and width 2 give 1 + 9 /
		// 2 = 5 rows.
		if ( getGridHeight () == null )
			return computeOpposite ( model, gridWidth ( model ) );
		return getGridHeight ().intValue ();
	}

	protected int computeOpposite ( final OptionModel model, final int side )
	{
		// Rounds size / side up for one or more options, e.g. 7 options with side 3 give 1 + 6 / 3
		// = 3; zero options give 1 + (-1) / side = 1, since integer division truncates toward
		// zero.
		return 1 + ( model.getSize () - 1 ) / side;
	}

}
