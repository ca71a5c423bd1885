/*
 * Collects a command line, an environment and an optional log prefix, then starts the command as a
 * Tanuki WrapperProcess adapted to java.lang.Process. start wraps the WrapperProcess in
 * ProcessWrapper, which fetches all three streams up front. ProcessWrapper closes those streams
 * when the process is waited for, queried or destroyed. If redirectOutput was called, the result
 * is wrapped once more in RedirectingProcessWrapper.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.tanukisoftware.wrapper.WrapperProcess;
import org.tanukisoftware.wrapper.WrapperProcessConfig;

/**
 * Default implementation of {@link de.galbevo.firstspirit.agency.ProcessAgent.ProcessBuilder}.
 */
class WrapperProcessBuilder implements ProcessAgent.ProcessBuilder {

    /**
     * Child processes are started attached rather than detached.
     */
    private final WrapperProcessConfig _config = new WrapperProcessConfig()
            .setDetached(false)
            .setStartType(1);
    private List<String> _command = new ArrayList<String>();
    private String _logPrefix;

    /**
     * Returns the live list, so callers may edit the command in place.
     */
    public List<String> command() {
        return _command;
    }

    @Override
    public ProcessAgent.ProcessBuilder command(final List<String> command) {
        // Keeps the caller's list itself, not a copy; a later command(String...) clears and
        // refills that same list.
        _command = command;
        return this;
    }

    public ProcessAgent.ProcessBuilder command(final String... command) {
        _command.clear();
        _command.addAll(Arrays.asList(command));
        return this;
    }

    public Map<String, String> environment() {
        return _config.getEnvironment();
    }

    public ProcessAgent.ProcessBuilder env(final String name, final String value) {
        environment().put(name, value);
        return this;
    }

    public ProcessAgent.ProcessBuilder redirectOutput(final String prefix) {
        // Any call, even with null, turns redirection on, because null becomes an empty prefix; a
        // builder that never gets a prefix keeps null and is not redirected.
        _logPrefix = prefix == null ? "" : prefix;
        return this;
    }

    @Override
    public Process start() throws IOException {
        // The command list is turned into an array at start, so edits made after start do not
        // reach the running process.
        final Process process = new ProcessWrapper(new WrapperProcess(_command.toArray(new String[_command.size()]), _config));
        return _logPrefix != null ? new RedirectingProcessWrapper(process, _logPrefix) : process;
    }

    /**
     * Delegates to a {@code WrapperProcess} after having attached the streams to the {@code Process} object.
     */
    private static class ProcessWrapper extends Process {
        private final WrapperProcess _delegate;
        private final OutputStream _outputStream;
        private final InputStream _errorStream;
        private final InputStream _inputStream;

        ProcessWrapper(final WrapperProcess delegate) throws IOException {
            _delegate = delegate;
            try {
                _outputStream = _delegate.getOutputStream();
                _errorStream = _delegate.getErrorStream();
                _inputStream = _delegate.getInputStream();
            } catch (IOException e) {
                // Closes whichever streams were obtained before the failure, then rethrows.
                close();
                throw e;
            }
        }

        @Override
        public OutputStream getOutputStream() {
            return _outputStream;
        }

        @Override
        public InputStream getInputStream() {
            return _inputStream;
        }

        @Override
        public InputStream getErrorStream() {
            return _errorStream;
        }

        @Override
        public int waitFor() throws InterruptedException {
            final int result = _delegate.waitFor();
            // Streams are closed as soon as the exit code is known, so output must be read before
            // calling waitFor or exitValue.
            close();
            return result;
        }

        @Override
        public int exitValue() {
            final int result = _delegate.exitValue();
            close();
            return result;
        }

        @Override
        public void destroy() {
            try {
                _delegate.destroy();
            } finally {
                // finally closes the streams even when destroy throws.
                close();
            }
        }

        private void close() {
            IoUtil.safeClose(_errorStream, _inputStream, _outputStream);
        }
    }
}
