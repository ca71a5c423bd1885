package de.galbevo.common.gui;

import java.util.MissingResourceException;

/**
 * Interface für Lokalisierungen von Texten.
 */
public interface Localizer {
	/**
	 * @param key
	 * @param parameters
	 * @return Den lokalisierten Message mittels bundle.getString(key) oder formatMessage(bundle.getString(key), parameters)
	 * @throws java.util.MissingResourceException
	 *
	 */
	public String getMessage(final String key, final String... parameters) throws MissingResourceException;

	/**
	 * Liefert den Schlüssel selbst; ab dem ersten Unterstrich werden Unterstriche durch Leerzeichen ersetzt.
	 */
	public enum KeyIdentityLocalizer implements Localizer {
		INSTANCE;

		@Override
		public String getMessage(final String key, final String... parameters) throws MissingResourceException {
			final int underscoreIndex = key.indexOf('_');
			if (underscoreIndex != -1) {
				// The substring keeps the first underscore, so the result starts with a space:
				// "menu_file_open" gives " file open". Parameters are ignored.
				return key.substring(underscoreIndex).replace('_', ' ');
			}
			return key;
		}
	}
}
