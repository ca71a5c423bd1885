package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.common.text.CharacterReplacer;

/**
 * {@link Specialist} for retrieving UidUtil operations that differ for Connection consumers inside this local client.
 */
public interface UidAgent {

    /** {@link #TYPE SpecialistType} for clients */
    public static final SpecialistType<UidAgent> TYPE = new SpecialistType<UidAgent>() {};

    /**
     * Provides Replacer instances with respect to the parameter trimDiacritics.
     *
     * @param trimDiacritics if true the diacritics in replacement will be replaced as well, e.g. 'Ó' ==> 'o';
     *                       if false just the source letter itself is returned, e.g. 'Ó' ==> 'Ó'
     * @return CharacterReplacer instance with respect to the parameter trimDiacritics
     */
    public CharacterReplacer getCharacterReplacer(final boolean trimDiacritics);

}
