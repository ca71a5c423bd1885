package de.galbevo.firstspirit.ui;

/**
 * Global set-up of the JIDE components (code editor, diff panes) used by the client.
 */
public final class Jide {

	/**
	 * Not instantiable; the class only offers the static set-up.
	 */
	private Jide() {
	}

	/**
	 * Prepares the JIDE components before the first one is created. The components in use
	 * (com.jidesoft.editor / com.jidesoft.diff) are plain Swing components that need no global
	 * set-up; no licence data is registered here.
	 */
	public static void setUp() {
		// nothing to prepare
	}
}
