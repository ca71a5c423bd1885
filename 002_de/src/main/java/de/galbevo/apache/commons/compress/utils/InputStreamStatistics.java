package de.galbevo.apache.commons.compress.utils;

/**
 * Provides information on bytes read and written.
 */
public interface InputStreamStatistics {

    /**
     * Gets the number of bytes read from the compressed stream.
     *
     * @return the number of bytes
     */
    long getCompressedCount();

    /**
     * Gets the number of bytes read from the uncompressed stream.
     *
     * @return the number of bytes
     */
    long getUncompressedCount();

}
