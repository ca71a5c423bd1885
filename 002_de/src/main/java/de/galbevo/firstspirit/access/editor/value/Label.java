package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;

/**
 * Interface to a multi lang label.
 */
public interface Label {

    /**
     * Try getting a label.
     *
     * @param lang   language to get the according label from
     * @return the label if defined or null if there is no label defined for the requested language.
     */
    @ApiDoc(
             comment = "Try getting a label.",
             since = "4.0.30"
    )
    String getLabel(Language lang);

    /**
     * Convenience method to get a label based on a language abbreviation. The implementation looks
     * up an appropriate language by abbreviation.
     *
     * @param langAbbreviation abbreviation of the language to get the label from
     */
    @ApiDoc(
             comment = "Convenience method to get a label based on a language abbreviation.",
             since = "4.0.30"
    )
    String getLabel(String langAbbreviation);

    /**
     * Set the label for the specified language.
     *
     * @param lang language to set the according label to
     * @param label the label value
     */
    @ApiDoc(
             comment = "Set the label for the specified language.",
             since = "4.0.30"
    )
    void putLabel(Language lang, String label);

    /**
     * Convenience method to put a label based on a language abbreviation. The implementation looks up an appropriate language by abbreviation.
     *
     * @param langAbbreviation abbreviation of the language to set the label to
     * @param label the label value
     */
    @ApiDoc(
             comment = "Convenience method to put a label based on a language abbreviation.",
             since = "4.0.30"
    )
    void putLabel(String langAbbreviation, String label);
}
