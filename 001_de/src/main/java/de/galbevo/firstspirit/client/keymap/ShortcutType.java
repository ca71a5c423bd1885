package de.galbevo.firstspirit.client.keymap;

/**
 * Unlike Shortcut.Type, this has no external string form.
 */
public enum ShortcutType {
	/**
	 * Kennzeichnet einen Keyboard Shortcut
	 */
	KEYBOARD_SHORTCUT,
	/**
	 * Kennzeichnet einen Mouse Shortcut
	 */
	MOUSE_SHORTCUT
}
