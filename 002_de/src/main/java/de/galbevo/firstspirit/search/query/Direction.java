package de.galbevo.firstspirit.search.query;

/**
 * Provides direction of foreign key relationship.
 * <p>
 * <b>Warning:</b> This class is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public enum Direction {
    /**
     * The three directions a foreign key relationship can be followed in.
     */
    ANY, IN, OUT
}
