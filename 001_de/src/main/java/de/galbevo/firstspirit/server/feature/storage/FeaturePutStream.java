package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.firstspirit.io.ProgressListener;

import java.io.IOException;

/**
 * Feature content transfer interface. Transportable content can be added or retrieved a this.
 */
public interface FeaturePutStream {

    /**
     * Returns the file name of the file represented by this class.
     *
     * @return the feature name. Not <code>null</code>.
     */
    String getName();

    /**
     * Processes the prepared input stream. I/O errors cleanup the associated file system handle.
     *
     * @throws IOException if an I/O error occurs.
     */
    void process() throws IOException;

    /**
     * Processes the prepared input stream. I/O errors cleanup the associated file system handle.
     *
     * @param progressListener the listener to be notified about the progress.
     * @throws IOException if an I/O error occurs.
     */
    void process(ProgressListener progressListener) throws IOException;

}
