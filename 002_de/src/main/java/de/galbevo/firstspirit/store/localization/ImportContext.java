package de.galbevo.firstspirit.store.localization;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

import org.w3c.dom.Element;

/**
 * Context for an import.
 * Stores the explicit export configuration of type {@link #getConfiguration()} and can be
 * used for language-aware imports.
 */
public interface ImportContext<C> extends LocalizationContext<C> {
    /**
     * Returns the target language for the import.
     *
     * @return  The target language.
     */
    Language getTargetLanguage();

    /**
     * Returns the version of the export file.
     *
     * @return  The version of the export file.
     */
    String getExportVersion();

    /**
     * Checks whether the revision of the element is different to the revision delivered in the export file.
     * <br/><br/>
     * <b>Remember:</b> The revision number is only set, if version management has been activated for the store the element
     * resides in!
     *
     * @param element       The current store element.
     * @param elementNode   The element node in the export XML.
     *
     * @return              {@code true} if current revision and given revision are the same, {@code false} otherwise (import shall be cancelled).
     */
    boolean validateRevision(IDProvider element, Element elementNode);

    /**
     * Sets the lock for the element.
     * Make sure to unlock the element via the returned {@link de.galbevo.firstspirit.store.localization.ImportContext.ElementHandle#dispose()} handle as soon as possible.
     *
     * @param element       The element to be locked.
     * @param recursive     Whether child elements shall be locked, as well.
     *
     * @return              The handle of the locked element or {@code null} if locking did not succeed.
     */
    ElementHandle prepare(IDProvider element, boolean recursive);

    /**
     * Handle for locked elements that need to be translated.
     */
    interface ElementHandle {

        /**
         * Saves the element.
         */
        void save();

        /**
         * Dispose the handle and unlock the element (if necessary).
         */
        void dispose();
    }
}
