package de.galbevo.firstspirit.common.update;

import java.io.File;

/**
 * Updates a file of a runtime after it was (re)written, e.g. adjusts placeholders.
 */
public interface UpdatePerformer {

    /**
     * Performs the update.
     *
     * @return {@code true} if the update succeeded
     */
    boolean update();

    /**
     * Returns the file the new content is to be written to.
     *
     * @param originalFile the file to update
     * @return the file to write, e.g. {@code originalFile} itself
     */
    File getOutputFile(File originalFile);
}
