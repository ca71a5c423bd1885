package de.galbevo.firstspirit.server.io;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.manager.StreamManager;

import java.io.IOException;

/**
 * Server manager interface for {@link de.galbevo.common.io.Stream} level access to the server file system.
 * <p>
 * The streams themselves are represented by their handles and registered in the manager.
 *
 */
@PublicManager
public interface ServerStreamManager extends StreamManager {
	/**
	 * Create an empty dummy stream ready for writing or appending via {@link #unsafeWrite(int, byte[])}.
	 *
	 * @return the handle to the newly created stream
	 * @throws IOException if the stream cannot be registered
	 */
	@Execution(ExecutionStrategy.PRIORITIZED)
	int create() throws IOException;

	/**
	 * Read an amount of bytes from the stream. This method is unsafe as it may be invoked concurrently.
	 *
	 * @param streamHandle the handle of the stream to read
	 * @param length the number of bytes to read
	 * @return an array of the read bytes
	 * @throws IOException if an I/O error occurs
	 */
	@NotAuthorized
	@ServerCallCompression(
			parameters = ServerCallCompression.Compression.NONE,
			result = ServerCallCompression.Compression.NONE
	)
	byte[] read(int streamHandle, int length) throws IOException;

	/**
	 * Write an amount of bytes to the stream. This method is unsafe as it may be invoked concurrently.
	 *
	 * @param streamHandle the handle of the stream to write to
	 * @param data an array of bytes to write
	 * @throws IOException if an I/O error occurs or the stream is not enabled for writing
	 */
	@Execution(ExecutionStrategy.PRIORITIZED)
	@ServerCallCompression(
			parameters = ServerCallCompression.Compression.NONE,
			result = ServerCallCompression.Compression.NONE
	)
	void unsafeWrite(int streamHandle, byte[] data) throws IOException;

	/**
	 * Close the stream without writing back any changes.
	 *
	 * @param streamHandle the handle of the stream to close
	 * @throws IOException if the stream is opened for writing or some another error occurs
	 */
	@NotAuthorized
	void close(int streamHandle) throws IOException;

	/**
	 * Close the stream and write back any changes to the underlying file system.
	 *
	 * @param streamHandle the handle of the stream to finish
	 * @throws IOException if the operation fails or the stream has not been opened for writing
	 */
	void finish(int streamHandle) throws IOException;

	/**
	 * Close the stream and discard any changes.
	 *
	 * @param streamHandle the handle of the stream to abort
	 * @throws IOException if the operation fails or the stream has not been opened for writing
	 */
	void abort(int streamHandle) throws IOException;
}
