/*
 * Distinguishes grant requests from handle requests when passed to RemoteProcessor.process.
 */
package de.galbevo.common.base.control;

public enum Kind {

    GRANT,
    HANDLE;
}
