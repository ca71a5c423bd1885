/*
 * Serializes a feature's meta data to an XML file named after its UUID inside a given directory.
 * As a progress listener it performs that write once progress reaches 100. If writing fails, it
 * deletes the partial file and then the whole directory through the storage handler's file system
 * handler.
 */
package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ProgressStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a feature info xml file for restore purpose.
 */
class FeatureInfoWriter implements FeatureMetaWriter {

    private static final Class<?> LOGGER = FeatureInfoWriter.class;
    private final FeatureStorageHandler _featureStorageHandler;
    private final FeatureMeta _meta;
    private final FileHandle _dirHandle;

    /**
     * Initializes a new FeatureInfo.xml writer.
     *
     * @param handler   feature storage handler instance, NON <code>null</code>.
     * @param meta      the feature meta.
     * @param dirHandle the feature storage root directory.
     */
    public FeatureInfoWriter(final FeatureStorageHandler handler, FeatureMeta meta, final FileHandle dirHandle) {
        _featureStorageHandler = handler;
        _meta = meta;
        _dirHandle = dirHandle;
    }

    @Override
    public void write() throws IOException {
        // The file name is the meta UUID plus ".xml", created directly under the directory handle.
        FileHandle metaFile = _featureStorageHandler.getFileSystemHandler().createFile(_dirHandle, _meta.getUuid() + ".xml");
        ProgressStream progressStream = null;
        try {
            if (metaFile != null) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("Writing meta infos. metaFile=" + metaFile.getName(), LOGGER);
                }
                // Serializing into memory first gives the exact byte length needed as the
                // ProgressStream size.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XmlSerializer.save(_meta, out);
                progressStream = new ProgressStream(new ByteArrayInputStream(out.toByteArray()), out.size(), null);
                metaFile.save(progressStream);
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("...done - Written meta infos. metaFile=" + metaFile.getName(), LOGGER);
                }
            }
        } catch (IOException e) {
            // Cleanup order: the partial meta file is deleted first, then onFailure removes the
            // whole directory, and the original exception is rethrown.
            Logging.logDebug("Creating metaFile="+ metaFile.getName() + " failed.", e, LOGGER);
            _featureStorageHandler.getFileSystemHandler().delete(metaFile);
            onFailure(e);
            throw e;
        } finally {
            IoUtil.safeClose(progressStream);
        }
    }

    @Override
    public void onFailure(Throwable cause) {
        Logging.logError("Writing meta data failed!", cause, LOGGER);
        // Directory deletion failures are only logged, so onFailure itself never throws an
        // IOException.
        if (_dirHandle.exists()) {
            try {
                _featureStorageHandler.getFileSystemHandler().delete(_dirHandle);
            } catch (IOException e) {
                Logging.logDebug("Could not delete/cleanup handle="+ _dirHandle, e, LOGGER);
            }
        }
    }

    @Override
    public void progressChanged(final int perc) {
        // Writes only on exactly 100 percent; a write failure has already been cleaned up by
        // write() and is only logged here.
        if (perc == 100) {
            try {
                write();
            } catch (IOException e) {
                Logging.logDebug("Meta data write failure!", e, LOGGER);
            }
        }
    }
}
