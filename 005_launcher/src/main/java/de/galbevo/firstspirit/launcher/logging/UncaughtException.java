package de.galbevo.firstspirit.launcher.logging;

/**
 * This class {@code UncaughtException} wraps a {@code Throwable} that was not caught in a thread.
 *
 * @see Throwable
 */
class UncaughtException extends Throwable {

    private static final long serialVersionUID = 1L;

    /**
     * This extends Throwable, not Exception, so ordinary catch blocks for Exception do not catch
     * it.
     */
    UncaughtException(final String s, final Throwable e) {
        super(s, e);
    }
}
