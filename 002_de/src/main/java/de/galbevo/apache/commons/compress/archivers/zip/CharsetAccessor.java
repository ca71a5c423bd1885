package de.galbevo.apache.commons.compress.archivers.zip;

import java.nio.charset.Charset;

/**
 * Used by {@link ZipEncoding} implementations to expose their {@link Charset}.
 */
public interface CharsetAccessor {

    /**
     * Provides access to the charset of the encoding.
     * @return The charset of the encoding
     */
    Charset getCharset();

}
