package de.galbevo.firstspirit.io.file;

import de.galbevo.firstspirit.io.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to describe a file.
 *
 * @see ExternalFileAttributes
 * @see ExternalFileBuilder
 */
public interface ExternalFile {
    /**
     * Getting the name.
     * @return the name
     */
    String getName();

    /**
     * Getting the extension.
     * @return the extension, if available (otherwise: <code>null</code>)
     */
    String getExtension();

    /**
     * Checking the existence.
     * @return <code>true</code> if the ExternalFile exists
     */
    boolean exists();

    /**
     * Checking the readability.
     * @return <code>true</code> if the ExternalFile is read accessible
     */
    boolean canRead();

    /**
     * Getting the ExternalFiles in this ExternalFile.
     * @return the array of ExternalFiles — <code>null</code> if this ExternalFile is not a
     *         directory
     */
    ExternalFile[] listFiles();

    /**
     * Getting the length of the ExternalFile in bytes.
     * @return the length — <code>0</code> if the ExternalFile is not existing
     */
    long length();

    /**
     * Getting the loaded status of this ExternalFile.
     * <p>An ExternalFile is loaded when the data is available. In remote cases,
     * the data may need to be loaded from the remote location before this
     * ExternalFiles are evaluated.</p>
     * @return <code>true</code> if this ExternalFile is loaded
     */
    boolean isLoaded();

    /**
     * Getting the data of this ExternalFile.
     * @return the data as InputStream
     * @throws IOException if the data could not be transferred
     */
    InputStream read() throws IOException;

    /**
     * Getting the data of this ExternalFile.
     * @param progressListener observer for progress
     * @return the data as InputStream
     * @throws IOException if the data could not be transferred
     */
    InputStream read(ProgressListener progressListener) throws IOException;

    /**
     * Getting the file type.
     * @return the file type
     * @see FileType
     */
    FileType getFileType();

    /**
     * Getting the media type.
     * @return the media type
     * @see MediaType
     */
    MediaType getMediaType();

    /**
     * Getting the attributes.
     * @return the attributes
     * @see ExternalFileAttributes
     */
    ExternalFileAttributes getAttributes();

    /**
     * Media type of an ExternalFile.
     */
    enum MediaType {
      /**
       * when the ExternalFile is a file.
       */
        FILE,

        /**
         * when the ExternalFile is an image.
         */
        PICTURE,

        /**
         * when the type of the file is unknown.
         */
        UNKNOWN
    }


    /**
     * File type of an ExternalFile.
     */
    enum FileType {
      /**
       * if the ExternalFile is a file.
       */
        FILE,

        /**
         * if the ExternalFile is a directory.
         */
        DIRECTORY,

        /**
         * if the type of the file is unknown.
         */
        UNKNOWN
    }
}
