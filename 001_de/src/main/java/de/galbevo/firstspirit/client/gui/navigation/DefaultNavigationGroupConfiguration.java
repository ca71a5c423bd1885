package de.galbevo.firstspirit.client.gui.navigation;

import javax.swing.Icon;

/**
 * Standardimplementation der Konfiguration von Navigationsgruppen.
 */
public class DefaultNavigationGroupConfiguration implements NavigationGroupConfiguration {

	private final Icon _icon;
	private final Icon _headerIcon;
	private final String _text;
	private final boolean _pluggable;

	/**
	 * Erstellt eine Standardnavigationsgruppenkonfiguration.
	 *
	 * @param icon Icon
	 * @param headerIcon Icon für den Header
	 * @param text Text
	 */
	public static DefaultNavigationGroupConfiguration create(Icon icon, Icon headerIcon, String text) {
		// Configurations made this way cannot be combined.
		return create(icon, headerIcon, text, false);
	}

	/**
	 * Erstellt eine Standardnavigationsgruppenkonfiguration.
	 *
	 * @param icon Icon
	 * @param headerIcon Icon für den Header
	 * @param text Text
	 * @param pluggable gibt an, ob die Konfiguration kombinierbar ist.
	 */
	public static DefaultNavigationGroupConfiguration create(Icon icon, Icon headerIcon, String text, boolean pluggable) {
		return new DefaultNavigationGroupConfiguration(icon, headerIcon, text, pluggable);
	}

	private DefaultNavigationGroupConfiguration(final Icon icon, final Icon headerIcon, final String text,
	                                            final boolean pluggable) {
		_icon = icon;
		_headerIcon = headerIcon;
		_text = text;
		_pluggable = pluggable;
	}


	@Override
	public Icon getIcon(final boolean selected) {
		// When not selected, the header icon is also used as the normal icon.
		return selected ? _icon : _headerIcon;
	}

	@Override
	public Icon getHeaderIcon() {
		return _headerIcon;
	}

	@Override
	public String getText() {
		return _text;
	}

	@Override
	public boolean isCombinable() {
		// Reports the pluggable flag given to create.
		return _pluggable;
	}
}
