package de.galbevo.firstspirit.client.keymap;

/**
 * Implementations compare by value. ShortcutImpl reports -1 from getModifiers and getKeyCode when
 * unset.
 */
public interface Shortcut {

	/**
	 * Liefert den Typ des Events
	 *
	 * @return die ID des {@link KeyEvent Eventtypes}
	 */
	int getKeyEventType();

	/**
	 * Liefert die Modifikationstasten zu einem Ereignis
	 */
	int getModifiers();

	/**
	 * Liefert den Code der Taste
	 */
	int getKeyCode();

	boolean isKeyboardShortcut();

	boolean isEmpty();

	@Override
	boolean equals(Object o);

	@Override
	int hashCode();

	/**
	 * Repraesentiert den Typ des Shortucts
	 */
	public static enum Type {
		/**
		 * Kennzeichnet einen Mouse Shortcut
		 */
		MOUSE_SHORTCUT("mouse-shortcut"),
		/**
		 * Kennzeichnet einen Keyboard Shortcut
		 */
		KEYBOARD_SHORTCUT("keyboard-shortcut");

		private final String _shortcutType;

		private Type(final String shortcutType) {
			_shortcutType = shortcutType;
		}

		public String getType() {
			return _shortcutType;
		}

		/**
		 * Matches the external form such as "mouse-shortcut", not the constant name. The match is
		 * case-sensitive, and null gives false.
		 */
		public static boolean contains(final String name) {
			for (final Type type : Type.values()) {
				if (type.getType().equals(name)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * This is a debug form; getType gives the external string.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Type");
			sb.append("{_shortcutType='").append(_shortcutType).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}
}
