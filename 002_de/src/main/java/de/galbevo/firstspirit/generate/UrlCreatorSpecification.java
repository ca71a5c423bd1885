package de.galbevo.firstspirit.generate;

import java.util.Map;

/**
 *
 * Contains information about creating an {@link UrlCreator}.
 *
 */
public interface UrlCreatorSpecification
{
    /**
     * Returns the name of this URL creator specification.
     *
     * @return The name.
     */
    String getName();

    /**
     * Creates a new URL creator for this URL creator specification and with the default parameters.
     *
     * @return The created URL creator.
     */
    UrlCreator createUrlCreator();

    /**
     * Creates a new URL creator for this URL creator specification, merging the default parameters with the given custom parameters.
     *
     * @param parameters The custom parameters to use.
     *
     * @return The created URL creator.
     */
    UrlCreator createUrlCreator(Map<String, String> parameters);

    /**
     * Creates a new URL factory (part of the URL creator) for this URL creator specification.
     *
     * @return the created URL factory or <code>null</code> if none is configured.
     */
    UrlFactory createUrlFactory();

    /**
     * Returns the configured settings.
     *
     * @return An immutable map with the configured parameters.
     */
    Map<String, String> getSettings();

    /**
     * Returns the legacy class name or <code>null</code>.
     *
     * @return class name from old-style URLCreator declarations
     */
    String getLegacyClassName();

    /**
     * Returns the {@code visible} attribute, defaulting to {@code true}.
     *
     * @return boolean value representing the visibility of the URL creator
     */
    boolean isVisible();
}
