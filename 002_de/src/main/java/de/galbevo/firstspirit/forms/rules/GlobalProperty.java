package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * Global behavior/properties of this item, all of them are treated as read-only.
 */
@GwtCompatible
public enum GlobalProperty {

	/** The language of the current store, only available for group properties. */
	LANG,

	/** The master flag of the current store, only available for group properties. */
	MASTER,

	/** Translation "flag" for the current form. */
	TRANSLATED,

	/** The include flag of the current store, only available for group properties. */
	INCLUDED,

	/** The storetype of the current store. */
	STORETYPE,

	/** The elementtype of the current storetype. */
	ELEMENTTYPE,

	/** The containertype of the current storetype. */
	CONTAINERTYPE,

	/** The body of the current content creator. */
	BODY,

	/** The web flag of the current content creator. */
	WEB,

	/** The preset flag of the current storetype. */
	PRESET;


	/**
	 * Prefix under which these read-only properties are addressed, in the same way as the form
	 * container prefix.
	 */
	public static final String CONTAINER = "#global";

}
