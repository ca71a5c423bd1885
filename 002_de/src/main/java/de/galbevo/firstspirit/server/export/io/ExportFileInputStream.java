package de.galbevo.firstspirit.server.export.io;

import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.io.SplitFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads an export from a directory, a single file, or split ".partN" files, and unpacks entries
 * according to the export type.
 */
public class ExportFileInputStream extends InputStream {

    private final ExportFile.ExportType _type;
    private final InputStream _sourceIn;
    private final InputStream _in;
    private final String _prefix;
    private long _sourceLength;

    /**
     * Creates a new ExportFileInputStream.
     *
     * @param exportFile The export file.
     * @param type The export file type.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public ExportFileInputStream(File exportFile, ExportFile.ExportType type) throws IOException {
        this(exportFile, type, null);
    }

    /**
     * Creates a new ExportFileInputStream. If getNextEntry returns a non-null result then only entries
     * beginning with prefix are accepted. On accepted entries the prefix will be removed from the result.
     *
     * @param exportFile The export file.
     * @param type The export file type.
     * @param entryNamePrefix The prefix for accepted entries.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public ExportFileInputStream(File exportFile, ExportFile.ExportType type, String entryNamePrefix) throws IOException {
        _type = type;
        _prefix = entryNamePrefix;

        final ArrayList<InputStream> inputStreams = new ArrayList<InputStream>();

        String path = exportFile.getPath();
        int i;

        _sourceLength = 0l;
        if (exportFile.isDirectory()) {
            final DirFilesInputStream dirIn = new DirFilesInputStream(exportFile);
            _sourceLength = dirIn.getLength();
            _sourceIn = dirIn;

        } else {

            // A path containing ".part" is cut back to its base name and read as part1, part2, and
            // so on, up to the first missing number.
            i = path.indexOf(".part");

            if (i != -1) {
                path = path.substring(0, i);

                i = 1;
                while (true) {
                    // Numbering starts at 1; if part1 is missing, the stream has no parts and
                    // length 0.
                    final File file = new File(path + ".part" + i);
                    if (!file.exists()) {
                        break;
                    }

                    inputStreams.add(new FileInputStream(file));
                    _sourceLength += file.length();
                    i++;
                }

                _sourceIn = new SplitFileInputStream(inputStreams);

            } else {
                _sourceLength = exportFile.length();
                _sourceIn = new SplitFileInputStream(new FileInputStream(exportFile));
            }
        }

        // DIR reads raw file content. Incremental, differential and TGZ exports are all gzipped
        // tar. Using a type that does not fit the source (for example DIR with a file) causes a
        // cast failure in getNextEntry.
        switch (_type) {
            case DIR:
                _in = _sourceIn;
                break;

            case INCREMENTAL:
            case DIFFERENTIAL:
            case TGZ:
                _in = new TarArchiveInputStream(new GZIPInputStream(_sourceIn));
                break;

            case ZIP:
                _in = new ZipInputStream(_sourceIn);
                break;

            default:
                throw new IllegalArgumentException("Unknown export file type: " + _type);
        }
    }

    /**
     * Returns the next entry of the stream. If no further entries are available, null is returned.
     *
     * @return The next entry of the stream.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public String getNextEntry() throws IOException {
        String name = null;

        if (_type == ExportFile.ExportType.ZIP) {
            final ZipEntry zipEntry = ((ZipInputStream) _in).getNextEntry();
            if (zipEntry != null) {
                name = zipEntry.getName();
            }

        } else if (_type == ExportFile.ExportType.TGZ || _type == ExportFile.ExportType.DIFFERENTIAL || _type == ExportFile.ExportType.INCREMENTAL) {
            final TarArchiveEntry tarEntry = ((TarArchiveInputStream) _in).getNextTarEntry();
            if (tarEntry != null) {
                name = tarEntry.getName();
            }

        } else if (_type == ExportFile.ExportType.DIR) {
            // Only works when the source is a directory, because only then is _sourceIn a
            // DirFilesInputStream.
            name = ((DirFilesInputStream) _in).getNextEntry();

        } else {
            throw new IllegalArgumentException("Unknown export file type: " + _type);
        }

        if (name == null) {
            return null;
        }

        return getUnifiedEntryName(name);
    }

    /**
     * Returns the number of bytes read from the source file.
     *
     * @return The number of bytes read from the source file.
     */
    public long getBytesRead() {
        // Counts bytes read from the compressed source, not the unpacked bytes, so progress can be
        // measured against getLength.
        if (_sourceIn instanceof SplitFileInputStream) {
            return ((SplitFileInputStream) _sourceIn).getBytesRead();

        } else if (_sourceIn instanceof DirFilesInputStream) {
            return ((DirFilesInputStream) _sourceIn).getBytesRead();

        } else {
            return -1;
        }
    }

    /**
     * Returns the length of the source file/directory in bytes.
     *
     * @return The length of the source file/directory.
     */
    public long getLength() {
        return _sourceLength;
    }

    @Override
    public int available() throws IOException {
        return _in.available();
    }

    @Override
    public int read() throws IOException {
        return _in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return _in.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return _in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Closing the outer stream is expected to close the source streams it wraps.
        _in.close();
    }

    private String getUnifiedEntryName(final String name) {
        // Names are normalised to forward slashes with no leading slash; for example
        // "\\dir\\a.txt" becomes "dir/a.txt".
        String st = name.replace('\\', '/');

        if (st.startsWith("/")) {
            st = st.substring(1);
        }

        if (_prefix != null) {
            if (st.startsWith(_prefix)) {
                st = st.substring(_prefix.length());
            } else {
                // When a prefix is set, every entry must have it; one entry without it stops
                // reading with an exception.
                throw new IllegalStateException("Export file entry '" + st + "' does not start with prefix '" + _prefix + "'!");
            }
        }

        return st;
    }
}
