/*
 * Base unchecked exception for the OR mapper that keeps vendor SQLException classes out of its
 * cause chain. Causes set through initCause go through translate. Translate returns non-SQL
 * throwables and java.* SQLExceptions unchanged. It rebuilds any other SQLException as a plain
 * java.sql.SQLException with the same message, SQL state, vendor code and stack trace, and it
 * recurses into the next-exception and cause links. getErrorCode returns a fixed key, which
 * subclasses replace.
 */
package de.galbevo.or;

import de.galbevo.common.UncheckedException;

import java.sql.SQLException;

/**
 * System Exception to signal unrecoverable Errors in the OR-Mapper in general
 *
 */
public class ORException extends UncheckedException
{
	private static final long serialVersionUID = 0L;

    public ORException() { }

    public ORException(final Throwable e) {
        super(e);
    }

    public ORException(final String message) {
        super(message);
    }

    public ORException(final String message, final Throwable e) {
        // e must be non-null because its message is read here; a null message from e shows up as
        // "Nested message: null".
        super(message + "\nNested message: " + e.getMessage(), e);
    }

    public ORException(final SQLException e) {
        super(getErrorCodeAndState(e));
        // This calls the final override below, so the stored cause is the translated copy whenever
        // e is a vendor subclass.
        this.initCause(e);
    }

    @Override
    public final Throwable initCause(final Throwable cause) {
        return super.initCause(translate(cause));
    }

    private static Throwable translate(final Throwable e) {
        if (e instanceof SQLException) {
            return translate(SQLException.class.cast(e));
        }
        return e;
    }

    private static SQLException translate(final SQLException e) {
        // For example, java.sql.SQLIntegrityConstraintViolationException passes through unchanged,
        // while a driver's own subclass from another package is rebuilt.
        if (e.getClass().getName().startsWith("java.")) {
            return e;
        }
        SQLException compatibeExecption = new SQLException(e.getMessage(),
                                    e.getSQLState(),
                                    e.getErrorCode());
        compatibeExecption.setStackTrace(e.getStackTrace());
        SQLException next = e.getNextException();
        if (next != null) {
            // The next-exception chain is rebuilt link by link, so no vendor class stays reachable
            // through getNextException.
            compatibeExecption.setNextException(translate(next));
        }
        Throwable cause = e.getCause();
        if (cause != null) {
            // SQLException's own initCause is used here, not ORException's, so the cause has to be
            // translated explicitly.
            compatibeExecption.initCause(translate(cause));
        }
        return compatibeExecption;
    }

    private static String getErrorCodeAndState(final SQLException e) {
        // For example, vendor code 1062 with state "23000" gives "Error code: 1062, state:
        // 23000\n".
        return "Error code: " + e.getErrorCode() + ", state: " + e.getSQLState() + "\n";
    }

    @Override
    public String getErrorCode() {
        return "fs-resource.exception.ORException";
    }
}
