/*
 * Shared base for shortcuts that stores a key event type, a modifier mask and a key code, and
 * answers the Shortcut accessors from them. Subclasses set the fields directly. mapOldModifiers
 * converts old-style masks to the extended DOWN masks, so values from old and new AWT APIs compare
 * equal. equals and hashCode use all three fields.
 */
package de.galbevo.firstspirit.client.keymap;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

abstract class ShortcutImpl implements Shortcut {
	/**
	 * Set to KEY_RELEASED by the no-argument constructor, which subclass constructors run
	 * implicitly.
	 */
	protected int _keyEventType;
	/**
	 * -1 marks an unset modifier mask or key code.
	 */
	protected int _modifiers = -1;
	protected int _keycode   = -1;


	/**
	 * Legt einen Keystroke ohne Attributwerte an.
	 */
	protected ShortcutImpl() {
		_keyEventType = KeyEvent.KEY_RELEASED;
	}


	@Override
	public int getKeyEventType() {
		return _keyEventType;
	}

	@Override
	public int getModifiers() {
		return _modifiers;
	}

	@Override
	public int getKeyCode() {
		return _keycode;
	}

	@Override
	public abstract boolean isKeyboardShortcut();

	/**
	 * @param modifiers Modifikationstasten
	 * @return the mask
	 */
	@SuppressWarnings({ "javadoc", "deprecation" })
	protected static int mapOldModifiers(int modifiers) {
		// Each legacy mask also sets its extended counterpart; e.g. CTRL_MASK (2) becomes 2|128 =
		// 130, and the final AND keeps only 128. Values from getModifiersEx carry only extended
		// bits, so for them just the filtering applies.
		if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		}
		if ((modifiers & KeyEvent.META_MASK) != 0) {
			modifiers |= InputEvent.META_DOWN_MASK;
		}
		if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
			modifiers |= InputEvent.CTRL_DOWN_MASK;
		}
		if ((modifiers & KeyEvent.ALT_MASK) != 0) {
			modifiers |= InputEvent.ALT_DOWN_MASK;
		}
		if ((modifiers & KeyEvent.ALT_GRAPH_MASK) != 0) {
			modifiers |= InputEvent.ALT_GRAPH_DOWN_MASK;
		}
		// Only include those modifiers we care about.
		modifiers &= InputEvent.CTRL_DOWN_MASK |
				InputEvent.META_DOWN_MASK |
				InputEvent.SHIFT_DOWN_MASK |
				InputEvent.ALT_DOWN_MASK |
				InputEvent.ALT_GRAPH_DOWN_MASK;
		// An input of -1 has every bit set and therefore maps to all five modifier masks.
		return modifiers;
	}

	/**
	 * Vergleicht Eventtyp, Tastencode und Modifikationstasten
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ShortcutImpl)) {
			return false;
		}

		final ShortcutImpl shortcut = (ShortcutImpl) o;

		// The key event type, the key code and the modifiers must all match; subclass data such as
		// a mouse button is not compared here.
		if (_keyEventType != shortcut._keyEventType) {
			return false;
		}
		if (_keycode != shortcut._keycode) {
			return false;
		}
		if (_modifiers != shortcut._modifiers) {
			return false;
		}

		return true;
	}

	/**
	 * Erzeugt einen Hashcode
	 */
	@Override
	public int hashCode() {
		// Combines the same three fields as equals, so equal shortcuts hash alike.
		int result = _keyEventType;
		result = 31 * result + _modifiers;
		result = 31 * result + _keycode;
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ShortcutImpl");
		sb.append("{_keyEventType=").append(_keyEventType);
		sb.append(", _modifiers=").append(_modifiers);
		sb.append(", _keycode=").append(_keycode);
		sb.append('}');
		// Appends the readable form produced by KeymapUtil.
		sb.append(" - ").append(KeymapUtil.getShortcutText(this));
		return sb.toString();
	}
}
