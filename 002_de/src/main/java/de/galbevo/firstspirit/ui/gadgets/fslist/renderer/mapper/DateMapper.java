/*
 * Turns a cell value into display text. The Long.MAX_VALUE sentinel becomes a localized "unknown"
 * message, strings pass through unchanged, and other values go through the default-locale
 * date-time format. The formatter is created on the first call, while the localization agent is
 * required at construction.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.text.DateFormat;

public class DateMapper implements ValueMapper {
	private DateFormat _formatter;
	private final LocalizationAgent _localizationAgent;

	public DateMapper( final SpecialistsBroker specialistsBroker ) {
		_localizationAgent = specialistsBroker.requireSpecialist( LocalizationAgent.TYPE );
	}

	@Override
	public Object mapValue( final Object value ) {
		if( _formatter == null ) {
			_formatter = DateFormat.getDateTimeInstance();
		}
		if( value instanceof Long && Long.MAX_VALUE == (Long) value ) {
			return _localizationAgent.getMessage( "fs-resource.fs.client.gui.tree.store.contentstore.Renderer_Unknown" );
		}
		if( value instanceof String ) {
			return value;
		}
		// DateFormat accepts a Date or a Number of milliseconds and throws
		// IllegalArgumentException for other types.
		return _formatter.format( value );
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append( "DateMapper" );
		sb.append( "{_formatter=" ).append( _formatter );
		sb.append( ", _localizationAgent=" ).append( _localizationAgent );
		sb.append( '}' );
		return sb.toString();
	}
}
