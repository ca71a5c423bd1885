package de.galbevo.firstspirit.ui.gadgets.aspects.synchronization;

/**
 * Interface to be implemented by {@link SettingsUpdatable} sending components to invite
 * the {@link SettingsUpdatable} receivers to update their values.
 *
 */
public interface SettingsUpdateHost {

    /**
     * Invites all potentially affected {@link SettingsUpdatable gadgets} to update their settings.
     */
    void updateSettings();

}
