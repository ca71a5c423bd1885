package de.galbevo.firstspirit.client.gui;

/**
 * Listener für Validierungsergebnisse von Formularelementen.
 */
public interface MultiSourceValidationListener {

    /**
     * This is called with the form whose validation result changed.
     */
    void onValidation(MultiSourceValidationAware event);

}
