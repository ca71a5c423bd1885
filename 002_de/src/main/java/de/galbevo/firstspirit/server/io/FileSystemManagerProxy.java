/*
 * Gives each session its own client-side view of the remote file system manager. init builds a
 * dynamic proxy for ServerFileSystemManager that forwards calls through a RemoteManagerCaller, and
 * get wraps a handle around that proxy. init must run before get, because get reads the proxy
 * field that init sets.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileSystemImpl;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.io.RemoteFileSystemOperations;
import de.galbevo.firstspirit.manager.FileSystemManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Session specific implementation of the RemoteManagerProxy, so that each session
 * gets a separate instance of the remote FileSystemManager, where file system handles can be looked up.
 *
 */
public class FileSystemManagerProxy implements FileSystemManager, ManagerCallHandler {
	
	private ServerFileSystemManager _fileSystemManager;

	@Override
	public Object init(ManagerProvider managerProvider, ManagerCaller managerCaller) {
		ExtendedClientHandler clientHandler = new ExtendedClientHandler();
		clientHandler.init(managerProvider, managerCaller);
		
		// Calls on the proxy are routed under the manager name "FileSystemManager" through the
		// client handler initialised just above.
		RemoteManagerCaller serverFsManager = new RemoteManagerCaller(managerCaller, "FileSystemManager", clientHandler);
		_fileSystemManager = (ServerFileSystemManager) Proxy.newProxyInstance(
				getClass().getClassLoader(), 
				new Class<?>[] {ServerFileSystemManager.class}, 
				serverFsManager);
		
		return this;
	}

	@Override
	public Object callManager(String managerName, Method method, Object[] args,	ClassLoader classLoader, CallContext callContext) throws UnsupportedOperationException {
		// This object is only a local endpoint and rejects every dispatched manager call.
		throw new UnsupportedOperationException("callManager");
	}
	
	@Override
	public FileSystem get(int fileSystemHandle) throws IOException {
		// Each returned file system pairs the given handle with the one proxy shared by this
		// session.
		return FileSystemImpl.create(new RemoteFileSystemOperations(_fileSystemManager, fileSystemHandle));
	}

}
