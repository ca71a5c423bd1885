package de.galbevo.firstspirit.client.common.text;

/**
 * Interface eines Containers für einzelne Zeichen.
 */
public interface CharContainer extends Comparable<CharContainer> {

    /**
     * Liefert das Zeichen zurück.
     *
     * @return das Zeichen
     */
    public char getChar();
}
