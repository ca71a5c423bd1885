package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.EventObject;

/**
 * Shows the preview of an element.
 */
public interface PreviewElementOperation {

    /**
     * The key under which this operation is requested from the operation agent.
     */
    OperationType<PreviewElementOperation> TYPE = new OperationType<PreviewElementOperation>() {};

    /**
     * @param language the language of the preview, {@code null} for the language independent one
     */
    void setLanguage(Language language);

    /**
     * Takes the modifier keys of the triggering event into account (e.g. forcing a refresh).
     */
    void configureFrom(EventObject inputEvent);

    /**
     * The element whose preview is shown, with the language and event set before.
     */
    void perform(IDProvider element);
}
