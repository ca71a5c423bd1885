package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>File</code> interface prefers the access on and the manipulation of a media file in
 * FirstSpirit. <br>
 * An object which implements this interface is returned, for example, by {@link
 * de.galbevo.firstspirit.access.store.mediastore.Media#getFile(de.galbevo.firstspirit.access.Language)}.
 */
public interface File extends MediaElement {
    /**
     * Gets the language which is assigned to this file.
     *
     * @return The {@link Language} or <tt>null</tt> for the neutral language
     * independent file.
     */
    Language getLanguage();

    /**
     * Creates and returns an {@link InputStream} of the content of this file object.
     * <p/>
     * Note that you have to close the opened stream resource.
     *
     * @return An {@link InputStream} of the file content or <tt>null</tt>, if
     * the file is empty.
     * @throws IOException If an I/O error occurs
     */
    InputStream getInputStream() throws IOException;

    /**
     * Sets a new file to the file object.
     * <p/>
     * Note that the file object should be locked.
     *
     * @param size     the size of the file to upload.
     * @param stream   A stream where the file to upload data reads out of. This stream <i>must not</i> supply more bytes than
     *                 specified by given <code>size</code> parameter!
     *                 The stream will be closed by this method in any case.
     * @param filename A filename which incorporates a valid file system file object
     *                 name. If no file extension exist, an automatically one will be generated.
     * @throws IOException  If an I/O error occurs
     * @see #getInputStream()
     */
    void setFile(long size, InputStream stream, String filename) throws IOException;

    /**
     * Gets the preview as a readable bytestream
     *
     * @return Preview image for the media file or <tt>null</tt>, if no preview
     * image is available
     * @throws IOException If an I/O error occurs
     */
    byte[] getPreviewImage() throws IOException;

    /**
     * Sets a preview image for the file object from the given byte array
     */
    void setPreviewImage(byte[] previewImage);

    /**
     * Gets the encoding of the file. The encoding is relevant for a
     * {@link #getParsedFile() parsed} file.
     *
     * @return The encoding of the file
     */
    String getEncoding();

    /**
     * Sets the encoding of the file. The encoding is relevant for a
     * {@link #getParsedFile() parsed} file.
     *
     * @param encoding The encoding of the file
     */
    void setEncoding(String encoding);

    /**
     * Gets the description of a file object. This gives the opportunity of a
     * more precise description of a file.
     *
     * @return The description of a file or an empty string
     */
    String getDescription();

    /**
     * Sets a description for the file. This gives a more precise description of
     * a file, which is independent of the description (and name). For each
     * media object there can be multiple file versions which can share this
     * description.<br>
     * Note, that the file object should be locked.
     *
     * @param description The descriptive text
     */
    void setDescription(String description);

    /**
     * Gets the extension of the file.
     *
     * @return The extension
     */
    String getExtension();

    /**
     * Gets the {@link MimeType} for this file.
     *
     * @return The {@link MimeType} or <tt>null</tt>
     */
    MimeType getMimeType();

    /**
     * Sets the file extensions for the file. E.g. <code>jpg</code>.<br>
     * Dots must not be included. Note, that the file object should be locked.
     *
     * @param extension The name of the file extension
     */
    void setExtension(String extension);

    /**
     * Returns the <code>Revision</code> which is associated with the file.
     *
     * @return The <code>Revision</code> which is associated with the file
     */
    Revision getFileRevision();

    /**
     * Returns the file size in Byte.<br>
     * <b>Note, that this method returns the size of the file without provided
     * context-sensitive information!</b>
     *
     * @return The file size in byte
     */
    long getSize();

    /**
     * Returns the crc value of the file object.<br>
     * <b>Note, that this method returns the crc of the file without provided
     * context-sensitive information!</b>
     *
     * @return The crc value
     */
    long getCrc();

    /**
     * Creates and returns a parsed version of this file object. The used control tag start and end
     * delimiters are the default delimiters of the project.
     *
     * @return A parsed version of this file
     * @see TemplateDocument
     * @throws ParsingError if the file could not be parsed
     * @throws IOException if an I/O error occurs
     */
    TemplateDocument getParsedFile() throws ParsingError, IOException;
}
