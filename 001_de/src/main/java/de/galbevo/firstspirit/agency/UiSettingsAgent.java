package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;

/**
 * <p>
 *   This agent grants access to ui-specific properties.
 * </p>
 */
public interface UiSettingsAgent {

    /**
     * Key for requesting this agent from a broker, as in requireSpecialist(UiSettingsAgent.TYPE).
     * The default implementation reads every value from the current GuiHost, so results follow the
     * host's state at call time and nothing is cached here.
     */
    SpecialistType<UiSettingsAgent> TYPE = new SpecialistType<UiSettingsAgent>(null) {
    };

    /**
     * Returns the value of a property on the current host of the current session.
     *
     * @param name the name of the property to retrieve, without the {@code "ui."} prefix
     * @return the value, possibly {@code null}
     * @see de.galbevo.firstspirit.access.GuiHost#getAttribute(String)
     */
    Object getUiProperty(String name);

    /**
     * Checks a language to be configured visible in the current session.
     * Visibility depends on whether it is contained in the project languages
     * and in the session-specific user-specific language configuration.
     *
     * @param language the language to be checked
     * @return {@code true}, if this language is currently configured visible.
     */
    boolean isLanguageVisible(de.galbevo.firstspirit.access.Language language);

    /**
     * Checks, if UI-Elements (i.e. the navigation nodes)
     * should be labeled by their ids instead of their
     * translated titles.
     *
     * @return {@code true}, if the unique id should be used instead
     * of the title to label tree nodes.
     * @see de.galbevo.firstspirit.access.GuiHost#showUidAsTreeLabel()
     */
    boolean useUidAsDisplayName();
}
