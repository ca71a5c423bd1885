/*
 * Wraps a started process so that two daemon threads, started in the constructor, drain its
 * standard output and error line by line into the log at INFO and ERROR level. Only standard input
 * stays reachable to callers, since both output getters throw. waitFor, exitValue and destroy each
 * delegate first and then close. Closing waits briefly for both logger threads, interrupts them
 * and closes the delegate's three streams.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Wraps a {@code Process} and redirects its {@code StdOut} and {@code StdErr}
 * to the log, so only stub methods are provided for them.
 * {@link Process#getOutputStream()} is only valid handing out the
 * {@code StdIn} of the wrapped process.
 *
 */
final class RedirectingProcessWrapper extends Process {
	/**
	 * Milliseconds each logger thread may take to finish; close can therefore block up to about
	 * six seconds in total.
	 */
	private final static int JOIN_TIME = 3000;

	private final Process _delegate;
	private Thread _outLogger;
	private Thread _errorLogger;

	/**
	 * Create a new instance wrapping the specified delegate
	 * @param delegate  the delegating process
	 * @param logPrefix the prefix for log entries
	 */
	RedirectingProcessWrapper(final Process delegate, final String logPrefix) {
		super();
		_delegate = delegate;
		// A null prefix becomes empty; a non-empty prefix without trailing whitespace gets one
		// space, e.g. "build" gives "build " while "build: " is kept.
		String prefix = (logPrefix != null) ? logPrefix : "";
		if (!prefix.isEmpty() && !Character.isWhitespace(prefix.charAt(prefix.length() - 1))) {
			prefix += " ";
		}
		_outLogger = createLoggerThread(prefix, Logger.LogLevel.INFO, _delegate.getInputStream());
		_errorLogger = createLoggerThread(prefix, Logger.LogLevel.ERROR, _delegate.getErrorStream());
	}

	private static Thread createLoggerThread(final String logPrefix, final Logger.LogLevel level, final InputStream output) {
		// Decodes with the platform default charset.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(output));

		final Runnable runnable = new Runnable() {
			public void run() {
				String line;
				try {
					// Reads until end of stream; an IOException, e.g. after the stream is closed,
					// ends the thread with only a debug entry.
					while ((line = reader.readLine()) != null) {
						Logging.log(level, logPrefix + line, ProcessAgent.class);
					}
				} catch (IOException e) {
					Logging.logDebug(Thread.currentThread().getName() + " - " + e, JdkProcessAgentImpl.class);
				} finally {
					IoUtil.safeClose(reader);
				}
			}
		};

		final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(runnable);
		thread.setName("[Process " + level + "] " + logPrefix);
		// Daemon threads do not keep the JVM alive if the process output never ends.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public OutputStream getOutputStream() {
		return _delegate.getOutputStream();
	}

	public InputStream getInputStream() {
		throw new IllegalStateException("output stream is redirected");
	}

	public InputStream getErrorStream() {
		throw new IllegalStateException("error stream is redirected");
	}

	public int waitFor() throws InterruptedException {
		final int result = _delegate.waitFor();
		close();
		return result;
	}

	public int exitValue() {
		// Per the Process contract this throws IllegalThreadStateException while the process still
		// runs, in which case close is not reached.
		final int result = _delegate.exitValue();
		close();
		return result;
	}

	public void destroy() {
		_delegate.destroy();
		close();
	}

	private void close() {
		// Each thread field is nulled after it is stopped, so a repeated close skips the joins; an
		// interrupt during a join is restored on the calling thread.
		if (_outLogger != null) {
			try {
				_outLogger.join(JOIN_TIME);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			_outLogger.interrupt();
			_outLogger = null;
		}
		if (_errorLogger != null) {
			try {
				_errorLogger.join(JOIN_TIME);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			_errorLogger.interrupt();
			_errorLogger = null;
		}

		IoUtil.safeClose(_delegate.getErrorStream(), _delegate.getInputStream(), _delegate.getOutputStream());
	}
}
