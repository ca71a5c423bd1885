/*
 * Import context that adds a target language and an export version to the shared localization
 * context. It forwards locking and revision checks to its ImportBaseContext, which caches each
 * revision result per element.
 */
package de.galbevo.firstspirit.store.localization;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

import org.w3c.dom.Element;

/**
 * Module internal class for providing import context information.
 */
public class ImportContextImpl<C> extends LocalizationContextImpl<C> implements ImportContext<C> {
    private final Language _targetLanguage;
    private final String _exportVersion;

    ImportContextImpl(final ImportBaseContext baseContext, final C configuration, final Language sourceLanguage, final Language targetLanguage, final String exportVersion) {
        super(baseContext, configuration, sourceLanguage);
        _targetLanguage = targetLanguage;
        _exportVersion = exportVersion;
    }

    /**
     * The constructor only accepts an ImportBaseContext, so this narrowing cast holds.
     */
    @Override
    protected ImportBaseContext getBaseContext() {
        return (ImportBaseContext) super.getBaseContext();
    }

    @Override
    public boolean validateRevision(IDProvider element, Element node) {
        // A missing attribute comes back from DOM as an empty string; that, or a non-numeric
        // value, becomes null and is compared as such with the element's current revision ID.
        final String revision = node.getAttribute("revision");
        return getBaseContext().validateRevision(element, getLong(revision));
    }

    private Long getLong(String text) {
        if (!Strings.isEmpty(text)) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        return null;
    }

    @Override
    public ElementHandle prepare(IDProvider element, boolean recursive) {
        return getBaseContext().prepare(element, recursive);
    }

    @Override
    public Language getTargetLanguage() {
        return _targetLanguage;
    }

    @Override
    public String getExportVersion() {
        // No default is substituted: a context built without an export version throws here instead
        // of returning null.
        if (_exportVersion == null) {
            throw new IllegalStateException("Export version not defined!");
        }

        return _exportVersion;
    }
}
