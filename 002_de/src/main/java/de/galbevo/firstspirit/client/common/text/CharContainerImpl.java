package de.galbevo.firstspirit.client.common.text;

/**
 * Immutable implementation of a CharContainer.
 */
public final class CharContainerImpl implements CharContainer {
	/**
	 * Die interne Repräsentation des Zeichens
	 */
	private char _c;

	/**
	 * Erzeugt einen unveränderlichen Container für ein Zeichen.
	 *
	 * @param character das Zeichen
	 * @return ein neuer Container mit dem übergebenen Zeichen
	 */
	public static CharContainerImpl create(char character) {
		return new CharContainerImpl(character);
	}

	/**
	 * Erzeugt einen unveränderlichen Container für ein Zeichen.
	 * <p/>
	 * Für Hinweise zur Verwendung siehe {@link #create(char)}.
	 *
	 * @param c das Zeichen
	 * @return ein neuer Container mit dem übergebenen Zeichen
	 */
	public static CharContainerImpl create(int c) {
		return new CharContainerImpl(c);
	}

	/**
	 * Konstruiert einen internen Container, der ein einzelnes Zeichen enthält
 	 * @param c Das Zeichen, welches in diesem Container enthalten sein soll.
	 */
	private CharContainerImpl(char c) {
		_c = c;
	}

	/**
	 * Konstruiert einen internen Container, der ein einzelnes Zeichen enthält
	 * @param i Das Zeichen, welches in diesem Container enthalten sein soll.
	 */
	private CharContainerImpl(int i) {
		// The cast keeps only the low 16 bits, so an int outside the char range wraps silently,
		// e.g. 65601 (0x10041) becomes 'A'.
		_c = (char)i;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Equal chars give equal hashes in both container classes, so a MutableCharContainer can
		// look up keys stored as CharContainerImpl.
		return (int)_c;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return {@inheritDoc}
	 */
	public char getChar() {
		return _c;
	}

	public boolean equals(Object other) {
		// Any CharContainer with the same char counts as equal, which lets a reused mutable probe
		// match immutable map keys.
		return other != null && other instanceof CharContainer && (((CharContainer) other).getChar() == _c);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param other {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public int compareTo(CharContainer other) {
		// Subtracting two chars cannot overflow an int, so the sign of the difference is a valid
		// ordering.
		return _c - other.getChar();
	}
}
