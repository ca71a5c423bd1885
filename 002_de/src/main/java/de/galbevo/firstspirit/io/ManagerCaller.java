package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.FSMessageIds;

import java.io.Closeable;
import java.lang.reflect.Method;

/**
 * Performs the actual call to a manager method.
 */
public interface ManagerCaller {

	/**
	 * Returns a class loader capable of loading classes of the application on
	 * the server.
	 * @return the class loader
	 */
	ClassLoader getClassLoader();

	/**
	 * Returns the manager class for the given manager name.
	 * @param managerName the name of the manager
	 * @return the class for the manager
	 * @throws ManagerNotFoundException if the manager can not be found
	 */
	Class<?> findManager(final String managerName) throws ManagerNotFoundException;

	/**
	 * Returns a manager call handler
	 * @param managerName the name of the manager
	 * @return the call handler class for the manager
	 * @throws ManagerNotFoundException if the manager can not be found
	 */
	Class<? extends ManagerCallHandler> findManagerHandler(final String managerName) throws ManagerNotFoundException;

    /**
     * Performs a manager call on the server and returns the result.
     * @param managerName the manager name
     * @param method the method to call
     * @param parameterTypes types of the parameters
     * @param args the arguments
     * @param classLoader the class loader to use as the deserialization context
     * @return the result of the method invocation
     * @throws ManagerNotFoundException if the manager can not be found
     * @throws Throwable any other exception
     */
	Object callManager(final String managerName, final Method method, final Class<?>[] parameterTypes, final Object args[], final ClassLoader classLoader) throws ManagerNotFoundException, Throwable;

	/**
	 * Current connection state, without contacting the server.
	 */
	boolean isConnected();

	/**
	 * Unlike isConnected, this actively checks whether the server can still be reached.
	 */
	boolean testConnection();

	void registerCloseable(Closeable closeable);

	ManagerProvider getManagerProvider();

    /**
     * Each call returns a new channel id.
     */
    long getNextChannelId();

	void addPushMessageHandler(final ClientPushMessageHandler handler);

	void sendPushResponse(final FSMessageIds messageId, final Object message);

}
