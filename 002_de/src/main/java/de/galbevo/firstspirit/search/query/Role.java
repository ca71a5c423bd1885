package de.galbevo.firstspirit.search.query;

/**
 * Provides different roles in a task workflow
 * <p>
 * <b>Warning:</b> This class is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public enum Role {
    /**
     * Workflow roles a task can be searched by; ANY matches every role.
     */
    CREATOR, MODIFIER, RELEASER, ANY
}
