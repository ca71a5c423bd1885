package de.galbevo.firstspirit.agency;

/**
 * Provides summary information: a thumbnail, a header and a text extract.
 */
public interface DataSnippet {

    /**
     * @return the thumbnail.
     */
    Image<?> getThumbnail();

    /**
     * @return the header.
     */
    String getHeader();

    /**
     * @return the text snippet.
     */
    String getExtract();

}
