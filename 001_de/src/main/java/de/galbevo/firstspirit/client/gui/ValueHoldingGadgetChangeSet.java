package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * Ein ChangeSet, das zusätzlich die geänderten Werte enthält.
 */
public interface ValueHoldingGadgetChangeSet extends GadgetChangeSet
{
    /**
     * Returns null both for an unset value and for a value set to null; isSet tells the two apart.
     */
    Object getValue(GadgetIdentifier identifier);

    /**
     * Gibt zurück, ob ein Wert gesetzt wurde.
     * Das Ergebnis von {@link #getValue(GadgetIdentifier)} reicht nicht aus, denn Werte dürfen {@code null} sein.
     * @param identifier identifier des Gadgets dem der Wert gehört.
     * @return {@code true} wenn der Wert gesetzt wurde, ansonsten {@code false}
     */
    boolean isSet(GadgetIdentifier identifier);

    /**
     * Gibt zurück, ob der Wert sprachunabhängig ist.
     * @param identifier identifier des Gadgets dem der Wert gehört.
     * @return {@code true} falls der Wert sprachunabhängig ist, ansonsten {@code false}
     */
    boolean isLanguageIndependent(GadgetIdentifier identifier);

}
