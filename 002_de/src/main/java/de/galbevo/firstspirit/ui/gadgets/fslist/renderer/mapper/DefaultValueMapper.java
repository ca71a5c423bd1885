/*
 * Maps each value through one shared LabelRenderer; INSTANCE gives callers a single reusable
 * mapper.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper;

import de.galbevo.firstspirit.store.LabelRenderer;

public class DefaultValueMapper implements ValueMapper {
	public static final ValueMapper INSTANCE = new DefaultValueMapper();

	final static LabelRenderer LABEL_RENDERER = new LabelRenderer();

	@Override
	public Object mapValue(Object value) {
		return LABEL_RENDERER.mapObject( value );
	}
}
