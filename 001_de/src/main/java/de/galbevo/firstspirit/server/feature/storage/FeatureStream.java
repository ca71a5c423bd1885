package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stream of a feature archive which notifies registered progress listeners while it is read.
 */
class FeatureStream extends FeatureGetStream implements FeaturePutStream {
    private static final Class<?> LOGGER = FeatureStream.class;

    private final FeatureMetaWriter _featureMetaWriter;
    private final FileHandle _fileHandle;
    private final DelegatingFeatureProgressListener _progressListener;
    private final FeatureMeta _featureMeta;
    private boolean _processed;

    private FeatureStream(FeatureMetaWriter writer, FileHandle fileHandle, File file,
                          DelegatingFeatureProgressListener progressListener) throws FileNotFoundException {
        // Upload constructor: reads from the local file and carries no meta, so getMeta returns
        // null.
        super(file, progressListener);
        _featureMetaWriter = writer;

        _fileHandle = fileHandle;
        _progressListener = progressListener;
        // The writer receives the same progress events as the listeners added later.
        _progressListener.addDelegate(writer);
        _featureMeta = null;
    }

    private FeatureStream(final FeatureMetaWriter writer, final FileHandle fileHandle,
                          DelegatingFeatureProgressListener progressListener, FeatureMeta featureMeta) throws IOException {
        // Download constructor: reads the stored archive; its size lets progress be reported as a
        // percentage.
        super(fileHandle.load(), fileHandle.getSize(), progressListener);
        _featureMetaWriter = writer;
        _fileHandle = fileHandle;
        _progressListener = progressListener;
        _featureMeta = featureMeta;
        _progressListener.addDelegate(writer);
    }

    static FeatureStream create(FeatureInfoWriter writer, FileHandle fileHandle, File file) throws FileNotFoundException {
        return new FeatureStream(writer, fileHandle, file, new DelegatingFeatureProgressListener());
    }

    static FeatureStream create(FeatureMetaWriter writer, FileHandle fileHandle, FeatureMeta featureMeta) throws IOException {
        return new FeatureStream(writer, fileHandle, new DelegatingFeatureProgressListener(), featureMeta);
    }

    /**
     * Returns the name of the underlying {@link FileHandle}.
     *
     * @return the name of the FileHandle
     */
    @Override
    public String getName() {
        return _fileHandle.getName();
    }

    @Override
    public FeatureMeta getMeta() {
        return _featureMeta;
    }

    /**
     * Saves this stream to the underlying FileHandle. A stream can only be processed once.
     *
     * @throws java.io.IOException caused by the {@link de.galbevo.firstspirit.io.FileSystem} or if already processed
     */
    @Override
    public void process() throws IOException {
        process(null);
    }

    /**
     * Saves this stream to the underlying FileHandle. A stream can only be processed once.
     *
     * @param progressListener will be invoked on the save
     * @throws java.io.IOException caused by the {@link de.galbevo.firstspirit.io.FileSystem} or if already processed
     */
    @Override
    public void process(ProgressListener progressListener) throws IOException {
        // The flag is set before saving, so a failed save still cannot be retried on the same
        // stream.
        if (_processed) {
            throw new IOException("Cannot process. Already saved!.");
        }
        try {
            _progressListener.addDelegate(progressListener);

            // With no file handle nothing is saved, but the stream is still closed.
            if (_fileHandle != null) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("Start publishing feature=" + _fileHandle.getName(), LOGGER);
                }

                _processed = true;
                _fileHandle.save(this);
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("done - published feature=" + _fileHandle.getName(), LOGGER);
                }
            }
        } catch (IOException e) {
            // The writer hears about the failure before it is rethrown.
            if (_featureMetaWriter != null)
                _featureMetaWriter.onFailure(e);
            throw e;
        } finally {
            // Closing also drops every listener, including the writer.
            close();
        }
    }

    /**
     * Closes this stream and removes all registered progress listeners.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // Listeners are removed before the underlying stream is closed.
        _progressListener.tearDown();
        super.close();
    }


    /**
     * Adds a progress listener which is notified while the stream is processed.
     */
    @Override
    public void addProgressListener(ProgressListener progressListener) {
        _progressListener.addDelegate(progressListener);
    }

    /**
     * Fans progress events out to all delegates, removing each one once it has seen 100 percent.
     */
    private static class DelegatingFeatureProgressListener implements ProgressListener {

        // needs to be a threadsafe collection from which elements can be removed while iterating
        private final ConcurrentLinkedList<ProgressListener> _progressListener = new ConcurrentLinkedList<ProgressListener>();

        void addDelegate(ProgressListener progressListener) {
            if (progressListener != null)
                _progressListener.add(progressListener);
        }

        void removeDelegate(ProgressListener progressListener) {
            if (progressListener != null) {
                _progressListener.remove(progressListener);
            }
        }

        @Override
        public void progressChanged(int perc) {
            // Delegates are removed while the loop runs, which is why the list must allow removal
            // during iteration.
            for (ProgressListener progressListener : _progressListener) {
                if (progressListener != null)
                    progressListener.progressChanged(perc);

                // finished listeners are removed
                if (perc >= 100 && progressListener != null)
                    removeDelegate(progressListener);

            }
        }

        public void tearDown() {
            _progressListener.clear();
        }
    }
}
