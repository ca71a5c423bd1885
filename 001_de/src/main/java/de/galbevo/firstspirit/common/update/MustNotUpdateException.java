package de.galbevo.firstspirit.common.update;

/**
 * Signals that a file must not be updated; the existing file is kept.
 */
public class MustNotUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public MustNotUpdateException() {
        // Carries no message or cause; the type itself is the signal.
        super();
    }
}
