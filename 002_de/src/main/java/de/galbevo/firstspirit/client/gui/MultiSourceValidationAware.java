package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Set;

/**
 * Ermöglicht das Ansprechen verschiedener Editoren direkt über die Source.
 * <p>
 * 
 */
public interface MultiSourceValidationAware {

    /**
     * Liefert zurück, wie die Validierung der Eingabe ausgefallen ist.<p>
     * Achtung: Es muss ein Validator für diesen Editor registriert sein!
     */
    ValueState getValidationState();

    /**
     * Liefert zurück, wie die Validierung der Eingabe des Formularelements, identifiziert mit <code>source</code>, ausgefallen ist.
     * <p>
     * Achtung: Es muss ein Validator für dieses Objekt registriert sein!
     * 
     * @param source Objekt, das als Source bei einem Formularelement angegeben werden kann.
     */
    ValueState getValidationState(Object source);

    /**
     * Liefert alle Quellen, die als Identifier für Editor-Elemente in diesem Formular genutzt wurden.
     */
    Set<?> getSources();

}
