/*
 * Passes one client response from the thread that receives it to the thread waiting for it,
 * through a SynchronousQueue. Neither side proceeds until the other meets it or its timeout
 * passes. A null result travels as the private NULL marker, because blocking queues reject null
 * elements.
 */
package de.galbevo.firstspirit.server.io;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ClientPushResult
{
    private static final Object NULL = new Object();

    private final ClientRequestHandler _handler;
    private final FSMessageIds _ids;
    private final SynchronousQueue<Object> _result;

    ClientPushResult(ClientRequestHandler handler, FSMessageIds ids)
    {
        _handler = handler;
        _ids = ids;
        _result = new SynchronousQueue<>();
    }

    public FSMessageIds getIds()
    {
        return _ids;
    }

    public Object getResult(long timeoutSeconds) throws InterruptedException, TimeoutException
    {
        // poll returns null only on timeout, since real nulls arrive as NULL.
        Object o = _result.poll(timeoutSeconds, TimeUnit.SECONDS);
        if(o == null)
        {
            throw new TimeoutException("Timeout polling client response: " + _handler.getSocketInfo(_ids));
        }
        else if (o == NULL)
        {
            return null;
        }
        else if (o instanceof RuntimeException)
        {
            throw (RuntimeException) o;
        }
        else if (o instanceof Error)
        {
            throw (Error) o;
        }
        else if (o instanceof Throwable)
        {
            // A checked Throwable cannot be thrown from here, so it is wrapped as the cause of an
            // IllegalStateException. Runtime exceptions and errors are rethrown unchanged.
            throw new IllegalStateException((Throwable) o);
        }
        else
        {
            return o;
        }
    }

    void setResult(Object result, long timeoutSeconds) throws InterruptedException, TimeoutException
    {
        boolean success;
        if (result == null)
        {
            success = _result.offer(NULL, timeoutSeconds, TimeUnit.SECONDS);
        }
        else
        {
            success = _result.offer(result, timeoutSeconds, TimeUnit.SECONDS);
        }
        // The offer fails when no getResult call takes the value within the timeout; the response
        // is then dropped and reported as a timeout.
        if (!success)
        {
            throw new TimeoutException("Timeout offering client response: " + _handler.getSocketInfo(_ids));
        }
    }
}
