/*
 * Supplies process builders backed by java.lang.ProcessBuilder, a fresh one for each getBuilder
 * call. Started processes are wrapped: with an output prefix set they get a
 * RedirectingProcessWrapper, otherwise a ProcessWrapper that closes the process streams once it
 * has waited, read the exit value or destroyed the process.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class JdkProcessAgentImpl implements ProcessAgent {

	@Override
	public ProcessBuilder getBuilder() {
		return new JdkProcessBuilder();
	}

	static class JdkProcessBuilder implements ProcessBuilder {

		private final java.lang.ProcessBuilder _delegate = new java.lang.ProcessBuilder();
		private String _logPrefix;

		@Override
		public List<String> command() {
			return _delegate.command();
		}

		@Override
		public ProcessBuilder command(final List<String> command) {
			_delegate.command(command);
			return this;
		}

		@Override
		public ProcessBuilder command(final String... command) {
			_delegate.command(command);
			return this;
		}

		@Override
		public Map<String, String> environment() {
			return _delegate.environment();
		}

		@Override
		public ProcessBuilder env(final String name, final String value) {
			// Writes into the delegate's live environment map, so the entry applies to every later
			// start.
			_delegate.environment().put(name, value);
			return this;
		}

		@Override
		public ProcessBuilder redirectOutput(final String prefix) {
			// A null prefix becomes an empty string so that calling this still selects redirection
			// in start.
			_logPrefix = prefix == null ? "" : prefix;
			return this;
		}

		@Override
		public Process start() throws IOException {
			final Process process = _delegate.start();
			return _logPrefix != null ? new RedirectingProcessWrapper(process, _logPrefix) : new ProcessWrapper(process);
		}

	}

	private static final class ProcessWrapper extends Process {

		private final Process _delegate;

		ProcessWrapper(final Process delegate) {
			_delegate = delegate;
		}

		@Override
		public OutputStream getOutputStream() {
			return _delegate.getOutputStream();
		}

		@Override
		public InputStream getInputStream() {
			return _delegate.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return _delegate.getErrorStream();
		}

		@Override
		public int waitFor() throws InterruptedException {
			final int result = _delegate.waitFor();
			// The streams are closed as soon as the process ends, so its output must be read
			// before or while waiting, not after waitFor returns.
			close();
			return result;
		}

		@Override
		public int exitValue() {
			// exitValue throws for a still-running process, and then the streams stay open.
			final int result = _delegate.exitValue();
			close();
			return result;
		}

		@Override
		public void destroy() {
			_delegate.destroy();
			close();
		}

		private void close() {
			IoUtil.safeClose(getErrorStream(), getInputStream(), getOutputStream());
		}

	}

}
