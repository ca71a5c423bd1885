/*
 * Installs update files into the CMS root as a standalone program run under the Tanuki service
 * wrapper. main hands an instance to WrapperManager, start runs run on its own thread, and a stop
 * request interrupts that thread and waits for it. run takes an exclusive lock file and collects
 * every file below server/update. It renames each existing target to a timestamped backup, then
 * copies the new files into place at the same relative path. Any failure, including an interrupt
 * seen by checkInterrupted, rolls the changed files back, and at the end the VM is stopped with
 * the recorded exit code unless a stop is already under way.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.server.logging.FSAppender;
import de.galbevo.firstspirit.server.logging.FSAppenderHost;
import de.galbevo.firstspirit.server.logging.FSAppenderRegistry;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This class is a CMS server update tool to install hotfix update files.
 * It copies all files found in the update directory into the cms root
 * directory, keeping backups of replaced files.
 */
@SuppressWarnings ("unused")
public class ServerUpdater implements Runnable, WrapperListener, FSAppenderHost {
  private static final Class<?> LOGGER = ServerUpdater.class;

  private static final String CMSROOT;
  private static final Set<String> IGNORE_FILE_NAMES;
  // When true, the info, warning, error and fatal helpers also print to standard out or err;
  // register clears it once an appender logs to the console itself, and any failing Logging call
  // sets it back to true.
  private static boolean _consoleLogging = true;

  private static final String SERVER_DIR = "server";
  private static final String UPDATE_DIR = "update";
  private static final String UPDATE_CONF_FILE_NAME = "fs-update.conf";
  private static final String UPDATE_SLAVE_CONF_FILE_NAME = "fs-update.slave.conf";
  private static final String UPDATE_JAR_FILE_NAME = "fs-update.jar";

  private static final String BACKUP_EXTENSION = ".old";
  private static final String LOCK_FILE_NAME = "lock";
  // The pattern and every stamp formatted with it are both 15 characters long, which
  // BackupFileComparator relies on to cut the stamp out of a backup name.
  private static final String BACKUP_DATE_PATTERN = "yyyyMMdd_HHmmss";

  // Number of backups kept per file; backup deletes the oldest beyond this count, including the
  // one it has just made in the count.
  private static final int BACKUP_COUNT = 3;

  static {
    // Names skipped at every level of the update tree, so the lock file, the configuration files
    // and the updater jar are never copied into the CMS root.
    Set<String> ignoreFileNames = new HashSet<String>();
    ignoreFileNames.add(UPDATE_CONF_FILE_NAME);
    ignoreFileNames.add(UPDATE_SLAVE_CONF_FILE_NAME);
    ignoreFileNames.add(LOCK_FILE_NAME);
    ignoreFileNames.add(UPDATE_JAR_FILE_NAME);
    IGNORE_FILE_NAMES = Collections.unmodifiableSet(ignoreFileNames);

    // Without a cmsroot property the working directory is used, because the absolute path of a
    // relative dummy file has the working directory as its parent; setting the property lets later
    // readers of cmsroot see the same root.
    String cmsroot = System.getProperty("cmsroot");
    if(cmsroot == null) {
      cmsroot = new File(new File("dummy").getAbsolutePath()).getParent();  // NOSONAR
      if(cmsroot != null) {
        System.setProperty("cmsroot", cmsroot);  // NOSONAR
      } else {
        logFatal("Cannot set cmsroot to current working directory!");
        // With no root determinable the wrapper is asked to stop with -1, and CMSROOT is left
        // null.
        WrapperManager.stop(-1);
      }
    }
    CMSROOT = cmsroot;
  }

  private final File _serverRoot;
  private final File _updateRoot;
  private final List<UpdateFile> _updateFiles;

  // Fixed once per run, so all backups made by the same run share one suffix.
  private final String _backupTimeStamp;
  private final String _logDirName;

  private Thread _thread;
  private int _exitCode;
  private boolean _isStopping;

  private ServerUpdater() {
    _serverRoot = new File(CMSROOT);
    _updateRoot = new File(_serverRoot, SERVER_DIR + File.separator + UPDATE_DIR);

    // Throws IllegalStateException when the update directory is missing and cannot be created, so
    // construction fails before anything is read.
    createDirectory(_updateRoot);
    _updateFiles = new ArrayList<UpdateFile>();

    final SimpleDateFormat sdf = new SimpleDateFormat(BACKUP_DATE_PATTERN);
    _backupTimeStamp = sdf.format(new Date());

    _exitCode = 0;
    _isStopping = false;

    _logDirName = CMSROOT + File.separatorChar + "log" + File.separatorChar;
    createDirectory(_logDirName);

    // Registering as host makes appenders set up later call register on this instance.
    FSAppenderRegistry.setHost(this);
    logInfo("Server root directory: " + CMSROOT);
  }

  public void register(final FSAppender appender) {
    // Console output is switched off for good once any registered appender logs to the console
    // itself.
    _consoleLogging &= !appender.isConsoleLogging();

    try {
      final FileFileSystem fileSystem = new FileFileSystem(_logDirName);
      // If the log directory cannot be accessed, init is not called on the appender and only an
      // error is logged.
      appender.init(fileSystem.obtain(""));
    } catch (IOException e) {
      logError("Cannot access log dir at '" + _logDirName + '\'');
    }
  }

  public void run() {
    logInfo("Starting server update...");

    final LockFile lockFile = new LockFile();

    // When the lock cannot be taken nothing is updated, and _exitCode stays 0, which the shutdown
    // step below still uses.
    if(lockFile.lock()) {
      try {
        _updateFiles.clear();
        // Level 0 is the update root itself; each subdirectory adds one, so UpdateFile can rebuild
        // the path relative to the root.
        readUpdateFiles(_updateRoot, 0);

        if(!_updateFiles.isEmpty()) {
          logInfo("Found " + _updateFiles.size() + " files in update directory");
          for(UpdateFile file : _updateFiles) logDebug(file.getPath());

          int changedFiles = 0;
          // All backups are made before any copy, so a failure during this pass leaves no new file
          // in place and rollback only restores renamed originals.
          for(UpdateFile file : _updateFiles) {
            checkInterrupted();

            file.backup();
            if(file.isChanged()) changedFiles++;
          }

          logInfo("Backup of " + changedFiles + " old files created, " + (_updateFiles.size() - changedFiles) + " new files to copy");
          for(UpdateFile file : _updateFiles) if(file.getBackup() != null) logDebug(file.getBackup().getPath());

          logInfo("Copying update files...");
          // update requires the target to be absent, which the preceding backup pass ensures for
          // every target that existed.
          for(UpdateFile file : _updateFiles) {
            checkInterrupted();

            file.update();
          }

        } else {
          logWarning("No files found in update directory");
        }

        logInfo("Server update finished successful");

        // 23 is used both for success and for a completed rollback; -1 remains only when rollback
        // failed.
        _exitCode = 23;
      } catch (Throwable t) {  // NOSONAR
        logError("Update error, trying to rollback - " + t, t);
        _exitCode = -1;

        boolean success = true;
        // Only files marked changed are rolled back, which restores renamed originals and deletes
        // newly copied files; every file is attempted even after one fails.
        for(UpdateFile file : _updateFiles) {
          if(file.isChanged()) {
            try {
              file.rollback();
            } catch (IOException e) {
              logFatal("Unable to rollback file changes for '" + file.getOldFile() + "' - " + e, e);
              success = false;
            }
          }
        }

        if(success) {
          logInfo("Rollback was successful, update was NOT performed");
          _exitCode = 23;
        } else {
          logFatal("Rollback and update NOT successful");
        }
      } finally {
        // The configuration files are removed after every locked run, whether it succeeded or not.
        safeDelete(new File(_updateRoot, UPDATE_CONF_FILE_NAME));
        safeDelete(new File(_updateRoot, UPDATE_SLAVE_CONF_FILE_NAME));
        lockFile.unlock();
      }
    }

    // When stop ended the run the wrapper is already shutting down, so no second stop is issued.
    if(!_isStopping) {
      final Runnable runner = new Runnable() {
        public void run() {
          sleep(TimeUnit.SECONDS.toMillis(3));
          logInfo("Stopping vm with exit code " + _exitCode);
          WrapperManager.stop(_exitCode);
        }
      };
      new Thread(runner, "UpdateServer.shutdown").start();
    }
  }

  // implement WrapperListener

  public Integer start(final String[] args) {
    _thread = new Thread(this, "UpdateServer.update");
    _thread.start();

    // Returning null reports to the wrapper that startup succeeded while the update continues on
    // its own thread.
    return null;
  }

  public int stop(final int exitCode) {
    _isStopping = true;
    // Interrupts the update thread and joins it, so a running update finishes its rollback before
    // the exit code is returned.
    stopThread(_thread);

    return exitCode;
  }

  public void controlEvent(final int event) {
    // Stops on every control event except a logoff while running as a service, so a user logging
    // off does not end the service.
    if(event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT || !WrapperManager.isLaunchedAsService()) {
      WrapperManager.stop(_exitCode);
    }
  }

  // implementation

  private void readUpdateFiles(final File dir, final int level) throws InterruptedException {
    checkInterrupted();

    // A null listing, such as for an unreadable directory, is skipped without error.
    final File[] files = dir.listFiles(); // TODO: Kein FileFilter
    if(files != null) {
      for(final File file : files) {
        if(file.isDirectory()) {
          readUpdateFiles(file, level + 1);
        } else if(!IGNORE_FILE_NAMES.contains(file.getName())) {
          _updateFiles.add(new UpdateFile(file, level));
        }
      }
    }
  }

  public static void main(final String[] args) {
    WrapperManager.start(new ServerUpdater(), args);
  }

  private static void stopThread(final Thread thread) {
    if(thread != null && thread.isAlive()) {
      thread.interrupt();

      try {
        thread.join();
      } catch (InterruptedException e) {
        logError("Shutdown interrupted - " + e, e);
      }
    }
  }

  private static void safeDelete(final File file) {
    // When deletion fails, the file is truncated to zero bytes and marked for deletion at JVM
    // exit.
    if(!file.delete()) {
      FileOutputStream fout = null;
      try {
        fout = new FileOutputStream(file, false);
        fout.write(new byte[0]);
      } catch (IOException e) {
        logDebug("File '" + file + "' write error - " + e, e);
      } finally {
        safeClose(fout);
        file.deleteOnExit();
      }
    }
  }

  private static void safeClose(final Closeable closable) {
    if(closable != null) {
      try {
        closable.close();
      } catch (Throwable e) {
        logDebug("Exception occured when closing " + closable + " - " + e, e);
      }
    }
  }

  private static void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
      // ignore
    }
  }

  private static void copyStream(final InputStream in, final OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[4096];
      int i;
      // Copies in 4096-byte chunks until read returns -1; both streams are closed even if a read
      // or write throws.
      while((i = in.read(buffer)) > -1) {
        out.write(buffer, 0, i);
      }
    } finally {
      safeClose(in);
      safeClose(out);
    }
  }

  // One file of the update tree, held by its path relative to the update root, which is also its
  // target path relative to the CMS root; _changed records that the target was renamed to a backup
  // or overwritten and decides whether rollback touches it.
  private class UpdateFile {
    private final String _path;

    private File _backup;
    private boolean _changed;

    UpdateFile(final File file, final int level) {
      final StringBuilder path = new StringBuilder();
      path.append('/').append(file.getName());

      File parent = file;
      // Walks up level parents to prepend directory names; for example, update/lib/x.jar found at
      // level 1 yields /lib/x.jar.
      for(int i = 0; i < level; i++) {
        parent = parent.getParentFile();
        if(parent == null) {
          throw new IllegalStateException("Parent directory null: " + file.getPath() + ", level = " + level);
        }
        path.insert(0, '/' + parent.getName());
      }

      _path = path.toString();
      _backup = null;
      _changed = false;
    }

    public String getPath() {
      return _path;
    }


    File getOldFile() {
      return new File(_serverRoot, _path);
    }


    public File getNewFile() {
      return new File(_updateRoot, _path);
    }


    public boolean isChanged() {
      return _changed;
    }

    public File getBackup() {
      return _backup;
    }

    public void backup() throws IOException {
      final File oldFile = getOldFile();
      if(oldFile.exists()) {
        // For example, /lib/x.jar gets the backup /lib/x_jar_ followed by the run timestamp and
        // .old, in the same directory as the original.
        _backup = new File(_serverRoot, replaceBackupPath(_path) + '_' + _backupTimeStamp + BACKUP_EXTENSION);
        if(oldFile.renameTo(_backup)) {
          _changed = true;

          // The listing runs after the rename, so the new backup counts toward the limit; sorting
          // by the embedded timestamp puts the oldest first, and removal starts there.
          final List<File> backups = getBackupFiles(oldFile);
          if(backups.size() > BACKUP_COUNT) {
            Collections.sort(backups, new BackupFileComparator());
            while(backups.size() > BACKUP_COUNT) {
              final File delFile = backups.remove(0);
              logInfo("Deleting old backup file: " + delFile);
              // A backup that cannot be deleted now is deleted at JVM exit.
              if(!delFile.delete()) delFile.deleteOnExit();
            }
          }
        } else {
          throw new IOException("Unable to rename " + oldFile + " to " + _backup);
        }
      }
    }

    /**
     * Removes whatever now sits at the target path, then renames the backup back if one was made,
     * so a file that came only from the update tree is simply deleted.
     */
    public void rollback() throws IOException {
      final File oldFile = getOldFile();
      if(oldFile.exists()) {
        if(!oldFile.delete()) {
          throw new IOException("Rollback error, unable to delete file: " + oldFile);
        }
      }

      if(_backup != null && !_backup.renameTo(oldFile)) {
        throw new IOException("Unable to rename " + _backup + " to " + oldFile);
      }

      _backup = null;
      _changed = false;
    }

    public void update() throws IOException {
      final File oldFile = getOldFile();
      if(oldFile.exists()) {
        throw new IllegalStateException("Unable to update, old file still exists: " + oldFile);
      }

      final File parentDir = oldFile.getParentFile();
      // Creates missing parent directories for files that are new to the CMS root.
      if(!parentDir.exists()) parentDir.mkdirs();

      final FileInputStream in = new FileInputStream(getNewFile());
      final FileOutputStream out = new FileOutputStream(oldFile);

      copyStream(in, out);

      // Marks the file so a later failure in the same run deletes this copy during rollback.
      _changed = true;
    }

  }

  private class LockFile {
    private FileChannel _channel;
    private FileLock _lock;

    /**
     * Creates the lock file if needed and blocks in FileChannel.lock until no other process holds
     * it; any error is logged and reported as false.
     */
    public boolean lock()  {
      try {
        final File file = new File(_updateRoot, LOCK_FILE_NAME);

        if(!file.exists()) file.createNewFile();

        _channel = new RandomAccessFile(file, "rw").getChannel();
        _lock = _channel.lock();

        return true;
      } catch (Throwable t) {
        logError("File lock error - " + t, t);
        return false;
      }
    }

    /**
     * The channel is closed and the lock file deleted in every case, even when releasing the lock
     * throws.
     */
    public boolean unlock() {
      try {
        if(_lock != null) _lock.release();

        return true;
      } catch (Throwable t) {
        logError("File unlock error - " + t, t);
        return false;
      } finally {
        safeClose(_channel);
        safeDelete(new File(_updateRoot, LOCK_FILE_NAME));
      }
    }
  }

  // Orders backup files by the timestamp taken from the 15 characters before .old; names whose
  // stamp fails to parse compare as equal.
  private static class BackupFileComparator implements Comparator<File> {
    private final SimpleDateFormat _sdf;

    private BackupFileComparator() {
      _sdf = new SimpleDateFormat(BACKUP_DATE_PATTERN);
    }


    public int compare(final File file1, final File file2) {
      final String name1 = file1.getName();
      final String name2 = file2.getName();

      try {
        final Date date1 = _sdf.parse(name1.substring(name1.length() - BACKUP_EXTENSION.length() - BACKUP_DATE_PATTERN.length(), name1.length() - BACKUP_EXTENSION.length()));
        final Date date2 = _sdf.parse(name2.substring(name2.length() - BACKUP_EXTENSION.length() - BACKUP_DATE_PATTERN.length(), name2.length() - BACKUP_EXTENSION.length()));

        return date1.compareTo(date2);
      } catch (ParseException e) {
        logError("Error parsing backup date: " + name1 + ' ' + name2);
      }

      return 0;
    }
  }

  // Reads the interrupt flag without clearing it, so an interrupt from stop ends the run at the
  // next checkpoint.
  private static void checkInterrupted() throws InterruptedException {
    if(Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
  }

  // Debug messages go only to Logging and are never printed to the console; a failing Logging call
  // switches the other helpers to console output.
  private static void logDebug(final String msg) {
    try {
      if(Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug(msg, LOGGER);
      }
    } catch (Throwable t) {
      _consoleLogging = true;
    }
  }

  private static void logDebug(final String msg, Throwable t) {
    try {
      if(Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug(msg, t, LOGGER);
      }
    } catch (Throwable ignored) {
      _consoleLogging = true;
    }
  }

  // Logging is always tried first, and the console line is printed in addition while
  // _consoleLogging is set.
  private static void logInfo(final String msg) {
    try {
      Logging.logInfo(msg, LOGGER);
    } catch (Throwable t) {
      _consoleLogging = true;
    }

    if(_consoleLogging) System.out.println("INFO  " + getDateString() + " (UpdateServer): " + msg);  // NOSONAR
  }

  private static void logWarning(final String msg) {
    try {
      Logging.logWarning(msg, LOGGER);
    } catch (Throwable t) {
      _consoleLogging = true;
    }

    if(_consoleLogging) System.out.println("WARN  " + getDateString() + " (UpdateServer): " + msg);  // NOSONAR
  }

  private static void logError(final String msg) {
    try {
      Logging.logError(msg, LOGGER);
    } catch (Throwable t) {  // NOSONAR
      _consoleLogging = true;
    }

    if(_consoleLogging) System.err.println("ERROR " + getDateString() + " (UpdateServer): " + msg);  // NOSONAR
  }

  private static void logError(final String msg, Throwable t) {
    try {
      Logging.logError(msg, t, LOGGER);
    } catch (Throwable ignored) {
      _consoleLogging = true;
    }

    if(_consoleLogging) {
      System.err.println("ERROR " + getDateString() + " (UpdateServer): " + msg);  // NOSONAR
      t.printStackTrace(System.err);  // NOSONAR
    }
  }

  private static void logFatal(final String msg) {
    try {
      Logging.logFatal(msg, LOGGER);
    } catch (Throwable t) {
      _consoleLogging = true;
    }

    if(_consoleLogging) System.err.println("FATAL " + getDateString() + " (UpdateServer): " + msg);  // NOSONAR
  }

  private static void logFatal(final String msg, Throwable t) {
    try {
      Logging.logFatal(msg, t, LOGGER);
    } catch (Throwable ignored) {
      _consoleLogging = true;
    }

    if(_consoleLogging) {
      System.err.println("FATAL " + getDateString() + " (UpdateServer): " + msg);  // NOSONAR
      t.printStackTrace(System.err);  // NOSONAR
    }
  }


  private static void createDirectory(final String path) {
    createDirectory(new File(path));
  }

  private static void createDirectory(final File directory) {
    if(!directory.exists() && !directory.mkdirs()) {
      throw new IllegalStateException("Unable to create directory: " + directory.getPath());
    }
  }

  // Falls back to a short time format if StringUtil throws.
  private static String getDateString() {
    try {
      return StringUtil.getDateString();
    } catch (Throwable t) {
      return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date());
    }
  }


  // Only a trailing .jar is rewritten, so x.jar becomes x_jar and a backup name never ends with
  // .jar.
  static String replaceBackupPath(final String path) {
    return path.replaceFirst("\\.jar$", "_jar");
  }


  // Lists the backups of file in its directory, meaning names that end in .old and start with the
  // rewritten name plus an underscore or with the plain name plus an underscore, such as x_jar_ or
  // x.jar_ for x.jar; an unlistable directory yields an empty list.
  static List<File> getBackupFiles(final File file) {
    final List<File> backups = new LinkedList<File>();

    final String prefix = replaceBackupPath(file.getName()) + '_';
    final String legacyPrefix = file.getName() + '_';

    File[] files = file.getParentFile().listFiles(new FileFilter() {
      public boolean accept(File f) {
        String name = f.getName();
        return name.endsWith(BACKUP_EXTENSION) && (name.startsWith(prefix) || name.startsWith(legacyPrefix));
      }
    });
    if(files != null) {
      Collections.addAll(backups, files);
    }

    return backups;
  }
}
