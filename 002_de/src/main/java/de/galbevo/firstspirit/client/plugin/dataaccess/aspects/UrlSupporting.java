package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.Optional;

/**
 * Session aspect that will be used to generate URLs for the data element.
 * <p>
 * You may register instances of this interface by using
 * {@link de.galbevo.firstspirit.access.Session#register(SessionAspectType, Object) session.register(UrlSupporting.TYPE, myUrlSupport)}.
 *
 * <p>
 * <b>Example:</b>
 * <pre>{@code
 * UrlSupporting<Test> urlSupporting = (context, element) -> {
 *   return Optional.of("http://preview.example:8080");
 * };
 * session.register(UrlSupporting.TYPE, urlSupporting);
 * }</pre>
 *
 * @param <D> The type of data elements.
 */
@SuppressWarnings("unused")
public interface UrlSupporting<D> {

  /**
   * Type used for registering a {@link UrlSupporting}.
   */
  SessionAspectType<UrlSupporting> TYPE = SessionAspectType.create(UrlSupporting.class);

  /**
   * Returns an Optional URL for the given data element.
   * @param urlGenerationContext Additional context information for the URL generation.
   * @param value the value for which the url should be generated.
   * @return either an Optional with the URL or an empty Optional, if no URL could be created.
   */
  Optional<String> getUrl(UrlGenerationContext urlGenerationContext, D value);
}
