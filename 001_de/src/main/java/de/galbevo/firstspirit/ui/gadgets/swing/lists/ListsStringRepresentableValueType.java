package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;

/**
 * StringRepresentableValueType for list entries.
 * <p>Describes the type of a transferred value in a user readable form: the type display name of a {@link Reference},
 * a localized text for strings and {@link String#valueOf(Object)} otherwise.
 */
public class ListsStringRepresentableValueType implements StringRepresentableValueType {

	private final LocalizationAgent _localizationAgent;

	public ListsStringRepresentableValueType(final LocalizationAgent localizationAgent) {
		_localizationAgent = localizationAgent;
	}

	@Override
	public String toStringTypeRepresentation(final Object data) {
		// Checked before String, so a reference is always described by its own type name.
		if (data instanceof Reference) {
			return ((Reference) data).getTypeDisplayName();
		}
		else {
			// Every plain string gets the same localized type text, whatever its content; other
			// values fall back to String.valueOf.
			if(data instanceof String) {
				return  _localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
			}
			else {
				return String.valueOf(data);
			}
		}
	}
}
