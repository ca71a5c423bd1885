/*
 * Reads all regular files under a directory tree as one sequence of named entries. The constructor
 * walks the tree once, storing the files in the order visited and adding their sizes into the
 * total length. Callers must call getNextEntry to open each file in turn. The read, skip and
 * available calls act only on the file that is open and report end of data when none is open.
 * Bytes returned by reads are counted across all files, so progress can be measured against the
 * total length.
 */
package de.galbevo.firstspirit.server.export.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirFilesInputStream extends InputStream {

    /**
     * Sorts the entries of one directory so that files come before subdirectories and project.xml
     * is placed ahead of the other files. Collections.sort is stable, so the remaining ties keep
     * the order that listFiles gave.
     */
    private static final Comparator<File> FILE_COMPARATOR = new FileComparator();
    private static final String PROJECT_XML = "project.xml";

    private final String _baserDirPath;
    private final List<File> _files;
    private long _length;
    private int _index;
    private FileInputStream _currentStream;
    private long _bytesRead;

    public DirFilesInputStream(final File baseDir) {
        _baserDirPath = baseDir.getAbsolutePath();
        _files = new ArrayList<File>();
        _length = 0;
        scanFiles(baseDir);
        // -1 means no entry is open yet; the first getNextEntry call moves to index 0.
        _index = -1;
        _bytesRead = 0l;
    }

    public long getLength() {
        return _length;
    }

    /**
     * Closes the previous file before opening the next one. The name is the absolute path with the
     * base directory's path cut off, so it keeps its leading separator: base /x and file
     * /x/a/b.txt give /a/b.txt. Returns null once every file has been used.
     */
    public String getNextEntry() throws IOException {
        _index++;
        closeCurrentStream();

        if (_index < _files.size()) {
            final File file = _files.get(_index);
            _currentStream = new FileInputStream(file);
            return file.getAbsolutePath().substring(_baserDirPath.length());
        }

        return null;
    }

    private void closeCurrentStream() throws IOException {
        if (_currentStream != null) {
            _currentStream.close();
            _currentStream = null;
        }
    }

    @Override
    public int available() throws IOException {
        if (_currentStream != null) {
            return _currentStream.available();
        }

        return 0;
    }

    public long getBytesRead() {
        return _bytesRead;
    }

    /**
     * Skipped bytes are not added to the read count.
     */
    @Override
    public long skip(long n) throws IOException {
        if (_currentStream != null) {
            return _currentStream.skip(n);
        }

        return 0l;
    }

    /**
     * Returns -1 at the end of each file and when no file is open, so callers must call
     * getNextEntry to go on.
     */
    @Override
    public int read() throws IOException {
        if (_currentStream != null) {
            int result = _currentStream.read();
            if (result != -1) {
                _bytesRead++;
            }
            return result;
        }

        return -1;
    }

    @Override
    public int read(byte[] bytes) throws IOException {

        if (_currentStream != null) {
            int num = _currentStream.read(bytes);

            if (num > 0) {
                _bytesRead += num;
            }

            return num;
        }

        return -1;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {

        if (_currentStream != null) {
            int num = _currentStream.read(bytes, off, len);

            if (num > 0) {
                _bytesRead += num;
            }

            return num;
        }

        return -1;
    }

    @Override
    public void close() throws IOException {
        closeCurrentStream();
        // Moving the index to the end makes every later getNextEntry call return null.
        _index = _files.size();
    }

    private void scanFiles(final File dir) {
        // Each subdirectory is sorted and scanned in turn by recursion, so a directory's own files
        // come before the files of its subdirectories.
        final List<File> files = Arrays.asList(dir.listFiles());
        Collections.sort(files, FILE_COMPARATOR);
        for (File file : files) {
            if (file.isDirectory()) {
                scanFiles(file);
            } else {
                _files.add(file);
                _length += file.length();
            }
        }
    }

    private static class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.isFile() && file2.isDirectory()) {
                return -1;

            } else if (file1.isDirectory() && file2.isFile()) {
                return +1;

            } else if (file1.getName().equals(PROJECT_XML)) {
                return -1;

            } else if (file2.getName().equals(PROJECT_XML)) {
                return +1;

            } else {
                return 0;
            }
        }
    }

}
