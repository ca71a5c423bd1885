/*
 * Base for cleanup tasks, typed by their parameters: the parameters are fixed at construction, and
 * cleanUp runs the task against a shared context and returns its result.
 */
package de.galbevo.firstspirit.storage.cleanup;

import java.io.IOException;

public abstract class CleanUpTask<T extends CleanUpTaskParameters>
{

    private final T _parameters;

    public CleanUpTask( T parameters )
    {
        _parameters = parameters;
    }

    public T getTaskParameters()
    {
        return _parameters;
    }

    public abstract CleanUpTaskResult cleanUp( CleanUpContext context ) throws IOException;
}
