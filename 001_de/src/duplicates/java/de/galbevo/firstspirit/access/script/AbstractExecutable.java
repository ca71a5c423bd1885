package de.galbevo.firstspirit.access.script;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.common.ScriptUtil;

import java.io.Writer;
import java.util.Map;

/**
 * A base class for executables, providing some useful defaults.
 *
 * @param <T>
 *          The context specific subinterface of <code>ScriptContext</code> this executable gets its context from.
 */
public abstract class AbstractExecutable<T extends ScriptContext> implements Executable {
    protected T context;
    protected Writer out;
    protected Writer err;
    protected Map<String, Object> params;

    protected Connection connection;

    public T getContext() {
        return context;
    }

    public Writer getOut() {
        return out;
    }

    public Writer getErrorOut() {
        return err;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Object execute(final Map<String, Object> _params) throws ExecutionException {
        // Output and errors go to log writers derived from the concrete subclass, not to
        // caller-supplied writers.
        return execute(_params, ScriptUtil.getInfoLogWriter(this.getClass()), ScriptUtil.getErrorLogWriter(this.getClass()));
    }

    /**
     * Stores the parameters, the context taken from them and the given writers, then runs {@link #execute()}.
     */
    @SuppressWarnings("unchecked")
    public final Object execute(final Map<String, Object> _params, final Writer _out, final Writer _err) throws ExecutionException {
        // The map must hold a ScriptContext-compatible value under "context"; a missing entry
        // makes the next line fail with a NullPointerException, a wrong type fails with
        // ClassCastException.
        params  = _params;
        context = (T)params.get("context");
        connection = context.getConnection();
        out = _out;
        err = _err;

        // All fields are set before this call, so subclasses may read context, connection and both
        // writers inside execute().
        return execute();
    }

    /**
     * Subclasses override this method to implement their scripting logic.
     * It is called from <code>execute(Map)</code> and context, output- and errorOut-writers are only available when this method is executed.
     *
     * @return the result of the execution
     */
    public abstract Object execute() throws ExecutionException;
}
