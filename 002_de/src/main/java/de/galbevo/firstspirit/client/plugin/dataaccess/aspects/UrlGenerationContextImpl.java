/*
 * Collects URL settings in a mutable builder and freezes them into a context object on create. The
 * two from methods fill the builder from an existing context, while the setters change single
 * values. Whichever call comes last wins, so a setter called before from is overwritten by it.
 * create fills in any missing creator or release flag from the provider and rejects a missing
 * provider or language.
 */
package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Default implementation for {@link UrlGenerationContext}.
 */
public class UrlGenerationContextImpl implements UrlGenerationContext {

  private final UrlCreator _urlCreator;
  private final UrlCreatorProvider _urlCreatorProvider;
  private final boolean _release;
  private final Language _language;
  private final Map<String, Object> _attributes;

  private UrlGenerationContextImpl(final UrlCreator urlCreator, final UrlCreatorProvider urlCreatorProvider,
                                   final boolean release, final Language language, final Map<String,Object> attributes) {
    _urlCreator = urlCreator;
    _urlCreatorProvider = urlCreatorProvider;
    _release = release;
    _language = language;
    // Copying the map means attributes added to the same builder after create do not reach an
    // existing context.
    _attributes = new HashMap<>(attributes);
  }

  @Override
  public UrlCreator getUrlCreator() {
    return _urlCreator;
  }

  @Override
  public UrlCreatorProvider getUrlCreatorProvider() {
    return _urlCreatorProvider;
  }

  @Override
  public <T> Optional<T> getAttribute(final String name) {
    // The cast is unchecked, so a wrong expected type fails only where the caller uses the value;
    // a key mapped to null gives empty, the same as an absent key.
    return Optional.ofNullable((T) _attributes.get(name));
  }

  @Override
  public boolean isRelease() {
    return _release;
  }

  @Override
  public Language getLanguage() {
    return _language;
  }

  protected static class BuilderImpl implements Builder {
    private final Map<String,Object> _attributes = new HashMap<>();
    private UrlCreator _urlCreator;
    private UrlCreatorProvider _urlCreatorProvider;
    /**
     * Boxed so that null can mean "not set", which lets create fall back to the provider's
     * useRelease.
     */
    private Boolean _release;
    private Language _language;

    BuilderImpl() {
    }

    @Override
    public Builder from(final GenerationContext generationContext) {
      _urlCreator = generationContext.getUrlCreator();
      _urlCreatorProvider = generationContext.getUrlCreatorProvider();
      _release = generationContext.isRelease();
      _language = generationContext.getLanguage();
      return this;
    }

    @Override
    public Builder from(final JsonGenerationContext generationContext) {
      // A null argument fails this check and then throws NullPointerException on getClass rather
      // than IllegalArgumentException.
      if(!(generationContext instanceof JsonGenerationContextImpl)) {
        throw new IllegalArgumentException("Unsupported JsonGenerationContext type, got: " + generationContext.getClass().getName());
      }
      // Attributes are merged, not replaced: earlier keys stay, and keys with the same name take
      // the JSON context's value.
      _attributes.putAll(((JsonGenerationContextImpl)generationContext).getCurrentAttributes());
      return from(((JsonGenerationContextImpl) generationContext).getGenerationContext());
    }

    @Override
    public Builder urlCreator(final UrlCreator urlCreator) {
      _urlCreator = urlCreator;
      return this;
    }

    @Override
    public Builder urlCreatorProvider(final UrlCreatorProvider urlCreatorProvider) {
      _urlCreatorProvider = urlCreatorProvider;
      return this;
    }

    @Override
    public Builder attribute(final String key, final Object value) {
      _attributes.put(key, value);
      return this;
    }

    @Override
    public Builder release(final boolean release) {
      _release = release;
      return this;
    }

    @Override
    public Builder language(final Language language) {
      _language = language;
      return this;
    }

    @Override
    public UrlGenerationContext create() {
      UrlCreatorProvider urlCreatorProvider = Objects.requireNonNull(_urlCreatorProvider, "UrlCreatorProvider not specified");
      // For example, if only urlCreatorProvider and language were set, both the creator and the
      // release flag come from that provider.
      UrlCreator urlCreator = _urlCreator != null ? _urlCreator : urlCreatorProvider.getUrlCreator();
      boolean release = _release != null ? _release : urlCreatorProvider.useRelease();
      Language language = Objects.requireNonNull(_language, "Language not specified");

      return new UrlGenerationContextImpl(urlCreator, urlCreatorProvider, release, language, _attributes);
    }
  }
}
