package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which reports read progress to a listener.
 *
 */
public class ProgressStream extends FixedLengthInputStream {
	private final static Class<?> LOGGER = ProgressStream.class;
	private final ProgressListener _progressListener;
	private long _counter;

	/**
	 * Constructs a new progress stream.
	 *
	 * @param file             the File the resulting stream will be consuming from
	 * @param progressListener the progress listener listening on the progress
	 *
	 * @throws FileNotFoundException if the file could not be accessed
	 */
	public ProgressStream(final File file, final ProgressListener progressListener) throws FileNotFoundException {
		super(file.length(), new FileInputStream(file));
		_progressListener = progressListener;
		_counter = 0L;
	}

	/**
	 * Constructs a new progress stream.
	 *
	 * @param in               the inputstream the resulting stream will be consuming from
	 * @param size             the size of the input stream
	 * @param progressListener the progress listener listening on the progress
	 */
	public ProgressStream(final InputStream in, final long size, final ProgressListener progressListener) {
		super(size, in);
		_progressListener = progressListener;
		_counter = 0L;
	}

	@Override
	public int read() throws IOException {
		final int read = super.read();
		if (read == -1) {
			// End of stream always reports 100 percent, even if fewer bytes than the stated length
			// were read.
			read(-1);
		} else {
			read(1);
		}
		return read;
	}

	@Override
	public int read(final byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}


	@Override
	public int read(final byte[] bytes, final int off, final int len) throws IOException {
		final int count = super.read(bytes, off, len);
		// super.read returns -1 at end of stream, and the helper handles -1 as completion.
		read(count);
		return count;
	}

	private void read(final int count) {
		if (_progressListener == null) {
			return;
		}
		// A zero length reports 100 percent at once and avoids a division by zero.
		if (count == -1 || getLength() == 0) { // EOS or empty stream => 100%
			_progressListener.progressChanged(100);
		} else {
			_counter += count;
			// Example: 250 of 1000 bytes gives 25; the value can pass 100 if the stream yields
			// more bytes than its stated length.
			_progressListener.progressChanged((int) (_counter * 100 / getLength()));
		}
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			final ProgressListener listener = _progressListener;
			if (listener != null) {
				try {
					listener.progressChanged(100);
				} catch (final RuntimeException e) {
					// Listener failures while closing are logged and not thrown, so the close of
					// the underlying stream is not hidden by them.
					Logging.logError(e.toString(), e, LOGGER);
				}
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[size=" + getLength() + ']';
	}
}
