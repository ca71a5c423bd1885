/*
 * Replaces a NotifyingDate with a plain Date holding the same millisecond time, detached from the
 * original.
 */
package de.galbevo.firstspirit.generate.values;

import de.galbevo.common.event.NotifyingDate;

import java.util.Date;

class NotifyingDateConverter implements ValueConverter<NotifyingDate> {
	@Override
	public Class<NotifyingDate> getValueType() {
		return NotifyingDate.class;
	}

	@Override
	public Object convert(NotifyingDate value, Context context) {
		return new Date(value.getTime());
	}
}
