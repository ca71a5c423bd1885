package de.galbevo.firstspirit.ui.util;

import de.galbevo.common.base.Logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.Icon;

/**
 * A util to interact with parts of the CMS FirstSpirit (Client) without dependencies to the deploy component 'serverUI'
 *
 */
public enum UiBridge {
	/**
	 * The enum has no constants, so it can't be instantiated and serves only as a holder for
	 * static helpers.
	 */
	;

	/**
	 * Returns the icon with the given name
	 *
	 * @param iconName the name of the icon you need
	 * @return the icon or {@code null} if the given name was wrong or
	 * if the FirstSpirit(Client)UiTools are not available.
	 */
	public static Icon getIcon(final String iconName) {
		try {
			// The class is looked up by name so this module has no compile-time dependency on the
			// client; when the class is absent, the method returns null without logging.
			final Class<?> iconLibrary = Class.forName("de.galbevo.firstspirit.client.common.icons.IconLibrary");
			final Method getIcon = iconLibrary.getMethod("getIcon", String.class);
			return (Icon) getIcon.invoke(null, iconName);
		} catch (ClassNotFoundException e) {
			// Ignore the exception. No FSUITools.
		} catch (NoSuchMethodException e) {
			Logging.logDebug("Cannot find getter for icons", UiBridge.class);
		} catch (IllegalAccessException e) {
			Logging.logDebug("No access to the getter for icons", UiBridge.class);
		} catch (InvocationTargetException e) {
			Logging.logDebug("Faild invoking getter for icons ", UiBridge.class);
		}

		// Every failure path ends here, so callers must be ready for null.
		return null;
	}
}
