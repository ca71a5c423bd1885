package de.galbevo.firstspirit.access.project;

import de.galbevo.firstspirit.client.common.text.CharacterReplacer;

import java.io.Serializable;

/**
 * Represents a character conversion table for use with a single conversion.
 *
 *
 */
public interface ConversionTable extends Serializable {

    /**
     * Return the name of this conversion table.
     *
     * @return name of this conversion table.
     */
    String getName();

    /**
     * Return the conversion table.
     *
     * @return the conversion table.
     */
    String getTable();

    /**
     * Returns the converter for this conversion table.
     *
     * @param toGlobal
     *            if <code>true</code>, the converter will convert from the local character encoding to the global character
     *            encoding; if <code>false</code>, it will convert from the global character encoding to the local character
     *            encoding.
     * @return the converter for this conversion table.
     */
    CharacterReplacer getCharacterReplacer(final boolean toGlobal);
}
