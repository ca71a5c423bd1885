/*
 * Wraps a forward-only InputStream so it can be read at any position. Bytes are copied on demand
 * into a temporary random-access file, and every read is then served from that file at the current
 * pointer. seek only moves the pointer, and readUntil fetches from the wrapped stream just as far
 * as a read needs. close does nothing, so dispose must be called to close both streams and delete
 * the cache file; a shutdown hook tries to delete any files still registered when the JVM exits.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.AbstractSeekableInputStream;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Set;

public final class CachedFileSeekableInputStream extends AbstractSeekableInputStream implements Disposable {
	
	private static final Class<?> LOGGER = CachedFileSeekableInputStream.class;
	/**
	 * Created once in the static block and registered as a shutdown hook, so it runs at JVM exit;
	 * it tracks every cache file not yet disposed.
	 */
	private static CachedStreamCleanupThread _cleanupThread = null ;
	private final InputStream _stream;
	private final File _cacheFile;
	private final RandomAccessFile _cache;
	private static final int _bufLen = 1024;
	private final byte [] _buf = new byte [_bufLen];
	/**
	 * _length counts the bytes already copied into the cache file. _pointer is the logical read
	 * position and may lie beyond _length after a seek. _foundEOF stops further reads of the
	 * wrapped stream once it has returned -1.
	 */
	private long _length = 0;
	private long _pointer = 0;
	private boolean _foundEOF = false;

	static {
		_cleanupThread = new CachedStreamCleanupThread();
		Runtime.getRuntime().addShutdownHook( _cleanupThread );
	}

	public CachedFileSeekableInputStream(final InputStream stream) throws IOException {
		super(stream);
		_stream = stream;
		_cacheFile = FileUtilities.createTempFile("fs-rcache", true);
		_cacheFile.deleteOnExit();
		_cache = new RandomAccessFile(_cacheFile, "rw");
		if( _cleanupThread != null ) {
			_cleanupThread.addFile( _cacheFile );
		}
		mark(0);
	}

	/**
	 * Copies bytes from the wrapped stream into the cache file until it holds at least <code>pos</code> bytes.
	 * @return <code>pos</code>, or the cached length if the stream ended before
	 */
	private long readUntil(final long pos) throws IOException {
		if (pos < _length ) {
			return pos;
		} else if (_foundEOF) {
			return _length;
		}
		// Example: with _length 1000 and pos 5000, len is 4000, fetched in chunks of at most 1024
		// bytes, each appended at the end of the file.
		long len = pos - _length;
		int nbytes;
		_cache.seek(_length);
		while(len > 0) {
			nbytes = _stream.read( _buf, 0, (int )Math.min(len, _bufLen));
			if (nbytes == -1) {
				_foundEOF = true;
				return _length;
			}
			_cache.setLength(_cache.length() + nbytes);
			_cache.write(_buf, 0, nbytes);
			len -= nbytes;
			_length += nbytes;
		}
		return pos;
	}

	@Override
	public boolean canSeekBackwards() {
		return true;
	}

	@Override
	public long getFilePointer() {
		return _pointer;
	}

	@Override
	public void seek(final long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("CacheSeekableInputStream0");
		}
		_pointer = pos;
	}

	@Override
	public int read() throws IOException {
		// Asks for one byte past the pointer: with _pointer 9, readUntil(10) must return 10 before
		// the byte at index 9 is read; a smaller result means the stream ended first.
		final long next = _pointer +1;
		final long pos = readUntil(next);
		if (pos >= next) {
			_cache.seek(_pointer++);
			return _cache.read();
		}
		return -1;
	}

	@Override
	public int read(final byte[] b, final int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		} else if(len == 0) {
			return 0;
		}
		// Trims the request to what the cache holds: with _pointer 0, len 100 and a 60-byte
		// stream, readUntil returns 60 and 60 bytes are copied. A pointer at or past the end gives
		// a length of zero or less, and so -1.
		long pos = readUntil(_pointer + len);
		len = (int)Math.min(len, pos - _pointer);
		if (len > 0) {
			_cache.seek(_pointer);
			_cache.readFully(b, off, len);
			_pointer += len;
			return len;
		}
		return -1;
	}

	/**
	 * Leaves the wrapped stream and the cache file open; only dispose releases them.
	 */
	@Override
	public void close() throws IOException {}

	@Override
	public void dispose() throws IOException {
		_stream.close();
		_cache.close();
		// A failed delete is only logged, and the file is unregistered in the next step either
		// way.
		if( _cacheFile.exists() && !_cacheFile.delete()){
			Logging.logDebug("Could not delete stream cache file=" + _cacheFile.getAbsolutePath(), LOGGER);
		}
		if( _cleanupThread != null ) {
			_cleanupThread.removeFile( _cacheFile );
		}
	}
	
	private static class CachedStreamCleanupThread extends Thread {

		private Set<File> _tempFiles;

		CachedStreamCleanupThread() {
			super();
			setName( "FS-CachedStream-CleanupThread" );
			setPriority( MIN_PRIORITY );
			_tempFiles = null;
		}

		@Override
		public void run() {
			// At JVM shutdown, removes from the set each file that is already gone or could be
			// deleted, and logs the rest. Exceptions are caught per file, so one failure does not
			// stop the loop.
			if ( _tempFiles != null && !_tempFiles.isEmpty() ) {
				Iterator<File> iterator = _tempFiles.iterator();
				while ( iterator.hasNext() ) {
					final File tempFile = iterator.next();
					try {
						if ( !tempFile.exists() || tempFile.delete() ) {
							iterator.remove();
						} else {
							Logging.logDebug( "Could not delete random access stream cache tmp file=" + tempFile.getAbsolutePath(), CachedStreamCleanupThread.class );
						}
					} catch ( Exception ex ) {
						Logging.logDebug( "Error while deleting random access stream cache tmp file=" + tempFile.getAbsolutePath(), ex, CachedStreamCleanupThread.class );
					}
				}
			}
		}

		void addFile( File file ) {
			// The set is created on first registration; removeFile relies on addFile having run,
			// which every constructor call ensures.
			if ( _tempFiles == null ) {
				_tempFiles = new ConcurrentHashSet<File>();
			}
			_tempFiles.add( file );
		}
		
		void removeFile( File file ) {
			_tempFiles.remove( file );
		}
	}
}
