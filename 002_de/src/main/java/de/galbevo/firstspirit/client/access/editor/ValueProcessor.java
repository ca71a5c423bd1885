package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;

/**
 * An interface that provides two callbacks to remain notified on reading and writing data.
 */
public interface ValueProcessor {

    /**
     * Invoked after the specified {@code object} has been read.
     *
     * @param language of the incoming {@code object}.
     * @param object to process.
     * @return the processed object.
     */
    Object onAfterRead(Language language, Object object);

    /**
     * Invoked after the specified {@code object} has been written.
     *
     * @param language of the incoming {@code object}.
     * @param object to process.
     */
    void onAfterWrite(Language language, Object object);
}
