/*
 * Wraps each registry manager call in two tree walks. Before delegating to the superclass, it
 * walks every argument, descending into collections and into the argument collections of
 * RegistryOperation objects, and calls prepareChangedBlobs on each ValueMap it reaches. After the
 * call, it walks the result the same way through collections and initializes each ValueMap with
 * the registry manager, the stream manager and the project ID.
 */
package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * {@link DefaultClientHandler} implementation for the Server Registry manager.
 * @see ServerRegistryManager
 * @see RegistryManager
 */
public class RegistryClientHandler extends DefaultClientHandler {

    @Override
    public Object callManager(
            final String managerName,
            final Method method,
            final Object[] args,
            final ClassLoader classLoader,
            final CallContext context)
        throws Throwable {
        // The project ID stays -1 unless the first argument is a Long; for example, arguments
        // {42L, "ns"} give 42.
        long projectId = -1;
        if (args.length > 0 && args[0] instanceof Long) {
            projectId = (Long)args[0];
        }
        for (final Object arg : args) {
            prepareChangedBlobs(arg);
        }
        final Object result = super.callManager(managerName, method, args, classLoader, context);
        final RegistryManager registryManager = getRegistryManager();
        final StreamManager streamManager = getStreamManager();
        initValueMap(registryManager, streamManager, projectId, result);
        return result;
    }

    private static void initValueMap(
            final RegistryManager registryManager,
            final StreamManager streamManager,
            final long projectId,
            final Object obj) {
        // Results that are neither a ValueMap nor a Collection, including null, are returned
        // unchanged.
        if (obj instanceof ValueMap) {
            ((ValueMap<?>)obj).init(registryManager, streamManager, projectId);
        } else if (obj instanceof Collection) {
            for (final Object colObj : (Collection<?>)obj) {
                initValueMap(registryManager, streamManager, projectId, colObj);
            }
        }
    }

    private static void prepareChangedBlobs(final Object obj) {
        if (obj instanceof ValueMap) {
            ((ValueMap<?>)obj).prepareChangedBlobs();
        } else if (obj instanceof RegistryOperation) {
            // The default getArguments returns null, which matches no branch and is skipped.
            prepareChangedBlobs(((RegistryOperation<?>)obj).getArguments());
        } else if (obj instanceof Collection) {
            for(final Object colObj : (Collection<?>)obj) {
                prepareChangedBlobs(colObj);
            }
        }
    }
}
