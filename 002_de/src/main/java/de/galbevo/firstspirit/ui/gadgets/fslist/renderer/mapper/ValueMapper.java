/*
 * Converts one value into another, such as cell values into display text.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper;

public interface ValueMapper {
	public Object mapValue( final Object value );
}
