/*
 * Formats numbers with the pattern "00.000", created on first use: 3.14159 becomes "03.142" in a
 * locale with a dot separator.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DoubleMapper implements ValueMapper {
	private NumberFormat _formatter;

	@Override
	public Object mapValue( final Object value ) {
		if( _formatter == null ) {
			_formatter = NumberFormat.getInstance();
			DecimalFormat df = (DecimalFormat) _formatter;
			df.applyPattern( "00.000" );
		}
		return _formatter.format( value );
	}
}
