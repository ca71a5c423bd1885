package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;

import java.util.Optional;

/**
 * Additional context information for a single
 * {@link UrlSupporting URL calculation.}
 */
public interface UrlGenerationContext {

  /**
   * Returns a Builder for {@link UrlGenerationContext} instances.
   *
   * @return a builder to create URL contexts.
   */
  static Builder builder() {
    // Every builder is a fresh BuilderImpl, so values set on one builder never leak into another.
    return new UrlGenerationContextImpl.BuilderImpl();
  }

  /**
   * The {@link UrlCreator} that should be used.
   *
   * @return the UrlCreator that should be used to create URLs.
   */
  UrlCreator getUrlCreator();

  /**
   * The {@link UrlCreatorProvider} associated with this calculation.
   * @return the UrlCreatorProvider that is associated with this calculation.
   */
  UrlCreatorProvider getUrlCreatorProvider();

  /**
   * Get an attribute from the additional context.
   * @param <O> the expected attribute type
   * @param name the attribute name
   * @return the attribute with given name or empty, if not set.
   */
  <O> Optional<O> getAttribute(String name);

  /**
   * Whether or not a release URL should be generated.
   * @return {@code true} if the release URL should be computed.
   */
  boolean isRelease();

  /**
   * The desired URL language.
   * @return the language of the URL that should be generated.
   */
  Language getLanguage();

  /**
   * Builder to create {@link UrlGenerationContext} instances.
   */
  interface Builder {

    /**
     * Initialize with values from a {@link GenerationContext}.
     * @param generationContext the generation context to initialize with values.
     * @return this Builder instance
     */
    Builder from(final GenerationContext generationContext);

    /**
     * Initialize with values from a {@link JsonGenerationContext}
     * @param generationContext the JSON generation context (must be a JsonGenerationContextImpl, null is not allowed)
     * @return this Builder instance
     * @throws IllegalArgumentException if an unsupported implementation of JsonGenerationContext is given.
     */
    Builder from(final JsonGenerationContext generationContext);

    /**
     * Sets the {@link UrlCreator} used to compute an URL.
     * @param urlCreator the UrlCreator to use.
     * @return this Builder instance
     */
    Builder urlCreator(final UrlCreator urlCreator);

    /**
     * Sets the associated {@link UrlCreatorProvider}.
     * @param urlCreatorProvider the UrlCreatorProvider to use.
     * @return this Builder instance
     */
    Builder urlCreatorProvider(final UrlCreatorProvider urlCreatorProvider);

    /**
     * Sets an additional attribute.
     * @param key the attribute name.
     * @param value the attribute value.
     * @return this Builder instance
     */
    Builder attribute(final String key, final Object value);

    /**
     * Turns the computation of release URLs on or off.
     * @param release {@code true} if release URLs are to be computed
     * @return this Builder instance
     */
    Builder release(final boolean release);

    /**
     * Sets the language of the generated URL.
     * @param language the language of the URL that should be generated.
     * @return this Builder instance
     */
    Builder language(final Language language);

    /**
     * Finish the creation (freezes all values that were set
     * before).
     * @return a new instance of {@link UrlGenerationContext}
     * @see Builder
     */
    UrlGenerationContext create();
  }
}
