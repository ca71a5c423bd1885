package de.galbevo.firstspirit.store.localization;

import de.galbevo.firstspirit.access.Language;

/**
 * Basic implementation of the export content.
 * @param <C> The type of the explicit export configuration.
 */
public class ExportContextImpl<C> extends LocalizationContextImpl<C> implements ExportContext<C> {
    private final boolean _languageDependent;

    /**
     * Creates a new instance.
     *
     * @param baseContext       The base export context.
     * @param configuration     The explicit export configuration.
     * @param sourceLanguage    The source language.
     */
    public ExportContextImpl(final LocalizationBaseContext baseContext, final C configuration, final Language sourceLanguage) {
        this(baseContext, configuration, sourceLanguage, true);
    }

    /**
     * Creates a new instance.
     *
     * @param baseContext       The base export context.
     * @param configuration     The explicit export configuration.
     * @param sourceLanguage    The source language.
     * @param languageDependent {@code true}, if the access shall be language-dependent, {@code false} otherwise (typically: pages).
     */
    private ExportContextImpl(final LocalizationBaseContext baseContext, final C configuration, final Language sourceLanguage, final boolean languageDependent) {
        super(baseContext, configuration, sourceLanguage);
        _languageDependent = languageDependent;
    }

    @Override
    public boolean isLanguageDependent() {
        return _languageDependent;
    }

    @Override
    public ExportContext<C> derive(boolean languageDependent) {
        // Returns this instance when the flag already matches, so callers must not rely on getting
        // a new object.
        if (isLanguageDependent() == languageDependent) {
            return this;
        } else {
            // The copy shares the base context, configuration and source language with this
            // instance. Only the flag differs.
            return new ExportContextImpl<C>(getBaseContext(), getConfiguration(), getSourceLanguage(), languageDependent);
        }
    }
}
