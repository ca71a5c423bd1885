package de.galbevo.firstspirit.access.script;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.common.ScriptUtil;

import java.io.Writer;
import java.util.Map;

/**
 * Basic implementation of the {@link de.galbevo.firstspirit.access.script.Executable} interface.
 */
public abstract class AbstractExecutable<T extends ScriptContext> implements Executable {

    /**
     * These fields are overwritten on every execute call, so an instance holds the state of one
     * run at a time and must not run concurrently.
     */
    protected T     context;
    protected Writer  out;
    protected Writer  err;
    protected Map<String, Object> params;
    protected Connection          connection;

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
     * @see de.galbevo.firstspirit.access.script.Executable#execute(Map)
     *
     * Uses the info and error log writers provided by {@link ScriptUtil} for this class.
     */
    @Override
    public final Object execute(Map<String, Object> _params) throws ExecutionException {
        // Final, so subclasses cannot skip the field setup done by the three-argument execute.
        return  execute(_params,
                ScriptUtil.getInfoLogWriter(getClass()),
                ScriptUtil.getErrorLogWriter(getClass()));
    }

    /**
     * @see de.galbevo.firstspirit.access.script.Executable#execute(Map, Writer, Writer)
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Object execute(Map<String, Object> _params, Writer _out, Writer _err) throws ExecutionException {
        this.params = _params;
        // The params map must hold a "context" entry of a ScriptContext type. If it is missing,
        // getConnection fails with a NullPointerException on the next line.
        this.context = (T) this.params.get("context");
        // Reads the connection from the context, so the context has to be assigned first.
        this.connection = this.context.getConnection();
        this.out = _out;
        this.err = _err;

        // Calls the subclass hook only after all five fields are set.
        return execute();
    }

    /**
     * This method is executed by {@link #execute(java.util.Map)}.<br>
     * It can use any predefined attributes which are (at least after that method was called):
     * <ul>
     *     <li>{@link #context}</li>
     *     <li>{@link #out}</li>
     *     <li>{@link #err}</li>
     *     <li>{@link #params}</li>
     *     <li>{@link #connection}</li>
     * </ul>
     *
     * @return The result of the execution.
     * @throws ExecutionException When an error occurs caused by the user's logic.
     */
    public abstract Object execute() throws ExecutionException;

}
