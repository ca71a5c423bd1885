/*
 * Reads a ZIP archive and checks each entry before its data is handed out. All reading goes
 * through an inner ZipInputStream that sits on a SizeLimitedInputStream over the given stream.
 * getNextEntry rejects entry names that are absolute or that resolve outside a target directory.
 * It then sets the limit to the per-entry maximum and resets the counter, so each entry starts
 * with a fresh budget. Before the first entry, only the header allowance applies.
 */
package de.galbevo.firstspirit.server.module.entriesprovider;

import de.galbevo.common.io.SizeLimitedInputStream;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("deprecation")
public class SafeZipInputStream extends ZipInputStream
{
    private final SizeLimitedInputStream _sizeLimitedInputStream;
    private final ZipInputStream _zipInputStream;
    private final long _maxEntrySize;

    /**
     * 512 * 8 = 4096 bytes: the limit in force while the first entry header is read, before any
     * entry has set maxEntrySize.
     */
    private static final long ZIP_HEADER_LENGTH = 512 * 8L;

    public SafeZipInputStream(final InputStream in, final long maxEntrySize)
    {
        super(in);

        // use overlap for zip header
        _sizeLimitedInputStream = new SizeLimitedInputStream(in, ZIP_HEADER_LENGTH);
        _zipInputStream = new ZipInputStream(_sizeLimitedInputStream);
        _maxEntrySize = maxEntrySize;
    }

    @Override
    public ZipEntry getNextEntry() throws IOException
    {
        final ZipEntry entry = _zipInputStream.getNextEntry();
        // On null the archive is exhausted, and the limit and counter are left as they were.
        if (entry != null)
        {
            checkvalidFileName(entry.getName());
            _sizeLimitedInputStream.setMaxSize(_maxEntrySize);
            _sizeLimitedInputStream.resetCount();
        }
        return entry;
    }

    /**
     * Throws an exception if entry is not a valid file name, i.e. it tries to place its content outside its destination.
     */
    private void checkvalidFileName(final String name) throws IOException
    {
        // normalize folds "." and ".." first, so "a/../../etc/x" becomes "../etc/x". That path is
        // relative, so it passes the absolute check, but it fails the next check.
        final Path path = Paths.get(name).normalize();
        if (path.isAbsolute())
        {
            throw new IOException("Path '" + path + "' is absolute.");
        }
        // The directory is only a path to compare against, and nothing is created. With it as
        // /tmp/r/, "../etc/x" resolves to /tmp/etc/x, which does not start with /tmp/r, so an
        // IOException is thrown.
        final Path simulatedExtractionDirectory = Paths.get("/tmp", FileUtilities.getRandomName() + '/');
        final Path subdirectory = simulatedExtractionDirectory.resolve(path).normalize();
        if (!subdirectory.toAbsolutePath().startsWith(simulatedExtractionDirectory.toAbsolutePath()))
        {
            throw new IOException("Path '" + path + "' does not extract inside target directory");
        }
    }

    @Override
    public void closeEntry() throws IOException
    {
        // ZipInputStream.closeEntry reads past the rest of the entry's data, so those skipped
        // bytes also pass through the size-limited stream.
        _zipInputStream.closeEntry();
    }

    @Override
    public int available() throws IOException
    {
        return _zipInputStream.available();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        return _zipInputStream.read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException
    {
        return _zipInputStream.skip(n);
    }

    @Override
    public void close() throws IOException
    {
        _zipInputStream.close();
    }

    @Override
    public int read() throws IOException
    {
        return _zipInputStream.read();
    }

    @Override
    public boolean markSupported()
    {
        return _zipInputStream.markSupported();
    }

    @Override
    public synchronized void mark(final int readlimit)
    {
        _zipInputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException
    {
        _zipInputStream.reset();
    }

    @Override
    public int read(final byte[] b) throws IOException
    {
        return _zipInputStream.read(b);
    }
}
