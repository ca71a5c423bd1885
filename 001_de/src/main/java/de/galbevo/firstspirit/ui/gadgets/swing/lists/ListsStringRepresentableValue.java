package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValue;

/**
 * StringRepresentableValue for list entries.
 * A {@link Reference} is represented by its display name, any other object by {@link String#valueOf(Object)}.
 */
public class ListsStringRepresentableValue implements StringRepresentableValue {

	@Override
	public String toStringRepresentation(Object data) {
		// References use their display name; null and all other objects go through String.valueOf,
		// so null becomes "null".
		if (data instanceof Reference) {
			return ((Reference) data).getDisplayName();
		}
		return String.valueOf(data);
	}
}
