/*
 * Supplies the client-side module manager for isolated mode by wrapping a remote proxy rather than
 * serving calls itself. init builds an ExtendedClientHandler from the given provider and caller,
 * then a RemoteManagerCaller bound to the manager name "ModuleManager". That caller backs a
 * dynamic ServerModuleManager proxy, which is wrapped in an IsolationClientModuleManager. The
 * wrapper is registered on the EventManager with a ModuleEventFilter before it is returned.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * {@link ManagerCallHandler} for the {@link IsolationClientModuleManager}.
 */
public class IsolationModuleManagerProxy implements ManagerCallHandler {
    @Override
    public ModuleManager callManager(String managerName, Method method, Object[] args, ClassLoader classLoader, CallContext context) throws Throwable {
        // Direct manager calls are not handled here; every call is rejected, so callers must use
        // the manager returned by init.
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ModuleManager init(ManagerProvider managerProvider, ManagerCaller managerCaller) {
        final ExtendedClientHandler extendedClientHandler = new ExtendedClientHandler();
        extendedClientHandler.init(managerProvider, managerCaller);
        final RemoteManagerCaller remoteManagerCaller = new RemoteManagerCaller(managerCaller, "ModuleManager", extendedClientHandler);
        final Class<?>[] interfaces = new Class[] {ServerModuleManager.class};
        // Each ServerModuleManager method invoked on this proxy is dispatched to
        // remoteManagerCaller as its invocation handler.
        final ServerModuleManager serverModuleManager = (ServerModuleManager) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, remoteManagerCaller);

        final IsolationClientModuleManager moduleManager = new IsolationClientModuleManager(serverModuleManager);
        managerProvider.getManager(EventManager.class).addEventListener(new ModuleEventFilter(), moduleManager);
        return moduleManager;
    }
}
