/*
 * Copies the JVM's garbage-collection log into a dated file under a given log directory, line by
 * line, on a background daemon thread. The log's path comes from the runtime's input arguments.
 * start runs one GcLogWatcher only if a GC log argument exists and the VM's own rotation switch is
 * absent. stop flushes and closes the watcher's streams and interrupts its thread. getGcLog is
 * looked up again at each of these steps.
 */
package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.LoggingManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

public class GcLogTailer {

    private static final Class<?> LOGGER = GcLogTailer.class;

    private static final String NATIVE_VM_LOG_ROTATION_SWITCH = "-XX:+UseGCLogFileRotation";

    private static final int BUFFER_SIZE = 8192;

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes; once the copy grows past this, it is compressed and
     * emptied.
     */
    private static final long MAX_FILE_SIZE = 5L * 1024L * 1024L;


    /**
     * Set by start and never cleared, so a start after stop creates no new thread.
     */
    private Thread _thread;

    private GcLogWatcher _logWatcher;

    private final String _logDir;

    public GcLogTailer(final String logDir) {
        this._logDir = logDir;
    }

    /**
     * Starts tailing the configured gc logfile.
     */
    void start() {
        if (!shouldStart()) {
            Logging.logInfo("Fs-GcLogTailer not started. Either no gc log is configured (param " + LoggingManager.XLOGGC + ") or vm internal log rotation is used (param " + NATIVE_VM_LOG_ROTATION_SWITCH + ").", LOGGER);
            return;
        }

        File gcLogFile = getGcLog();

        if (gcLogFile == null) {
            return;
        }
        // Keeps a repeated start from launching a second watcher. The daemon flag keeps the thread
        // from holding the JVM open.
        if (_thread == null) {
            this._logWatcher = new GcLogWatcher(_logDir);
            _thread = new Thread(_logWatcher, "FS-GcLogTailer");
            _thread.setDaemon(true);
            _thread.start();

            Logging.logInfo("Fs-GcLogTailer started " + gcLogFile, LOGGER);
        }
    }

    /**
     * Stops watching the configured gc log file.
     */
    void stop() {
        // The watcher flushes and closes first so pending lines reach the copy. The interrupt then
        // wakes a watcher sleeping between polls, ending run through its InterruptedException
        // branch.
        if (this._logWatcher != null) {
            _logWatcher.stop();
            Logging.logInfo("Fs-GcLogTailer stopped " + getGcLog(), LOGGER);
        }

        if (_thread != null) {
            _thread.interrupt();
        }
    }


    /**
     * Runnable for watching the configured gc log.
     */
    private static class GcLogWatcher implements Runnable {

        private BufferedReader _bufferedReader;
        /**
         * volatile because stop sets it from another thread while run checks it on every pass.
         */
        private volatile boolean _interrupt;
        private String _fileName;
        private BufferedWriter _writer;
        private final String _fileBase;
        private File _logFile;

        private GcLogWatcher(final String logDir) {
            // Directory prefix with a trailing separator; createFilename appends the GC log's base
            // name to it.
            this._fileBase = logDir + File.separator;
            File gcLog = getGcLog();
            if (gcLog != null) {
                this._fileName = gcLog.getName();
            }
        }

        @Override
        public void run() {
            File gcLog = getGcLog();
            if (gcLog == null) {
                return;
            }
            try {
                this._bufferedReader = new BufferedReader(new FileReader(gcLog));
                String line;
                // At end of file, readLine returns null and the loop sleeps 2 seconds before
                // retrying, so lines appended later are still picked up. Each copied line gets
                // CRLF and is flushed at once.
                while (!_interrupt) {
                    line = this._bufferedReader.readLine();
                    if (line != null) {
                        writeMessage(line + "\r\n", gcLog);
                        flushWriter();
                    } else {
                        // no new line => go to sleep
                        Thread.sleep(2000);
                    }
                }
                Logging.logDebug("Finished reading gc log " + gcLog, LOGGER);
            } catch (InterruptedException e) {
                Logging.logDebug("Reading gc log interrupted " + gcLog, LOGGER);
            } catch (IOException e) {
                Logging.logWarning("Failed reading gc log " + gcLog, e, LOGGER);
            } finally {
                IoUtil.safeClose(this._bufferedReader);
            }
        }

        private void stop() {
            flushWriter();
            _interrupt = true;
            IoUtil.safeClose(this._bufferedReader);
            IoUtil.safeClose(this._writer);
        }

        private String createFilename() {
            final StringBuilder filename = new StringBuilder(this._fileBase);
            // replace drops every ".log". For example, "gc.log" with base "/logs/" gives
            // "/logs/gc.", then the string StringUtil.getFileDateString returns for null, then
            // ".log".
            final String cleanFilename = _fileName.replace(".log", "");
            filename.append(cleanFilename);
            filename.append('.').append(StringUtil.getFileDateString(null));
            filename.append(".log");
            return filename.toString();
        }

        /**
         * Write the log message.
         *
         * @param message will be written
         */
        private void writeMessage(final String message, final File gcLog) {
            FileWriter fileWriter = null;
            FileWriter logFileWriter = null;
            try {
                getWriter().write(message);
                // length() is the on-disk size and can miss text still in the 8192-char buffer.
                // Past the limit, the copy is flushed so the compressed file is complete. Then the
                // source GC log and the copy are each emptied by a non-appending FileWriter that
                // writes nothing.
                if (this._logFile.length() > MAX_FILE_SIZE) {
                    flushWriter();
                    FileUtilities.compressFile(this._logFile);
                    fileWriter = new FileWriter(gcLog);
                    fileWriter.write("");
                    fileWriter.flush();

                    logFileWriter = new FileWriter(this._logFile);
                    logFileWriter.write("");
                    logFileWriter.flush();
                }
            } catch (IOException e) {
                Logging.logWarning(createFilename() + " - " + e, e, LOGGER);
            } finally {
                IoUtil.safeClose(fileWriter);
                IoUtil.safeClose(logFileWriter);
            }

        }

        private Writer getWriter() throws IOException {

            // Opened lazily on the first line, in append mode. The target name, including its
            // date, stays fixed from then on.
            if (_writer == null) {
                this._logFile = new File(createFilename());
                this._writer = new BufferedWriter(new FileWriter(this._logFile, true), BUFFER_SIZE);
            }
            return this._writer;
        }

        private void flushWriter() {
            if (this._writer != null) {
                try {
                    this._writer.flush();
                } catch (IOException ignore) {
                    //ignore
                }
            }
        }
    }

    /**
     * @return the configured gc log file, null if not configured or not existing.
     */
    public static File getGcLog() {

        RuntimeMXBean runtimeMxBean;
        try {
            runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> inputArguments = runtimeMxBean.getInputArguments();
            String value = null;
            // The first argument containing XLOGGC wins. The path is whatever follows its first
            // XLOGGC.length() characters. A missing file or any exception gives null.
            for (String inputArgument : inputArguments) {
                if (inputArgument.contains(LoggingManager.XLOGGC)) {
                    value = inputArgument;
                    break;
                }
            }
            if (value == null) {
                return null;
            }
            File file = new File(value.substring(LoggingManager.XLOGGC.length()));
            if (file.exists()) {
                return file;
            }
        } catch (Exception e) {
            Logging.logDebug("GC log reading failed.", e, LOGGER);
        }
        return null;
    }

    /**
     * @return true if the native vm log rotation is switched off and a gc log is configured
     */
    private static boolean shouldStart() {
        try {
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> inputArguments = runtimeMxBean.getInputArguments();
            for (String inputArgument : inputArguments) {
                // Any argument with the rotation switch vetoes start. A failed scan is logged and
                // counts as no veto, leaving the result to getGcLog.
                if (inputArgument.contains(NATIVE_VM_LOG_ROTATION_SWITCH)) {
                    return false;
                }
            }
        } catch (Exception e) {
            Logging.logDebug("scanning for " + NATIVE_VM_LOG_ROTATION_SWITCH + " failed - " + e, e, LOGGER);
        }
        return getGcLog() != null;
    }
}
