package de.galbevo.storage.backend;

import de.galbevo.storage.File;
import de.galbevo.storage.Repository;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service for file content encryption.
 */
public interface Encrypter {

    /**
     * Initialize encrypter service. To setup the service with options or startup service(s) from repository properties.
     */
    void init(Repository repository);

    /**
     * Encrypt the file content by supply a stream, the service will apply the encryption and return a new encrypted
     * stream.
     *
     * @param file   file information (may be null)
     * @param output stream supplying the content to encrypt
     * @return input stream to read the encrypted content from
     * @throws java.io.IOException if the encryption process resulted in a stream related exception
     */
    InputStream encrypt(File file, final InputStream output) throws IOException;

    /**
     * Decrypt the file content by supply a {@link InputStream} and the encrypter service return a new input stream with
     * this decrypted content eg.
     *
     * @param file  key and other information for this content
     * @param input file input stream
     * @return input source to read decrypted content from (same as {@code InputStream}.
     * @throws java.io.IOException if the decryption process resulted in a stream related exception
     */
    InputStream decrypt(File file, final InputStream input) throws IOException;

}
