package de.galbevo.firstspirit.client.common.text;

import java.io.Writer;
import java.util.Map;

/**
 * Interface, das die Ersetzung von Zeichen durch Zeichenfolgen bereitstellt.
 * Hier ist es möglich, Zeichen wie das Dollarzeichen mit einer entsprechenden
 * Zeichenfolge zu ersetzen bzw. umgekehrt.
 */
public interface CharacterReplacer {

	/**
	 * Dient dem Ersetzen von Zeichnen in einem String durch die hinterlegte Ersetzung.
	 *
	 * @param text String, welcher verändert werden soll
	 * @return ersetzter String
	 */
	public String processText(String text);

	/**
	 * Dient dem Ersetzen von Zeichnen in einem String durch die hinterlegte Ersetzung.
	 *
	 * @param text String, welcher verändert werden soll
	 * @return ersetzter String-Puffer
	 */
	public StringBuffer processText(CharSequence text);

	/**
	 * Der Writer dient dem Ersetzen von Zeichen in einem String durch die hinterlegte Ersetzung
	 * auf einem laufenden Datenstrom.
	 * <p/>
	 * Der Datenstrom reicht an das Ziel <code>out</code> weiter.
	 *
	 * @param out Ziel
	 * @return Erzeugter Writer
	 */
	public Writer getWriter(Writer out);

	/**
	 * Der Writer dient dem Ersetzen von Zeichen in einem String durch die hinterlegte Ersetzung
	 * auf einem laufenden Datenstrom.
	 * <p/>
	 * Der Datenstrom reicht an das Ziel <code>out</code> weiter.
	 * <p/>
	 * Beim Komprimieren wird gepufferter Whitespace erst mit dem nächsten Nicht-Whitespace-Zeichen
	 * bzw. beim Schließen des Writers auf das Ziel geschrieben.
	 *
	 * @param out                 Ziel
	 * @param compressWhiteSpaces Ist <code>true</code>, wenn Whitespace zu einem Leerzeichen komprimiert werden soll
	 * @return Erzeugter Writer
	 */
	public Writer getWriter(Writer out, boolean compressWhiteSpaces);

	/**
	 * Liefert die dem CharacterReplacer zugrunde liegende Map zurück. Sie dient als Suchtabelle
	 * für Zeichen und entsprechende Ersetzungen.
	 * <p/>
	 * Die Map ist unveränderlich, Änderungen werden mit einer Ausnahme quittiert.
	 *
	 * @return Die Map, welche im CharacterReplacer enthalten ist
	 */
	public Map<CharContainer, String> getMap();
}
