package de.galbevo.firstspirit.base.store;

import com.google.common.annotations.GwtCompatible;

/**
 * Die Store-Arten.
 *
 */
@GwtCompatible
public enum StoreType
{

	/**
	 * Seitenstore
	 */
	PAGE,

	/**
	 * Contentstore
	 */
	CONTENT,

	/**
	 * Sitestore
	 */
	SITE,

	/**
	 * Mediastore
	 */
	MEDIA,

	/**
	 * Templatestore
	 */
	TEMPLATE,

	/**
	 * Globalstore
	 */
	GLOBAL;

	/**
	 * Liefert das 1. Zeichen des Namens zurück.
	 *
	 * @return Das erste Zeichen des Namens. Beispielweise 'P' für PAGE oder 'C' für CONTENT.
	 */
	public char getTypeChar()
	{
		return _typeChar;
	}

	/**
	 * Liefert den Namen dieses Stores. Beispielsweise "templatestore" für {@link StoreType#TEMPLATE}.
	 */
	@findbugs.SuppressWarnings("DM_CONVERT_CASE")
	public String getName()
	{
		// For example, TEMPLATE gives "templatestore". Lower-casing uses the default locale.
		return toString().toLowerCase() + "store";
	}

	/**
	 * Liefert das StoreType Enum für den angegebenen Namen zurück.
	 * Groß-/Kleinschreibung wird ignoriert, eine Endung 'store' wird entfernt.
	 *
	 * @param name Name
	 * @return StoreType Enum für den Namen
	 * @throws NullPointerException     Wenn der Name <code>null</code> ist.
	 * @throws IllegalArgumentException Wenn zum Namen kein StoreType vorhanden ist.
	 */
	@findbugs.SuppressWarnings("DM_CONVERT_CASE")
	public static StoreType forName(String name) throws IllegalArgumentException
	{
		if (name == null) {
			throw new NullPointerException("store-name must not be null!");
		}
		name = name.toUpperCase();
		if (name.endsWith("STORE")) {
			// Removes the five letters of "STORE", so "templateStore" becomes "TEMPLATESTORE" and
			// then "TEMPLATE".
			name = name.substring(0, name.length() - 5);
		}
		// Any name that matches no constant makes valueOf throw IllegalArgumentException.
		return StoreType.valueOf(name);
	}

	private char _typeChar;

	{
		// Runs once per constant when the enum is initialised, after its name is set. The letters
		// are P, C, S, M, T and G, all different. A new constant that starts with one of these
		// letters would share its char.
		_typeChar = name().charAt(0);
	}
}
