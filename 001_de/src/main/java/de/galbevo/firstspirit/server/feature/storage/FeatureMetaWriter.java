package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.firstspirit.io.ProgressListener;

import java.io.IOException;

/**
 * Feature meta data writer interface.
 */
public interface FeatureMetaWriter extends ProgressListener {

    /**
     * Writes the {@link FeatureMeta} information provided to file.
     *
     * @throws IOException if any {@link FileSystem} related I/O error occurs.
     */
    void write() throws IOException;

    /**
     * Handles any failure occurred during writing the feature content data persistently.
     *
     * @param cause the reason of the failure.
     */
    void onFailure(Throwable cause);

}
