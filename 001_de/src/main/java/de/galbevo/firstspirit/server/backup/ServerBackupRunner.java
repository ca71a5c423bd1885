/*
 * Writes a zip archive of the server base directory into the configured BACKUP_PATH and reports
 * progress to callers who poll it. run walks the base directory recursively through the list-based
 * backupFile. That method filters directories and files with skipDirectory and skipFile and copies
 * each remaining file through the path-based backupFile, except the id seed file, which is
 * regenerated. The run then adds a project list and its own log file. Progress, status and log
 * writes share _logSync, and getProgress hands out the current progress object and swaps in a
 * fresh one.
 */
package de.galbevo.firstspirit.server.backup;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.common.IdSeedFile;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runnable, der ein ServerBackup ausführt.
 */
class ServerBackupRunner implements Runnable {
    private static final Class<?> LOGGER = ServerBackupRunner.class;
    /**
     * Entry path of the id seed file; a file that maps to exactly this entry is not copied but
     * regenerated by backupIdSeedFile.
     */
    private static final String ID_SEED_FILE_PATH = "data/server/idseed.bin";

    private final ManagerHost _host;
    private final BackupManager _backupManager;
    /**
     * Lock that guards every access to _progress, because getProgress may swap it from another
     * thread while run is updating it.
     */
    private final Object _logSync;
    /**
     * The log is opened in append mode and packed into the archive as backup.log on success. It is
     * deleted afterwards unless the run failed.
     */
    private final File _logFile;
    private ServerBackupProgressImpl _progress;
    private ZipOutputStream _zipOutputStream;
    private PrintWriter _logWriter;
    /**
     * Stays -1 until run has completed, whether it succeeded or failed.
     */
    private long _finishedTime;
    /**
     * Running totals of bytes and entries written to the archive, including the generated project
     * list, id seed and log entries.
     */
    private long _exportedBytes;
    private long _exportedFiles;

    ServerBackupRunner(final ManagerHost host, BackupManager backupManager) {
        _host = host;
        _backupManager = backupManager;
        _progress = new ServerBackupProgressImpl();
        _logSync = new Object();
        // getLogDir creates the log directory if needed and throws IllegalStateException if it
        // cannot, so construction fails rather than the run.
        _logFile = new File(getLogDir(), "fs-server-backup.log");
        _finishedTime = -1;
        _exportedBytes = 0;
        _exportedFiles = 0;
    }

    @Override
    public void run() {
        boolean deleteLogFile;
        ServerBackupFileImpl backupFile;

        synchronized (_logSync) {
            _progress.setFinished(false);
            // By default the log is deleted at the end; only the exception path clears this flag,
            // so a failed run leaves its log on disk.
            deleteLogFile = true;
            backupFile = null;
        }

        try {
            initLogStream();

            final SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
            final Date backupDate = new Date();
            // The archive name is the start time in yyyyMMdd_HHmmss followed by
            // _server-backup.zip.
            final File dir = new File(_host.getManager(ServerManager.class).getProperty("BACKUP_PATH"));
            final File file = new File(dir, formater.format(backupDate) + "_server-backup.zip");

            setStatus("Starting server backup", true);

            _zipOutputStream = new ZipOutputStream(new FileOutputStream(file));
            // Each top-level entry starts with an empty path, so skipDirectory applies its
            // top-level rules to it. A null listing backs up nothing here, but the project list
            // and log are still written.
            final File[] files = _host.getBaseDir().listFiles();
            if (files != null) {
                for (final File f : files) {
                    backupFile(Collections.<String>emptyList(), f);
                }
            }

            // This status is logged before the project list and backup.log are added, so its
            // counts omit those two entries; the final progress totals include them.
            setStatus("Server backup finished, " + _exportedBytes + " bytes and " + _exportedFiles + " files copied", true);

            // Builds the project list with one line per project (id, a comma, then the name) and
            // stores it UTF-8 encoded as backup/RestoreProjects.txt.
            final StringBuilder sb = new StringBuilder();
            for (final ProjectDTO project : _host.getManager(ProjectManager.class).getProjects()) {
                sb.append(project.getID()).append(',').append(project.getName()).append('\n');
            }
            final byte[] restoreProjects = sb.toString().getBytes("UTF-8");
            _zipOutputStream.putNextEntry(new ZipEntry("backup/RestoreProjects.txt"));
            _zipOutputStream.write(restoreProjects);
            _exportedBytes += restoreProjects.length;
            ++_exportedFiles;
            _zipOutputStream.closeEntry();

            // The writer is closed without deleting before the file is copied, so the archive gets
            // every buffered line. Status lines after this point no longer reach the file.
            closeLogWriter(false);
            // Passing a plain entry name puts the log at the archive root, wherever it lives on
            // disk.
            backupFile("backup.log", _logFile);
            _zipOutputStream.close();
            // The result description is built only after the zip closed without error; on failure
            // it stays null.
            backupFile = new ServerBackupFileImpl();
            backupFile.setDate(backupDate);
            backupFile.setName(file.getName());
            backupFile.setLength(_exportedBytes);
        } catch (final Exception e) {
            synchronized (_logSync) {
                _progress.setException(e);
            }
            deleteLogFile = false;
            Logging.logError("Server backup error - " + e, e, LOGGER);
        } finally {
            // On success this second close deletes the log, which by now is inside the archive.
            closeLogWriter(deleteLogFile);
            if (_zipOutputStream != null) {
                try {
                    _zipOutputStream.close();
                } catch (final Throwable t) {
                    // nop
                }
            }
            // Final totals and the finished flag are published together under the lock, so a
            // poller that sees finished also sees the final counts and result.
            synchronized (_logSync) {
                _progress.setServerBackupFile(backupFile);
                _progress.setExportedBytes(_exportedBytes);
                _progress.setExportedFiles(_exportedFiles);
                _progress.setFinished(true);
            }
            _finishedTime = System.currentTimeMillis();
            // The backup manager is notified in every outcome, after the progress is marked
            // finished.
            _backupManager.serverBackupDone();
        }
    }

    /**
     * path holds the directory names from the base dir down to the file's parent, so skipDirectory
     * can judge a directory by its depth. A file's entry name joins path with '/' and then appends
     * '/' and the name. For example, [data, server] plus idseed.bin gives data/server/idseed.bin,
     * which matches ID_SEED_FILE_PATH; a file directly in the base dir gets a leading slash.
     */
    private void backupFile(final List<String> path, final File file) throws IOException {
        final String name = file.getName();
        if (file.isDirectory()) {
            if (skipDirectory(path, name)) {
                return;
            }
            // Extending a copy leaves the parent's path unchanged for sibling directories at the
            // same level.
            final List<String> subpath = new ArrayList<String>(path);
            subpath.add(name);
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File f : files) {
                    backupFile(subpath, f);
                }
            }
        } else {
            if (skipFile(name)) {
                return;
            }
            final StringBuilder sb = new StringBuilder();
            for (final String s : path) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(s);
            }
            sb.append('/').append(name);
            final String entryPath = sb.toString();
            // Every file becomes a logged status line, giving a per-file trace in the progress and
            // in the log file.
            setStatus(entryPath, true);
            if (ID_SEED_FILE_PATH.equals(entryPath)) {
                backupIdSeedFile();
            } else {
                backupFile(entryPath, file);
            }
        }
    }

    /**
     * Copies one file into a new entry. An IOException is rethrown with the entry path, so the
     * run's error names the failing file.
     */
    private void backupFile(final String path, final File file) throws IOException {
        try {
            _zipOutputStream.putNextEntry(new ZipEntry(path));
            // NonCloser swallows any close issued on the copy's output, so the archive stays open
            // for later entries.
            _exportedBytes += IoUtil.copyStream(new FileInputStream(file), new NonCloser(_zipOutputStream));
            ++_exportedFiles;
            _zipOutputStream.closeEntry();
        } catch (final IOException e) {
            throw new IOException("File backup error: " + path, e);
        }
    }

    /**
     * Instead of copying the file on disk, writes a seed 1000 above the id manager's highest id; a
     * highest id of 5000 gives a seed of 6000.
     */
    private void backupIdSeedFile() throws IOException {
        try {
            // Generating id seed file from current highest id (+ puffer)
            long idSeed = _host.getManager(IdManager.class).getMaxId() + 1000L;
            final byte[] bytes = IdSeedFile.getSeedBytes(idSeed);
            _zipOutputStream.putNextEntry(new ZipEntry(ID_SEED_FILE_PATH));
            _zipOutputStream.write(bytes);
            _exportedBytes += bytes.length;
            ++_exportedFiles;
            _zipOutputStream.closeEntry();
        } catch (final IOException e) {
            throw new IOException("Id seed file backup error: " + ID_SEED_FILE_PATH, e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    long getFinishedTime() {
        return _finishedTime;
    }

    /**
     * Liefert und initialisiert den Fortschritt.
     *
     * @return exportprogress property
     */
    public ServerBackupProgressImpl getProgress() {
        // Returns the current progress and replaces the field with a new object built from it. The
        // caller thus holds an instance the running backup no longer writes to, and later status
        // goes to the replacement.
        final ServerBackupProgressImpl result;
        synchronized (_logSync) {
            result = _progress;
            _progress = new ServerBackupProgressImpl(result);
        }
        return result;
    }

    private File getLogDir() {
        final File dir = new File(_host.getBaseDir(), "log");
        // mkdirs is attempted only when the directory is missing; failure aborts with an
        // exception.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Error creating directory: " + dir);
        }
        return dir;
    }

    private void setStatus(final String status, final boolean writeStatusToLog) {
        // The timestamped line is built outside the lock. The status always updates, but the
        // progress log and the file get the line only when writeStatusToLog is true.
        final String line = StringUtil.getDateString() + ' ' + status + '\n';
        synchronized (_logSync) {
            _progress.setStatus(status);
            if (writeStatusToLog) {
                _progress.log(line);
                log2File(line);
            }
        }
    }

    /**
     * Schreibt den übergebenen String in das Logfile.
     *
     * @param line Zeile.
     */
    private void log2File(final String line) {
        // Drops the line while the writer is not open, that is, before initLogStream or after
        // closeLogWriter.
        if (_logWriter != null) {
            _logWriter.print(line);
        }
    }

    private void log(final String message, final Throwable throwable) {
        log(message, throwable, false);
    }

    private void log(final String message, final Throwable throwable, final boolean forwardError) {
        final String line = StringUtil.getDateString() + ' ' + message + '\n' + StringUtil.stackTraceToStringWithVersionInfo(throwable) + '\n';
        synchronized (_logSync) {
            _progress.log(line);
            // Only with forwardError set and an Exception, not an Error, is the throwable recorded
            // as the progress exception.
            if (forwardError && (throwable instanceof Exception)) {
                _progress.setException((Exception) throwable);
            }
            log2File(line);
        }
    }

    private void initLogStream() {
        // Opens at most once. If opening fails, the error goes to the progress log only and the
        // run continues without a log file.
        if (_logWriter == null) {
            try {
                final FileWriter fw = new FileWriter(_logFile, true);
                final BufferedWriter bw = new BufferedWriter(fw);
                _logWriter = new PrintWriter(bw, true);
            } catch (final IOException e) {
                log("error during log stream initialization", e);
            }
        }
    }

    /**
     * Clears the writer so log2File becomes a no-op. Deletion is attempted only when requested and
     * the file exists, and a failed delete is logged, not thrown.
     */
    private void closeLogWriter(final boolean deleteLogFile) {
        if (_logWriter != null) {
            _logWriter.flush();
            _logWriter.close();
            _logWriter = null;
        }
        if (deleteLogFile && _logFile != null && _logFile.exists() && !_logFile.delete()) {
            Logging.logError("could not delete export log '" + _logFile.getName() + '\'', LOGGER);
        }
    }

    /**
     * An empty path means the directory lies directly in the base dir, where work, archive,
     * export, backup, log and web are skipped. One level down, data/projects, data/schedule,
     * server/jetty and server/update are skipped. Deeper directories are never skipped, so a
     * nested directory named log is kept.
     */
    static boolean skipDirectory(final List<String> path, final String directoryName) {
        if (path.isEmpty()) {
            if ("work".equals(directoryName) || "archive".equals(directoryName) || "export".equals(directoryName) || "backup".equals(directoryName) || "log".equals(directoryName) || "web".equals(directoryName)) {
                return true;
            }
        } else if (path.size() == 1) {
            if ("data".equals(path.get(0)) && ("projects".equals(directoryName) || "schedule".equals(directoryName))) {
                return true;
            }
            if ("server".equals(path.get(0)) && ("jetty".equals(directoryName) || "update".equals(directoryName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips .fs.lock, names starting with je. and ending in .lck, fs- files ending in .jar or
     * .old, and on Windows any .lnk. For example, fs-server.jar is skipped while server.jar is
     * kept.
     */
    static boolean skipFile(final String fileName) {
        return ".fs.lock".equals(fileName) ||
               (fileName.startsWith("je.") && fileName.endsWith(".lck")) ||
               (fileName.startsWith("fs-") && (fileName.endsWith(".jar") || fileName.endsWith(".old"))) ||
               (OsUtil.isWindows() && fileName.endsWith(".lnk"));
    }

    /**
     * Writes and flushes pass through to the wrapped zip stream, but close does nothing.
     */
    private static class NonCloser extends FilterOutputStream {

        NonCloser(final OutputStream out) {
            super(out);
        }

        @Override
        public void close() throws IOException {
            // closing zip file is the job of this Impl. class
        }

    }

}
