package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Feature content transfer interface. Transportable content can be added or retrieved a this.
 *
 */
public abstract class FeatureGetStream extends ProgressStream {

    public FeatureGetStream(final File file, final ProgressListener progressListener) throws FileNotFoundException {
        super(file, progressListener);
    }

    /**
     * size is the expected total byte count used for progress reporting.
     */
    public FeatureGetStream(final InputStream in, long size, final ProgressListener progressListener) {
        super(in, size, progressListener);
    }

    /**
     * Adds a listener to be notified about the progress.
     *
     * @param listener the listener to be notified about the progress.
     */
    public abstract void addProgressListener(ProgressListener listener);

    /**
     * Returns the file name of the file represented by this class.
     *
     * @return the feature name. Not <code>null</code>.
     */
    public abstract String getName();

    /**
     * Returns the {@link de.galbevo.firstspirit.access.feature.FeatureMeta} represented by this class.
     *
     * @return the meta of the feature. Not <code>null</code>.
     */
    public abstract FeatureMeta getMeta();
}
