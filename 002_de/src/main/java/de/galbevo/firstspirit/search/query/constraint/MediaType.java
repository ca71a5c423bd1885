package de.galbevo.firstspirit.search.query.constraint;

/**
 * Elements in the mediastore are of this types.
 */
public enum MediaType {
    /**
     * The two kinds of media store elements.
     */
    FILE, PICTURE
}
