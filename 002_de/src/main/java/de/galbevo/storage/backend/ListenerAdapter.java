package de.galbevo.storage.backend;

import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Repository;

import java.io.IOException;

/**
 * Enables backends to decide return or not return file contents in iterators eg.
 */
public class ListenerAdapter {

    /**
     * Listener for files, or null.
     */
    public final FileListener _fileListener;

    /**
     * Listener for file contents, or null.
     */
    public final FileContentListener _fileContentListener;

    /**
     * Repository instance for this partition.
     */
    public final Repository _repository;

    /**
     * Constructor to create new listener adapter but return only the file information.
     *
     * @param repository   partition
     * @param fileListener file listener for the file
     */
    public ListenerAdapter(final Repository repository, final FileListener fileListener) {
        // Each constructor sets exactly one listener, which fixes whether files or file contents
        // are delivered.
        _repository = repository;
        _fileListener = fileListener;
        _fileContentListener = null;
    }

    /**
     * Constructor to create new listener adapter but return the file content.
     *
     * @param repository   partition
     * @param fileListener file listener for the file and the related file content
     */
    public ListenerAdapter(final Repository repository, final FileContentListener fileListener) {
        _repository = repository;
        _fileListener = null;
        _fileContentListener = fileListener;
    }

    /**
     * Returns true, if file information only are returned to caller.
     *
     * @return true, if content not returned to caller
     */
    public boolean returnFilesOnly() {
        // Also true when both listeners are null.
        return _fileContentListener == null;
    }

    /**
     * Return true, if file contents are returned to caller.
     *
     * @return true, if caller need content on return
     */
    public boolean returnFileContents() {
        return _fileContentListener != null;
    }

    /**
     * Request next file. If a repository is set, this object is touched.
     *
     * @param file file to debug and process
     * @throws java.io.IOException if processing file cracked
     */
    public boolean nextFile(final File file) throws IOException {
        // Calling the method for the other mode throws NullPointerException.
        if (_fileListener == null) {
            throw new NullPointerException("FileListener null!");
        }
        if (_repository != null) {
            // The repository is touched once per delivered file, before the listener runs.
            _repository.touch();
        }
        // The listener's result is passed through unchanged.
        return _fileListener.nextFile(file);
    }

    /**
     * Request next file content. If a repository is set, this object is touched.
     *
     * @param fileContent fileContent to debug and process
     * @throws java.io.IOException if processing file cracked
     */
    public boolean nextFileContent(final FileContent fileContent) throws IOException {
        // Calling this on an adapter built for files only throws NullPointerException.
        if (_fileContentListener == null) {
            throw new NullPointerException("FileContentListener null!");
        }
        if (_repository != null) {
            _repository.touch();
        }
        return _fileContentListener.nextFileContent(fileContent);
    }

}
