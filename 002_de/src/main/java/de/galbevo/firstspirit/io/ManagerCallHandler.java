package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;

/**
 * Handles the invocation of manager methods.
 */
public interface ManagerCallHandler {

    /**
     * Initializes the manager call handler with the given manager caller.
     *
     * @param managerProvider the manager provider to use
     * @param blocking the manager caller to use
     */
    Object init(ManagerProvider managerProvider, ManagerCaller blocking);

    /**
     * Calls a manager method.
     * @param method the method to invoke
     * @throws Throwable if an error occurs
     */
    Object callManager(String managerName, Method method, Object[] args, ClassLoader baseLoader, CallContext callContext) throws Throwable;

}
