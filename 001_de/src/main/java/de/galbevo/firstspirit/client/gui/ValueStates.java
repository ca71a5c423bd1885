/*
 * Turns a validation state into a localized description: WARN and ERROR each fetch their own
 * message through the broker's LocalizationAgent, and every other state gives an empty string.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

/**
 * Hilfsmethoden zu {@link ValueState}.
 */
public enum ValueStates {
    /**
     * The enum has no constants, so it cannot be instantiated and serves only as a holder of
     * static methods.
     */
    ;

    /**
     * Finde einen Text für einen Wertstatus.
     * @param valueState Eingetragener Wertstatus
     * @return Beschreibungstext für den Wertstatus
     */
    public static String getMessageForState( final ValueState valueState, final SpecialistsBroker broker )
    {
        // Switching on a null state throws NullPointerException.
        switch ( valueState )
        {
            case WARN:
                return broker.requireSpecialist( LocalizationAgent.TYPE )
                    .getMessage( "fs-resource.fs.client.gui.rules.release_violations" );
            case ERROR:
                return broker.requireSpecialist( LocalizationAgent.TYPE )
                    .getMessage( "fs-resource.fs.client.gui.rules.save_violations" );
            case INFO:
            case OK:
            default:
                break;
        }
        return "";
    }

}
