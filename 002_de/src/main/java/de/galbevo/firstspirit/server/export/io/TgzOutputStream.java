package de.galbevo.firstspirit.server.export.io;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.io.tar.TarFactory;
import de.galbevo.common.io.tar.TarOutputStream;
import de.galbevo.firstspirit.io.SplitFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Output stream for tar.gz files.
 */
public class TgzOutputStream extends OutputStream {

    /**
     * Buffer size used by the gzip stream.
     */
    private static final int IO_BUFFER_SIZE = 4096; // 4096 bytes

    private final TarFactory _tarFactory;
    private final SplitFileOutputStream _splitOut;
    private final TarOutputStream _tarOut;

    private boolean _openEntry;

    public TgzOutputStream(final File zipFile, final long splitSize) throws IOException {
        _tarFactory = FactoryRegistry.getFactory(TarFactory.class);
        // Output is split into several files once splitSize is reached; getParts reports how many.
        _splitOut = new SplitFileOutputStream(zipFile, splitSize);
        // Layers are tar, then gzip, then split files, so the byte and part counts refer to
        // compressed data.
        _tarOut = _tarFactory.createTarOutputStream(new GZIPOutputStream(_splitOut, IO_BUFFER_SIZE));
        _openEntry = false;
    }

    /**
     * Returns the number of bytes writen.
     *
     * @return The number of bytes writen.
     */
    public long getBytesWritten() {
        // Counts compressed bytes written to the split files, not the data passed to write.
        return _splitOut.getBytesWritten();
    }

    /**
     * Returns the number of created split archives.
     *
     * @return The number of created split archives.
     */
    public int getParts() {
        return _splitOut.getParts();
    }

    /**
     * Begins the next entry in the tgz file.
     * Implicitly closes ongoing entries.
     *
     * @param name The name of the next entry.
     * @param size The size of the next entry.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void putNextEntry(final String name, final long size) throws IOException {
        // An entry still open is closed first, so callers need not call closeEntry between
        // entries.
        closeEntry();
        // The size is written into the tar header in advance; the bytes written for the entry are
        // expected to match it.
        _tarOut.putNextEntry(_tarFactory.createTarEntry(name, size));
        _openEntry = true;
    }

    /**
     * Closes the current entry.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void closeEntry() throws IOException {
        // The flag makes repeated calls and close with no entry open do nothing.
        if (_openEntry) {
            _tarOut.closeEntry();
            _openEntry = false;
        }
    }

    @Override
    public void write(int b) throws IOException {
        _tarOut.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        _tarOut.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        _tarOut.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // The last entry is closed before the tar stream, so its end is written before the archive
        // is finished.
        closeEntry();
        _tarOut.close();
    }
}
