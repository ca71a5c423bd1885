/*
 * Replaces a NotifyingSet with a new HashSet holding the same elements, a snapshot detached from
 * the original set.
 */
package de.galbevo.firstspirit.generate.values;

import de.galbevo.common.event.NotifyingSet;

import java.util.HashSet;

class NotifyingSetConverter implements ValueConverter<NotifyingSet> {
	@Override
	public Class<NotifyingSet> getValueType() {
		return NotifyingSet.class;
	}

	@Override
	public Object convert(NotifyingSet value, Context context) {
		return new HashSet<Object>(value);
	}
}
