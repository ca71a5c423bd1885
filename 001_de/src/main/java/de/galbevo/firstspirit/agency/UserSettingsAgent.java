package de.galbevo.firstspirit.agency;

/**
 * <p>
 *   This agent grants access to current user specific properties, settings
 * </p>
 */
public interface UserSettingsAgent {

    /**
     * Key for requesting this agent from a broker. In the default implementation, listeners are
     * held weakly, so the caller must keep its own reference for notifications to continue.
     */
    SpecialistType<UserSettingsAgent> TYPE = new SpecialistType<UserSettingsAgent>(null) {
    };

    /**
     * Adds a {@link Listener} on user-specific settings to this agent.
     *
     * @param listener the listener to be added.
     */
    void addListener(final Listener listener);

    /**
     * A listener on events of the <code>UserSettingsAgent</code>.
     */
    public interface Listener {

        /**
         * Indicates a change on the languages visible in the user-config property dialog.
         */
        void onVisibleLanguagesChange();

        /**
         * A basic implementation of the {@code Listener} interface, which can be sub-classed
         * rather than implementing {@code Listener} itself.
         */
        public abstract class Adapter implements Listener {

            /**
             * Indicates a change on the languages visible in the user-config property dialog.
             */
            @Override
            public void onVisibleLanguagesChange() {
            }

        }

    }

}
