package de.galbevo.firstspirit.nio;

import java.io.Closeable;
import java.nio.channels.SocketChannel;

/**
 * Context for channel IO processing.
 */
public interface IOContext extends Closeable
{
	/**
	 * Used as the deserialization class loader for message bodies and handshake payloads.
	 */
	ClassLoader getClassLoader();
	
	String getHost();
	
	int getPort();
	
	/**
	 * The task runs off the calling thread; SSL delegated handshake tasks are submitted here.
	 */
	void execute(Runnable task, String name, byte priority);
	
	void selectRead();
	
	void selectWrite();
	
	/** @return Returns the SocketChannel instance of this context. */
	SocketChannel getSocketChannel();
	
	boolean isOpen();
	
	String getProperty(String name);
}
