package de.galbevo.firstspirit.store.localization;

/**
 * Context for an export.
 * Stores the explicit export configuration of type {@link #getConfiguration()} and can be
 * used for language-aware exports.
 */
public interface ExportContext<C> extends LocalizationContext<C> {

    /**
     * Returns the flag whether element export shall be language-dependent or not.
     *
     * @return  {@code true} if the element access is language-dependent, {@code false} otherwise.
     */
    boolean isLanguageDependent();

    /**
     * Creates a language-aware or language-independend copy of this export context.
     *
     * @param languageDependent {@code true} for a language-dependent copy, {@code false} for language-independend access (typically: pages).
     * @return                  The (derived) export context.
     */
    ExportContext<C> derive(boolean languageDependent);
}
