package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Tool class to handle backup file creation.
 */
public class FileBackup {
  private final static Class<?> LOGGER = FileBackup.class;
  /**
   * Handles and paths use separate lock pools, so a FileHandle call and a String path call for the
   * same file are not serialized against each other.
   */
  private static final Synchronizer<Object> FILE_HANDLE_SYNCHRONIZER = Synchronizer.create();
  private static final Synchronizer<Object> FILE_PATH_SYNCHRONIZER = Synchronizer.create();
  /** Name of the backup log file */
  public static final String BACKUP_LOG_FILE_NAME = "backup.log";
  /** Default number of backup file for one file to keep */
  public static final int DEFAULT_BACKUP_FILE_COUNT = 50;
  /** Directory name used for backup files */
  public static final String BACKUP_DIR_NAME = "backup";
  /** Suffix used for backup files */
  public static final String BACKUP_FILE_SUFFIX = "_backup";
  /** Suffix used for last number key property */
  public static final String LAST_NUMBER_PROPERTY_SUFFIX = "_lastnumber";
  /** Backup files system property name */
  public static final String BACKUP_FILES_SYSTEM_PROPERTY = "backup_files";

  /**
   * Returns the latest backup file that is associated to the given file.
   *
   * @param fileHandle the file
   * @return latest backup file handle or null
   */
  public static FileHandle getLatestBackupFileHandle(final FileHandle fileHandle) {
    // Callers for the same backup directory are serialized so that reading the counter,
    // incrementing it and writing the backup happen as one step.
    synchronized (FILE_HANDLE_SYNCHRONIZER.get(getBackupDirKey(fileHandle))) {
      FileHandle result = null;
      try {
        final FileHandle backupDir = getBackupDir(fileHandle);
        final Properties properties = loadLogFile(backupDir);
        // The key is the plain file name, so files with the same name in the same directory share
        // one counter, since they also share one backup directory.
        final String number = properties.getProperty(fileHandle.getName() + LAST_NUMBER_PROPERTY_SUFFIX);
        if (number != null) {
          result = getBackupFile(backupDir, fileHandle, Integer.parseInt(number));
        }
      } catch (final Exception e) {
        Logging.logError("Could not read last backup file!", e, LOGGER);
      }
      return result;
    }
  }

  /**
   * Returns the latest backup file that is associated to the given file.
   *
   * @param filepath the file path
   * @return latest backup file name or null
   */
  public static String getLatestBackupFilename(final String filepath) {
    synchronized (FILE_PATH_SYNCHRONIZER.get(getBackupDirKey(filepath))) {
      String result = null;
      try {
        final File file = new File(filepath);
        final File backupDir = getBackupDir(file);
        final Properties properties = loadLogFile(backupDir);
        final String number = properties.getProperty(file.getName() + LAST_NUMBER_PROPERTY_SUFFIX);
        if (number != null) {
          result = getBackupFile(backupDir, file, Integer.parseInt(number)).getCanonicalPath();
        }
      } catch (final Exception e) {
        Logging.logError("Could not read last backup filepath!", e, LOGGER);
      }
      return result;
    }
  }

  /**
   * Creates a backup for the given filepath. The original filepath will be kept and a backup will be located in a backup-directory (/backup).
   *
   * @param fileHandle the fileHandle to create a backup for
   */
  public static void createBackupFile(final FileHandle fileHandle) {
    synchronized (FILE_HANDLE_SYNCHRONIZER.get(getBackupDirKey(fileHandle))) {
      try {
        if (fileHandle.exists()) {
          final FileHandle backupDir = getBackupDir(fileHandle);

          final Properties properties = loadLogFile(backupDir);
          String numberSt = properties.getProperty(fileHandle.getName() + LAST_NUMBER_PROPERTY_SUFFIX);
          if (numberSt == null) {
            numberSt = "0";
          }
          // The stored number is parsed without a fallback, so a non-numeric value raises
          // NumberFormatException, which the IOException handler below does not catch and the
          // caller receives.
          int number = Integer.parseInt(numberSt);
          final int maxNumber = getNumberOfBackupFiles();
          // Rotating counter: with the default limit of 50, stored values 0..49 become 1..50, and
          // 50 or more restarts at 1, overwriting the oldest slot. A limit of 0 or below makes
          // every backup number 1.
          if (number < maxNumber) {
            ++number;
          } else if (number >= maxNumber) {
            number = 1;
          }
          // The counter is written to the log before the copy; if the copy fails afterwards, the
          // log already points at a slot whose content is stale or deleted.
          properties.setProperty(fileHandle.getName() + LAST_NUMBER_PROPERTY_SUFFIX, String.valueOf(number));
          saveLogFile(backupDir, properties);
          final FileHandle newFileHandle = getBackupFile(backupDir, fileHandle, number);
          // The slot is cleared first so that the new content fully replaces a backup left over
          // from the previous cycle of the ring.
          if (newFileHandle.exists()) {
            newFileHandle.delete();
          }
          newFileHandle.save(fileHandle.load());
        }
      } catch (final IOException e) {
        Logging.logError("Could not create backup-file: " + e, e, LOGGER);
      }
    }
  }

  /**
   * Creates a backup for the given file. The original file will be kept and a backup will be located in a backup-directory (/backup).
   *
   * @param filepath the filepath to create a backup for
   */
  public static void createBackupFile(final String filepath) {
    createBackupFile(filepath, false);
  }

  /**
   * Creates a backup for the given filepath. Unless moved, the original filepath will be kept; the backup will be located in a backup-directory (/backup).
   *
   * @param filepath the filepath to create a backup for
   * @param move     true if the original file is moved (including a substitution copy and delete operation); false creates a copy in the backup folder
   */
  public static void createBackupFile(final String filepath, final boolean move) {
    synchronized (FILE_PATH_SYNCHRONIZER.get(getBackupDirKey(filepath))) {
      final File file = new File(filepath);
      try {
        if (file.exists()) {
          final File backupDir = getBackupDir(file);

          final Properties properties = loadLogFile(backupDir);
          String numberSt = properties.getProperty(file.getName() + LAST_NUMBER_PROPERTY_SUFFIX);
          if (numberSt == null) {
            numberSt = "0";
          }
          // A non-numeric stored value throws here and is only logged by the catch below, so no
          // backup is made.
          int number = Integer.parseInt(numberSt);
          final int maxNumber = getNumberOfBackupFiles();
          if (number < maxNumber) {
            ++number;
          } else if (number >= maxNumber) {
            number = 1;
          }
          properties.setProperty(file.getName() + LAST_NUMBER_PROPERTY_SUFFIX, String.valueOf(number));
          saveLogFile(backupDir, properties);

          final File backupFile = getBackupFile(backupDir, file, number);

          if (backupFile.exists()) {
            backupFile.delete();
          }
          if (move) {
            // A rename can fail, for example across file systems, so the fallback copies and then
            // deletes the original. Both paths leave no file at the original path.
            if (!file.renameTo(backupFile)) {
              Logging.logWarning("Using copy instead of rename: " + filepath + " -> " + backupFile, LOGGER);
              FileUtilities.copyFile(file, backupFile);
              file.delete();
            }
          } else {
            FileUtilities.copyFile(file, backupFile);
          }
        }
      } catch (final Exception e) {
        Logging.logError("Could not create backup-filepath: " + e, e, LOGGER);
      }
    }
  }

  /**
   * Returns the File that is used to located backup files.
   *
   * @param file the file to create a backup for
   * @return the directory which is used for backup files
   * @throws IOException in case the backup directory could not be created
   */
  static File getBackupDir(final File file) throws IOException {
    // The backup directory is a "backup" sibling next to the file, so all files in one directory
    // share it and its log.
    final File backupDir = new File(file.getParentFile(), BACKUP_DIR_NAME);
    if (!backupDir.exists()) {
      if (!backupDir.mkdirs()) {
        throw new IOException("Unable to create backup directory: " + backupDir);
      }
    }
    return backupDir;
  }

  /**
   * Returns the File that is used to located backup files.
   *
   * @param fileHandle the file to create a backup for
   * @return the directory which is used for backup files
   * @throws IOException in case the backup directory could not be accessed
   */
  static FileHandle getBackupDir(final FileHandle fileHandle) throws IOException {
    // Unlike the File variant, a failed mkDirs is not checked here; a failure shows up later when
    // the log is written.
    final FileHandle backupDir = fileHandle.getParent().getChild(BACKUP_DIR_NAME);
    if (!backupDir.exists()) {
      backupDir.mkDirs();
    }
    return backupDir;
  }

  static File getBackupFile(final File backupDir, final File file, final int number) {
    return new File(backupDir, file.getName() + BACKUP_FILE_SUFFIX + number);
  }

  private static FileHandle getBackupFile(final FileHandle backupDir, final FileHandle fileHandle, final int number) throws IOException {
    return backupDir.getChild(fileHandle.getName() + BACKUP_FILE_SUFFIX + number);
  }

  private static Object getBackupDirKey(final FileHandle fileHandle) {
    try {
      return fileHandle.getParent().getPath();
    } catch (final Exception e) {
      return fileHandle;
    }
  }

  private static Object getBackupDirKey(final String filepath) {
    try {
      return new File(new File(filepath).getParentFile(), BACKUP_DIR_NAME).getAbsolutePath();
    } catch (final Exception e) {
      return filepath;
    }
  }

  /**
   * Reads the ring size from the "backup_files" system property, trimmed; a missing or unparsable
   * value falls back to 50.
   */
  private static int getNumberOfBackupFiles() {
    final String s = System.getProperty(BACKUP_FILES_SYSTEM_PROPERTY, String.valueOf(DEFAULT_BACKUP_FILE_COUNT)).trim();
    try {
      return Integer.parseInt(s);
    } catch (final NumberFormatException e) {
      return DEFAULT_BACKUP_FILE_COUNT;
    }
  }

  private static Properties loadLogFile(final File backupDir) throws IOException {
    final File logFile = new File(backupDir, BACKUP_LOG_FILE_NAME);

    // Check correct backup.log
    if (logFile.exists()) {
      if (logFile.length() > 0) {
        final Properties properties = new Properties();
        try (final InputStream fin = new BufferedInputStream(new FileInputStream(logFile))) {
          properties.load(fin);
          if (verifyProperties(properties)) {
            return properties; // "correct" backup.log
          } else {
            Logging.logError("Backup log properties broken, trying to rebuild it: " + logFile.getPath(), LOGGER);
          }
        } catch (final Throwable t) {
          Logging.logError("Error parsing backup log '" + logFile.getPath() + "', trying to rebuild it - " + t, t, LOGGER);
        }
      } else {
        Logging.logError("Empty backup log, trying to rebuild it: " + logFile.getPath(), LOGGER);
      }
    } else {
      Logging.logDebug("Backup log file not found", LOGGER);
    }

    // Rebuild backup.log due to missing, broken or empty file
    final Properties properties = new Properties();

    // Move backup.log to backup.log.bak only if it is not empty
    if (logFile.exists() && logFile.length() > 0) {
      FileUtilities.moveFile(new File(backupDir, BACKUP_LOG_FILE_NAME), new File(backupDir, BACKUP_LOG_FILE_NAME + ".bak"));
    }

    // Collect existing backup files
    final List<BackupFile> backups = new ArrayList<>();
    // listFiles returns null if the directory cannot be read, which would throw here; getBackupDir
    // normally creates the directory first.
    for (final File file : backupDir.listFiles()) {
      if (isBackupFile(file)) {
        backups.add(new BackupFile(file));
      }
    }

    // Record the latest backup number per file
    for (final BackupFile backupFile : getLatestBackupFiles(backups)) {
      properties.setProperty(backupFile.getFilename() + LAST_NUMBER_PROPERTY_SUFFIX, String.valueOf(backupFile.getNumber()));
    }

    // Save the rebuilt log
    if (verifyProperties(properties)) {
      saveLogFile(backupDir, properties);
      Logging.logInfo("Backup log rebuilt, " + backups.size() + " backup files found", LOGGER);
    }
    return properties;
  }

  private static Properties loadLogFile(final FileHandle backupDir) throws IOException {
    final FileHandle logFile = backupDir.getChild(BACKUP_LOG_FILE_NAME);

    // Check correct backup.log
    if (logFile.exists()) {
      if (logFile.getSize() > 0) {
        final Properties properties = new Properties();
        final InputStream in = logFile.load();
        try {
          properties.load(in);
          if (verifyProperties(properties)) {
            return properties; // "correct" backup.log
          } else {
            Logging.logError("Backup log properties broken, trying to rebuild it: " + logFile.getPath(), LOGGER);
          }
        } catch (final Throwable t) {
          Logging.logError("Error parsing backup log '" + logFile.getPath() + "', trying to rebuild it - " + t, t, LOGGER);
        } finally {
          IoUtil.safeClose(in);
        }
      } else {
        Logging.logError("Empty backup log, trying to rebuild it: " + logFile.getPath(), LOGGER);
      }
    } else {
      Logging.logDebug("Backup log file not found", LOGGER);
    }

    // Rebuild backup.log due to missing, broken or empty file
    final Properties properties = new Properties();

    // Copy backup.log to backup.log.bak only if it is not empty
    if (logFile.exists() && logFile.getSize() > 0) {
      // The handle variant copies rather than moves, so the broken "backup.log" stays in place
      // until the rebuilt log is saved over it.
      final FileHandle logBackup = backupDir.getChild(BACKUP_LOG_FILE_NAME + ".bak");
      logBackup.save(logFile.load());
    }

    // Collect existing backup files
    final List<BackupFile> backups = new ArrayList<>();
    // Guards against listing a handle that is not a directory, because getBackupDir does not
    // confirm that creating it succeeded.
    if (backupDir.isDirectory()) {
      for (final FileHandle file : backupDir.listFiles()) {
        if (isBackupFile(file)) {
          backups.add(new BackupFile(file));
        }
      }
    }

    // Record the latest backup number per file
    for (final BackupFile backupFile : getLatestBackupFiles(backups)) {
      properties.setProperty(backupFile.getFilename() + LAST_NUMBER_PROPERTY_SUFFIX, String.valueOf(backupFile.getNumber()));
    }

    // Save the rebuilt log
    if (verifyProperties(properties)) {
      saveLogFile(backupDir, properties);
      Logging.logInfo("Backup log rebuilt, " + backups.size() + " backup files found", LOGGER);
    }
    return properties;
  }

  private static void saveLogFile(final File backupDir, final Properties properties) throws IOException {
    final FileOutputStream fos = new FileOutputStream(new File(backupDir, BACKUP_LOG_FILE_NAME));
    try {
      properties.store(fos, "Last-Backup-Number");
    } finally {
      IoUtil.safeClose(fos);
    }
  }

  private static void saveLogFile(final FileHandle backupDir, final Properties properties) throws IOException {
    final FileHandle logFile = backupDir.getChild(BACKUP_LOG_FILE_NAME);
    // The properties are first written to memory because FileHandle.save takes an InputStream.
    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      properties.store(os, "Last-Backup-Number");
      logFile.save(new ByteArrayInputStream(os.toByteArray()));
    } finally {
      IoUtil.safeClose(os);
    }
  }

  /**
   * Picks one backup per original name by newest modification time, not by highest number, because
   * numbers wrap around: after 50 the next backup is 1, so "_backup1" may be newer than
   * "_backup50". On equal times the first one seen is kept.
   */
  private static Collection<BackupFile> getLatestBackupFiles(final Collection<BackupFile> backupFiles) {
    final Map<String, BackupFile> latestBackups = new HashMap<>();
    for (final BackupFile backup : backupFiles) {
      final BackupFile lastBackup = latestBackups.get(backup.getFilename());
      if (lastBackup != null) {
        if (backup.getLastModified() > lastBackup.getLastModified()) {
          latestBackups.put(backup.getFilename(), backup);
        }
      } else {
        latestBackups.put(backup.getFilename(), backup);
      }
    }
    return latestBackups.values();
  }

  private static boolean isBackupFile(final File file) {
    // Zero-length files are skipped so a truncated copy is never chosen as the latest backup.
    return file.isFile() && file.length() > 0 && isBackupFile(file.getName());
  }

  private static boolean isBackupFile(final FileHandle fileHandle) {
    return fileHandle.isFile() && fileHandle.getSize() > 0 && isBackupFile(fileHandle.getName());
  }

  /**
   * A name counts as a backup when the text after the first "_backup" parses as an int, e.g.
   * "a.txt_backup12" gives 12; since the first occurrence is used, "x_backup_backup3" is rejected
   * because "_backup3" is not a number.
   */
  private static boolean isBackupFile(final String filename) {
    final int i = filename.indexOf(BACKUP_FILE_SUFFIX);
    if (i != -1) {
      try {
        Integer.parseInt(filename.substring(i + BACKUP_FILE_SUFFIX.length()));
        return true;
      } catch (final NumberFormatException e) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Error parsing backup file name: " + filename, LOGGER);
        }
      }
    }
    return false;
  }

  /**
   * A log is treated as valid only if at least one key ends with "_lastnumber"; anything else,
   * including a log holding only the comment header, triggers a rebuild.
   */
  private static boolean verifyProperties(final Properties properties) {
    for (final Object key : properties.keySet()) {
      if (key.toString().endsWith(LAST_NUMBER_PROPERTY_SUFFIX)) {
        return true;
      }
    }
    return false;
  }

  private static class BackupFile {
    private final String _filename;
    private final int _number;
    private final long _lastModified;

    /**
     * Splits "name_backupN" into the original name and N, and records the modification time used
     * to pick the latest. Callers must pass names already accepted by isBackupFile, otherwise
     * IllegalArgumentException is thrown.
     */
    BackupFile(final File file) {
      final String filename = file.getName();
      final int i = filename.indexOf(BACKUP_FILE_SUFFIX);
      if (i != -1) {
        _filename = filename.substring(0, i);
        try {
          _number = Integer.parseInt(filename.substring(i + BACKUP_FILE_SUFFIX.length()));
        } catch (final NumberFormatException e) {
          throw new IllegalArgumentException("Error parsing backup file name: " + file.getPath());
        }
        _lastModified = file.lastModified();
      } else {
        throw new IllegalArgumentException("Error parsing backup file name: " + file.getPath());
      }
    }

    BackupFile(final FileHandle fileHandle) {
      final String filename = fileHandle.getName();
      final int i = filename.indexOf(BACKUP_FILE_SUFFIX);
      if (i != -1) {
        _filename = filename.substring(0, i);
        try {
          _number = Integer.parseInt(filename.substring(i + BACKUP_FILE_SUFFIX.length()));
        } catch (final NumberFormatException e) {
          throw new IllegalArgumentException("Error parsing backup file name: " + fileHandle.getPath());
        }
        _lastModified = fileHandle.getLastModified();
      } else {
        throw new IllegalArgumentException("Error parsing backup file name: " + fileHandle.getPath());
      }
    }

    public long getLastModified() {
      return _lastModified;
    }

    public String getFilename() {
      return _filename;
    }

    public int getNumber() {
      return _number;
    }
  }
}
