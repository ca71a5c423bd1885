package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Base interface for include configurations.
 *
 * <p>Implementors of this interface shall:
 * <ul>
 * <li>register themselves in {@link GomIncludeConfigurationRegistry}</li>
 * <li>provide a no-args constructor</li>
 * </ul>
 */
public interface GomIncludeConfiguration extends GomElement {

    /**
     * Requests a descriptive flattened XML document representing the configuration.
     *
     * @return {@code null} if no configuration exists; a minimalistic flattened XML document else.
     */
    String getGuiXml();

}
