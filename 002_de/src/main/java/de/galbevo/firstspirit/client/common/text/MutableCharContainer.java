package de.galbevo.firstspirit.client.common.text;

/**
 * Veränderbarer Container für ein einzelnes Zeichen.
 */
public class MutableCharContainer
    implements CharContainer {
	/** interne representationen des characters */
	private char _c;

	/**
	 * Erstell einen leeren Container.
	 */
	public MutableCharContainer() {
	}

	/**
	 * Erstellt einen Container für das Zeichen <code>c</code>.
	 *
	 * @param c das Zeichen
	 */
	public MutableCharContainer(char c) {
		_c = c;
	}

	/**
	 * Liefert das Zeichen zurück.
	 *
	 * @return Zeichen
	 */
	public char getChar()
	{
		return _c;
	}

	/**
	 * Setzt das Zeichen.

	 * @param c Neues Zeichen
	 */
	public void setChar(char c) {
		// The char can change after the container was used as a key, so only use instances as
		// temporary lookup probes and never store them in a hash map.
		_c = c;
	}

	/**
	 * Setzt den Char.
	 * <p/>
	 * Für Hinweise zur Verwendung siehe {@link #setChar(char)}.
	 *
	 * @param c Zeichen
	 */
	public void setChar(int c) {
		_c = (char) c;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param other {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public int compareTo(CharContainer other) {
		return _c - other.getChar();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return {@inheritDoc}
	 */
	public int hashCode() {
		// Hash equals the char value, consistent with CharContainerImpl, so the two kinds
		// interoperate as map keys.
		return (int) _c;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param other {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean equals(Object other) {
		return other != null && other instanceof CharContainer && (((CharContainer) other).getChar() == _c);
	}
}
