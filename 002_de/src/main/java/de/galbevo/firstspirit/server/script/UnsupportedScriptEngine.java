package de.galbevo.firstspirit.server.script;

/**
 * This exception is thrown if a script engine is not supported.
 */
public class UnsupportedScriptEngine extends RuntimeException {
    /**
     * Thrown for unknown names and for engine classes that cannot be loaded or built; unchecked,
     * so callers need not declare it.
     */
    private static final long serialVersionUID = 0L;

    public UnsupportedScriptEngine(final String message) {
        super(message);
    }

    public UnsupportedScriptEngine(final String message, final Throwable cause) {
        super(message, cause);
    }

    public UnsupportedScriptEngine(final Throwable cause) {
        super(cause);
    }
}
