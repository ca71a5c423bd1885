package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.common.Logging;
import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.ReboundableBlockingQueue;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileHandles;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple log writer.
 */
public class LogWriter implements Thread.UncaughtExceptionHandler {
  /** for logging purposes */
  private static final Class<?> LOGGER = LogWriter.class;

  /**  Minimum file size used for creating log files, set to 100 kilo bytes */
  private static final int MINIMUM_SIZE = 1024 * 100;

  /** flush command for writer thread */
  @findbugs.SuppressWarnings("DM_STRING_CTOR")
  private final static String FLUSH = new String("FLUSH");

  /** close command for writer thread */
  @findbugs.SuppressWarnings("DM_STRING_CTOR")
  private final static String CLOSE = new String("CLOSE");

  /**
   * Modes.
   */
  protected enum Mode {
    /**
     * Plain log name, renamed to the date of its first entry and compressed when max size is reached.
     */
    PLAIN,

    /**
     * Log file is started anew when max size is reached.
     */
    BOUNDED,

    /**
     * Plain log name, no size limit.
     */
    UNBOUNDED,

    /**
     * Log file with date in filename, compressed when max size is reached.
     */
    DATED,
  }

  /**
   * synchronization object for protecting the thread
   */
  private final Object _sync = new Object();

  /**
   * name of the writer thread
   */
  private final String _threadName;

  private final FileHandle _directory;
  private final ReboundableBlockingQueue<String> _queue;

  private final String _basename;
  private Mode _mode;
  /**
   * Default is 5 MB (5242880). setMaxFileSize refuses anything under MINIMUM_SIZE.
   */
  private long _maxFileSize = 1024 * 1024 * 5;
  private int _buffer = 8192;
  private CharSequence _fileNamePostfix;
  private String _fileName;

  private Thread _shutdownHook;
  /**
   * the writer thread
   */
  private volatile Thread _thread;
  private volatile Writer _writer;
  /**
   * This is null in UNBOUNDED mode, and every use is guarded by the mode. It counts chars written,
   * not encoded bytes.
   */
  final AtomicLong _size;
  private boolean _append;

  /**
   * Create log writer, unbounded mode.
   *
   * @param directory
   *          directory
   * @param basename
   *          basename for log file
   */
  public LogWriter(final FileHandle directory, final String basename) {
    this(directory, basename, Mode.UNBOUNDED);
  }

  /**
   * Create log writer with the given mode.
   *
   * @param directory
   *          directory
   * @param basename
   *          basename for log file
   * @param mode
   *          the rolling mode of the log file
   */
  public LogWriter(FileHandle directory, String basename, Mode mode) {
    this._directory = directory;
    this._mode = mode;
    if (this._mode == Mode.UNBOUNDED) {
      this._size = null;
    } else {
      this._size = new AtomicLong();
    }
    this._threadName = "LogWriter." + _mode;
    this._basename = basename;
    this._append = true;
    // Holds at most 2000 pending entries, and put blocks the caller while the queue is full.
    this._queue = new ReboundableBlockingQueue<String>(2000);

    // DATED mode resumes the newest existing dated file instead of starting a new one.
    if (this._mode == Mode.DATED) {
      try {
        List<FileHandle> fileHandles = FileHandles.filter(directory.listFiles(),
            new Filter<FileHandle>() {
              private static final long serialVersionUID = 1L;

              public boolean accept(final FileHandle handle) {
                final String filename = handle.getName();
                return filename.startsWith(_basename) && filename.endsWith(".log");
              }
            });

        // Reverse order puts the newest date at firstKey. Files with the same date replace each
        // other.
        TreeMap<Date, FileHandle> matches = new TreeMap<Date, FileHandle>(
            Collections.reverseOrder());
        for (FileHandle handle : fileHandles) {
          final String filename = handle.getName();
          try {
            // Skips the basename and its separating dot. Names without a parsable date are left
            // out.
            Date date = StringUtil.parseFileDateString(filename.substring(basename.length() + 1));
            matches.put(date, handle);
          } catch (Exception e1) {
            // no or no date string in filename, proceed
          }
        }

        if (matches.size() > 0) {
          _fileName = matches.get(matches.firstKey()).getName();
        }
      } catch (IOException ignore) {
        // no files in dir, proceed
      }
    }
  }

  /**
   * Return name of current logfile.
   *
   * @return the log file name
   */
  final String getFilename() {
    // The name is cached until rewindLogFile clears it. A DATED name gets the date of its first
    // use.
    if (_fileName == null) {
      _fileName = getFilename(_mode == Mode.DATED ? StringUtil.getFileDateString(null) : null);
    }
    return _fileName;
  }

  private String getFilename(final String fileDateString) {
    final StringBuilder filename = new StringBuilder(_basename);
    if (fileDateString != null) {
      filename.append('.').append(fileDateString);
    }
    if (_fileNamePostfix != null) {
      filename.append(_fileNamePostfix);
    }
    filename.append(".log");
    return filename.toString();
  }

  /**
   * Write the log message.
   *
   *
   * @param message
   *          will be written
   */
  private void writeMessage(String message) {
    try {
      getWriter().write(message);

      // Count number of bytes in writer
      if (_mode != Mode.UNBOUNDED) {
        // For example, with the 5 MB default, the write that pushes the count past 5242880
        // triggers a rollover.
        long newLen = _size.addAndGet(message.length());

        // Now we have written, check if we need to compress the file
        if (newLen > _maxFileSize) {
          if (_mode == Mode.BOUNDED) {
            rewindLogFile();
          } else {
            compressLogFile();
          }
        }
      }
    } catch (IOException e) {
      log(getLogPath() + " - " + e, e);
    }
  }

  final String getLogPath() {
    try {
      return this._directory.getChild(getFilename()).getPath();
    } catch (IOException e) {
      return "<unknown>/" + getFilename();
    }
  }

  private Writer getWriter() throws IOException {
    if (_writer == null) {
      final FileHandle logFile = this._directory.getChild(getFilename());
      // An existing file's size seeds the counter, so content written earlier counts toward the
      // limit; after a rewind the file is overwritten and the counter starts at 0.
      if (logFile.exists()) {
        if (_mode == Mode.UNBOUNDED) {
          // do not use the file length but append for unbounded mode
          _append = true;
        } else {
          _size.set(_append ? logFile.getSize() : 0);
        }
      } else {
        FileHandle parent = logFile.getParent();
        assert parent != null;
        parent.mkDirs();
        if (_size != null) {
          _size.set(0);
        }
      }

      // _append is false only after a rewind, so the new file is overwritten. Every later open
      // appends.
      _writer = new BufferedWriter(new OutputStreamWriter(logFile.getOutputStream(_append)), _buffer);
      _append = true;
    }

    return _writer;
  }

  private void flushWriter() {
    if (_writer != null) {
      try {
        _writer.flush();
      } catch (IOException ignore) {
      }
    }
  }

  private void closeWriter() {
    try {
      if (_writer != null) {
        try {

          // write remaining entries from queue
          String msg = _queue.poll();
          while (msg != null) {
            // The match is by identity: only the FLUSH and CLOSE instances are commands. Anything
            // else still queued is written before closing.
            if (msg != FLUSH && msg != CLOSE) {
              writeMessage(msg);
            }
            msg = _queue.poll();
          }

          try {
            // Removing the hook on a normal close stops it from running closeWriter again at JVM
            // exit.
            Runtime.getRuntime().removeShutdownHook(_shutdownHook);
          } catch (IllegalStateException e) {
            // shutdown in progress, clear reference
            _shutdownHook = null;
          } catch (SecurityException e) {
            // no permission, clear reference
            _shutdownHook = null;
            writeMessage(LogLevel.ERROR, "cannot remove shutdown hook " + e);
          }

          writeMessage(LogLevel.INFO, "close writer for " + getLogPath() + '\n');
          _writer.close();
        } catch (IOException e) {
          _writer = null;
          writeMessage(LogLevel.ERROR, getLogPath() + " - " + e);
          e.printStackTrace(System.err);
        } finally {
          _writer = null;
        }
      }
    } finally {
      // This always runs, even if closing fails, so that close() waiters are released and start()
      // can run again.
      synchronized (_sync) {
        _thread = null;
        _sync.notifyAll();
      }
    }
  }

  private void writeMessage(final LogLevel level, final String message) {
    final String line = level.getLogName() + ' ' + Logging.getDateString() + " ("
        + LOGGER.getName() + "): " + message;

    // Without an open writer, internal messages go to stderr so they are not lost.
    if (_writer != null) {
      writeMessage(line);
    } else {
      System.err.print(line);
    }
  }

  /**
   * Archives the current log file.
   */
  private void compressLogFile() throws IOException {
    final FileHandle logFile = _directory.getChild(getFilename());
    // The rewind closes and resets the writer first, so the next write opens a fresh file while
    // the old one is renamed and compressed.
    rewindLogFile();

    final FileHandle compressee;
    if (_mode == Mode.DATED) {
      // use plain filename
      compressee = logFile;
    } else {
      // rename to logtime
      try {
        compressee = determineRenamedFile(logFile);
      } catch (FileNotFoundException e) {
        de.galbevo.common.base.Logging.logDebug("No logfile '" + logFile.getName() + "' found to be compressed!", LOGGER);
        return;
      } catch (IOException e) {
        de.galbevo.common.base.Logging.logError("Failed reading logfile '" + logFile.getName() + "': " + e.getMessage(), LOGGER);
        return;
      }
      if (compressee == null) {
        de.galbevo.common.base.Logging.logError("Logfile '" + logFile.getName() + "' contains no valuable entry for renaming! Continuing in unbounded mode.", LOGGER);
        // If no entry with a level is found there is no date to rename to. Size limits are then
        // dropped for the rest of this writer's life.
        _mode = Mode.UNBOUNDED;
        return;
      }
      try {
        logFile.rename(compressee.getName());
      } catch (IOException e) {
        de.galbevo.common.base.Logging.logError("Failed renaming logfile '" + logFile.getName() + "' to '" + compressee.getName() + "'! Continuing in unbounded mode.", LOGGER);
        _mode = Mode.UNBOUNDED;
        return;
      }
    }

    // Compression runs on its own thread so queued messages are not held up. The source is deleted
    // only after compression succeeds.
    new Thread(new Runnable() {
      public void run() {
        try {
          FileHandles.compress(compressee);
          try {
            compressee.delete();
          } catch (IOException e) {
            de.galbevo.common.base.Logging.logError("Cannot delete log file " + compressee + " after compression", LOGGER);
          }
        } catch (IOException e) {
          log("Cannot compress log file " + compressee + " - " + e, (Exception) null);
        }
      }
    }, _threadName + "/Zip:" + compressee.getName()).start();
  }

  private FileHandle determineRenamedFile(FileHandle logFile) throws IOException {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(logFile.load())));
      // The first line that parses with a level supplies the date for the archive name. The result
      // is null if no such line exists.
      Date filedate = new Date();
      String line = reader.readLine();
      while (line != null) {
        final LogEntry entry = new LogEntry(filedate, 0L, line);
        if (entry.getLevel() != null) {
          String fileDateString = StringUtil.getFileDateString(entry.getDate());
          return _directory.getChild(getFilename(fileDateString));
        }
        line = reader.readLine();
      }
    } finally {
      try {
        if (reader != null) { reader.close(); }
      } catch (IOException ignore) {
      }
    }
    return null;
  }

  private void rewindLogFile() {
    try {
      // This runs before the close, so the counter restarts even if the close throws.
      _size.set(0);
      _writer.close();
      _writer = null;
      _fileName = null;
      _append = false;
    } catch (IOException e) {
      // ignore
    }
  }

  protected void log(String text) {
    System.out.println(LogLevel.INFO.getLogName() + ' ' + Logging.getDateString()
        + " (" + LOGGER.getName() + "): " + text);
  }

  protected void log(String text, Exception e) {
    System.err.println(LogLevel.ERROR.getLogName() + ' ' + Logging.getDateString()
        + " (" + LOGGER.getName() + "): " + text);
    if (e != null) {
      e.printStackTrace();
    }
  }

  /**
   * thread loop
   */
  protected void logLoop() {
    while (true) {
      String message;
      try {
        message = this._queue.take();
      } catch (InterruptedException e) {
        writeMessage(LogLevel.ERROR, "log writer interrupted ");
        closeWriter();
        // The interrupt flag is restored after closing, so the thread's owner can still see it.
        Thread.currentThread().interrupt();
        return;
      }
      if ((message == FLUSH)) {
        flushWriter();
      } else if ((message == CLOSE)) {
        closeWriter();
        return;
      } else {
        writeMessage(message);
      }
    }
  }

  /**
   * Sets the size to use for the buffered writer.
   *
   * @param buffer
   *          the buffer size to use in bytes (default=8192).
   */
  public void setBuffer(int buffer) {
    this._buffer = buffer;
  }

  /**
   * Sets the maximum file size. It has to be set to a minimum real of 100 kB.
   *
   * @param maxFileSize the maximum file size in bytes (default=5242880).
   */
  public void setMaxFileSize(long maxFileSize) {
    if (maxFileSize < (long) MINIMUM_SIZE) {
      throw new IllegalArgumentException("maximumFileSize too low: " + maxFileSize + " < " + MINIMUM_SIZE);
    }
    this._maxFileSize = maxFileSize;
  }

  /**
   * Set a postfix for the filename (e.g .bakup).
   *
   * @param fileNamePostfix the postfix used for the naming of log files
   */
  public void setFileNamePostfix(CharSequence fileNamePostfix) {
    this._fileNamePostfix = fileNamePostfix;
  }

  /**
   * Set new capacity for queue of pending log entries.
   *
   */
  public void setCapacity(int capacity) {
    this._queue.setCapacity(capacity);
  }

  /**
   * @return the capacity of the internal queue
   */
  public int getCapacity() {
    return this._queue.getCapacity();
  }

  public void start() {
    synchronized (_sync) {
      // Only one writer thread may run at a time. After close() clears _thread, start can be
      // called again.
      if (_thread != null) {
        throw new IllegalStateException("Writer already running!");
      }

      this._shutdownHook = new Thread(this._threadName + "/Shutdown") {
        @Override
        public void run() {
          shutdown();
        }
      };
      _shutdownHook.setUncaughtExceptionHandler(this);
      // At JVM exit the hook closes the writer and drains whatever is still queued.
      Runtime.getRuntime().addShutdownHook(_shutdownHook);

      this._thread = new Thread(new Runnable() {
        public void run() {
          logLoop();
        }
      }, _threadName + "/Logging");
      // It is a daemon, so a thread blocked in take() does not hold off JVM exit. The shutdown
      // hook handles the final write.
      _thread.setDaemon(true);
      _thread.setUncaughtExceptionHandler(this);
      _thread.start();
    }
  }

  protected void shutdown() {
    final Thread thread = _thread;
    if (thread != null && thread.isAlive()) {
      close();
    } else {
      closeWriter();
    }
  }

  public void append(String message) {
    try {
      this._queue.put(message);
    } catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * @return the timertask calling flush()
   */
  public TimerTask flushTask() {
    return new FlushTask(this);
  }

  /**
   * Flush data to file system.
   */
  public void flush() {
    try {
      this._queue.put(FLUSH);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Closes the streams and the files.
   */
  public void close() {
    synchronized (_sync) {
      if (_thread != null && _thread.isAlive()) {
        try {
          // This returns only after the writer thread has processed CLOSE, or has died. An
          // interrupt while waiting is remembered and restored afterwards.
          this._queue.put(CLOSE);
          boolean interrupted = false;
          while (_thread != null && _thread.isAlive()) {
            try {
              _sync.wait();
            } catch (InterruptedException e) {
              interrupted = true;
            }
          }
          if (interrupted) {
            Thread.currentThread().interrupt();
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void uncaughtException(Thread t, Throwable e) {
    e.printStackTrace();
  }

  static class FlushTask extends TimerTask {

    /**
     * The weak reference lets the Timer drop an unused writer. Once it has been closed or
     * collected, the task cancels itself.
     */
    private final WeakReference<LogWriter> _writerRef;

    FlushTask(LogWriter writer) {
      this._writerRef = new WeakReference<LogWriter>(writer);
    }

    @Override
    public void run() {
      LogWriter writer = _writerRef.get();
      if (writer != null && writer._thread != null) {
        writer.flush();
      } else {
        cancel();
      }
    }
  }
}
