/*
 * Stores one FeatureUsage as an XML file in a "log" subdirectory of the given directory. write()
 * resolves that subdirectory and creates it if needed, then picks a file name that does not exist
 * yet. It serializes the usage into memory and saves the bytes through a ProgressStream. When that
 * save fails, the partial file is deleted and onFailure() removes the whole directory handle
 * before the exception is rethrown. progressChanged() starts the same write() once progress
 * reaches 100.
 */
package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ProgressStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The usage info is finally stored to the file system here.
 */
public class FeatureUsageWriter implements FeatureMetaWriter
{
    private static final Class<?> LOGGER = FeatureUsageWriter.class;

    public static final String LOG_DIR = "log";

    private final FeatureStorageHandler _featureStorageHandler;
    private final FeatureUsage _usage;
    private final FileHandle _dirHandle;

    public FeatureUsageWriter(final FeatureStorageHandler featureStorageHandler, final FeatureUsage usage, final FileHandle dirHandle)
    {
        _featureStorageHandler = featureStorageHandler;
        _usage = usage;
        _dirHandle = dirHandle;
    }

    @Override
    public void write() throws IOException
    {
        // The file system handler only builds a handle here, and a null handle aborts the write
        // before anything touches the disk.
        final FileHandle logDir = _featureStorageHandler.getFileSystemHandler().createDir(_dirHandle, LOG_DIR);

        if (logDir == null)
        {
            throw new IOException("Obtaining the usages log dir failed! dirHandle=" + _dirHandle + " logDir=" + LOG_DIR);
        }

        if (!logDir.exists())
        {
            logDir.mkDirs();
        }

        // The base name is hostname, underscore, timestamp and "_usage.xml", so a usage for host
        // "h" at timestamp 5 first tries "h_5_usage.xml".
        FileHandle logFile = _featureStorageHandler.getFileSystemHandler().createFile(logDir, _usage.getHostname() + '_' + _usage.getTimestamp() + "_usage.xml");

        int counter = 0;
        // Existing names get a counter suffix until one is free: "h_5_usage.xml", then
        // "h_5_1_usage.xml", then "h_5_2_usage.xml", and so on. A null handle ends the loop and
        // skips the write.
        while (logFile != null && logFile.exists()) // NOSONAR Loop goes to infinite if file.exists() never returns false
        {
            logFile = _featureStorageHandler.getFileSystemHandler().createFile(logDir, _usage.getHostname() + '_' + _usage.getTimestamp() + '_' + ++counter + "_usage.xml");
        }

        ProgressStream progressStream = null;
        try
        {
            if (logFile != null)
            {
                if (Logging.isDebugEnabled(LOGGER))
                {
                    Logging.logDebug("Writing log file. logFile=" + logFile.getName(), LOGGER);
                }

                // The whole XML document is built in memory first, so its length is known when the
                // ProgressStream is created.
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                XmlSerializer.save(_usage, out);

                progressStream = new ProgressStream(new ByteArrayInputStream(out.toByteArray()), out.size(), null);

                logFile.save(progressStream);

                if (Logging.isDebugEnabled(LOGGER))
                {
                    Logging.logDebug("...done - Written log infos. logFile=" + logFile.getName(), LOGGER);
                }
            }
        }
        catch (final IOException e)
        {
            Logging.logDebug("Creating metaFile=" + logFile.getName() + " failed.", e, LOGGER);

            // The partial file is removed, and onFailure then deletes the whole directory handle.
            // The IOException still reaches the caller.
            _featureStorageHandler.getFileSystemHandler().delete(logFile);
            onFailure(e);

            throw (e);
        }
        finally
        {
            IoUtil.safeClose(progressStream);
        }
    }

    @Override
    public void onFailure(final Throwable cause)
    {
        Logging.logDebug("Writing usage info failed!", cause, LOGGER);

        // Cleanup is best effort: a failed delete is only logged, so onFailure itself never
        // throws.
        if (_dirHandle.exists())
        {
            try
            {
                _featureStorageHandler.getFileSystemHandler().delete(_dirHandle);
            }
            catch (final IOException e)
            {
                Logging.logDebug("Could not delete/cleanup handle=" + _dirHandle, e, LOGGER);
            }
        }
    }

    @Override
    public void progressChanged(final int perc)
    {
        // The write runs only at exactly 100 percent. Its IOException is logged and swallowed,
        // because this callback cannot throw it.
        if (perc == 100)
        {
            try
            {
                write();
            }
            catch (final IOException e)
            {
                Logging.logDebug("Meta data write failure!", e, LOGGER);
            }
        }
    }
}
