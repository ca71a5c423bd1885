/*
 * Registers FileSystem instances under integer handles, forwards path operations to the handle's
 * file system, and closes file systems that stay idle longer than the timeout. Every lookup goes
 * through getNotNull, which refreshes the handle's entry in _lastAccessed. A task scheduled on the
 * ExecutionManager runs checkTimeouts periodically, and that task removes expired handles from
 * both maps and closes their file systems. startManager creates the schedule; setTimeout and
 * stopManager cancel the current one.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileDescriptor;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.FileSystemManager;
import de.galbevo.firstspirit.server.AbstractManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class FileSystemManagerImpl extends AbstractManager implements ServerFileSystemManager {
  /**
   * Log category for all Logging calls; it is the manager interface, not this implementation
   * class.
   */
  private static final Class<FileSystemManager> LOGGER = FileSystemManager.class;

  /**
   * Shares its keys with _lastAccessed; register adds to both maps and abort removes from both.
   */
  private final Map<Integer, FileSystem> _fileSystems;
  /**
   * Last access in epoch milliseconds per handle, held in an AtomicLong so touch can update it
   * without a lock.
   */
  private final Map<Integer, AtomicLong> _lastAccessed;
  /**
   * incrementAndGet hands out 1, 2, 3, and so on, unique even under concurrent register calls.
   */
  private final AtomicInteger _handleCounter = new AtomicInteger();

  /**
   * Idle time in milliseconds before a file system is closed (600000 ms is ten minutes).
   */
  public static final long DEFAULT_TIMEOUT = 600000;
  private long _timeout;
  private Future<?> _checkTimeouts;
  /**
   * checkTimeouts only uses tryLock, so a run that overlaps another is skipped rather than queued.
   */
  private final ReentrantLock _checkLock;

  public FileSystemManagerImpl() {
    _lastAccessed = new ConcurrentHashMap<>();
    _fileSystems = new ConcurrentHashMap<>();
    _timeout = DEFAULT_TIMEOUT;
    _checkLock = new ReentrantLock(false);
  }

  @Override
  public void startManager() {
    // The first check comes after half the timeout, then one comes every _timeout. With the
    // default, that is at 300000 ms and then every 600000 ms.
    startCheckTimeout(_timeout / 2);
    super.startManager();
  }

  @Override
  public void stopManager() {
    // cancel(true) may interrupt a check that is running.
    stopCheckTimeout();
    _checkTimeouts = null;
    super.stopManager();
  }

  @Override
  public String getName() {
    return "FileSystemManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return FileSystemManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return FileSystemManagerProxy.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new DefaultServerHandler(getHost(), this);
  }

  @Override
  public int register(final FileSystem fs) throws IOException {
    // Handles are never reused, even after close or timeout.
    final int handle = _handleCounter.incrementAndGet();

    // Both maps get an entry here, so touch defers the timeout and checkTimeouts can pick this
    // handle once it is idle.
    _fileSystems.put(handle, fs);
    _lastAccessed.put(handle, new AtomicLong(System.currentTimeMillis()));

    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("Registered FileSystem (" + fs + ") as '" + handle + "'.", LOGGER);
    }

    return handle;
  }

  /**
   * No check is made here: an unknown or expired handle only fails later, with
   * NoSuchFileSystemException, when the returned proxy is used.
   */
  public FileSystem get(final int handle) {
    return new DelegatingFileSystem(handle);
  }

  /**
   * Each successful lookup refreshes the access time, so a file system in active use is never
   * timed out.
   */
  FileSystem getNotNull(final int handle) throws NoSuchFileSystemException {
    FileSystem fileSystem = _fileSystems.get(handle);
    if (fileSystem != null) {
      touch(handle);
      return fileSystem;
    }
    throw new NoSuchFileSystemException(handle);
  }

  /**
   * Removes the handle from both maps and closes its file system.
   */
  public void close(final int handle) throws IOException {
    abort(handle);
  }

  /**
   * Shared by all path operations below: it resolves and touches the handle, then resolves the
   * path.
   */
  private FileHandle obtain(final int handle, final String path) throws IOException {
    return getNotNull(handle).obtain(path);
  }

  public FileDescriptor obtainFile(final int handle, final String path) throws IOException {
    final FileHandle fileHandle = obtain(handle, path);
    // A snapshot of path, type, size and last-modified time taken from the handle at this moment.
    return new FileDescriptor(
        fileHandle.getPath(),
        fileHandle.getType(),
        fileHandle.getSize(),
        fileHandle.getLastModified()
    );
  }

  public void delete(final int handle, final String path) throws IOException {
    obtain(handle, path).delete();
  }

  public long getCrc(final int handle, final String path) throws IOException {
    return obtain(handle, path).getCrc();
  }

  public long getLastModified(final int handle, final String path) throws IOException {
    return obtain(handle, path).getLastModified();
  }

  public void setLastModified(final int handle, final String path, final long time) throws IOException {
    obtain(handle, path).setLastModified(time);
  }

  public long getSize(int handle, String path) throws IOException {
    return obtain(handle, path).getSize();
  }

  /**
   * Descriptors keep the order of the child list, and an empty listing yields an empty list.
   */
  public List<FileDescriptor> listFiles(final int handle, final String path) throws IOException {
    final List<FileHandle> fileHandles = obtain(handle, path).listFiles();
    final List<FileDescriptor> fileDescriptors = new ArrayList<>();

    for (FileHandle fileHandle : fileHandles) {
      fileDescriptors.add(new FileDescriptor(
          fileHandle.getPath(),
          fileHandle.getType(),
          fileHandle.getSize(),
          fileHandle.getLastModified())
      );
    }

    return fileDescriptors;
  }

  public InputStream load(final int handle, final String path) throws IOException {
    return obtain(handle, path).load();
  }

  public void save(final int handle, final String path, final InputStream content) throws IOException {
    obtain(handle, path).save(content);
  }

  public void append(int handle, String path, InputStream content) throws IOException {
    obtain(handle, path).append(content);
  }

  public void mkDir(final int handle, final String path) throws IOException {
    obtain(handle, path).mkDirs();
  }

  public void swap(final int handle, final String path, final String nameA, final String nameB) throws IOException {
    // nameA is resolved as a child of path; nameB is passed as a plain name.
    obtain(handle, path).getChild(nameA).swapWith(nameB);
  }

  public void rename(final int handle, final String path, final String newName) throws IOException {
    obtain(handle, path).rename(newName);
  }

  private ExecutionManager getExecutionManager() {
    return getHost().getManager(ExecutionManager.class);
  }

  public long getTimeout() {
    return _timeout;
  }

  /**
   * The restart uses the new value as both the first delay and the period. For example,
   * setTimeout(60000) checks after 60000 ms and then every 60000 ms.
   */
  public void setTimeout(final long timeout) {
    stopCheckTimeout();
    _timeout = timeout;
    startCheckTimeout(_timeout);
  }

  private void startCheckTimeout(final long delay) {
    // The period is read from _timeout when scheduling, so a changed timeout only takes effect
    // through the restart in setTimeout.
    _checkTimeouts = getExecutionManager().scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        checkTimeouts();
      }
    }, "Filesystem timeouts", delay, _timeout);
  }

  private void stopCheckTimeout() {
    _checkTimeouts.cancel(true);
  }

  /**
   * Only ever moves the stored time forward. Unknown handles are ignored.
   */
  protected void touch(final int handle) {
    AtomicLong handleAccess = _lastAccessed.get(handle);
    if (handleAccess != null) {
      final long accessTime = System.currentTimeMillis();

      // The loop retries when another thread changed the value first, and stops once the stored
      // value is at least accessTime. For example, stored 1000 and now 1500 sets 1500, but a
      // stored 1600 ends the loop without a write.
      for (long latestAccess = handleAccess.get(); latestAccess < accessTime; latestAccess = handleAccess.get()) {
        if (handleAccess.compareAndSet(latestAccess, accessTime)) {
          break;
        }
      }
    }
  }

  private void abort(final Integer handle) throws IOException {
    // Both entries are gone before close runs, so the handle is unregistered even if close throws.
    _lastAccessed.remove(handle);
    FileSystem fileSystem = _fileSystems.remove(handle);
    fileSystem.close();
  }

  protected void checkTimeouts() {
    // If another run holds the lock, this call returns at once without checking.
    if (_checkLock.tryLock()) {
      try {
        // Created lazily, so a run with nothing expired allocates nothing.
        List<Integer> timedOutHandles = null;
        // Handles last used before this cutoff are expired. For example, now 1000000 with a
        // timeout of 600000 gives a cutoff of 400000, so a handle touched at 399999 is closed.
        final long timeoutAccessTime = System.currentTimeMillis() - _timeout;

        for (Map.Entry<Integer, AtomicLong> entry : _lastAccessed.entrySet()) {
          final Integer handle = entry.getKey();
          final long time = entry.getValue().get();

          if (time < timeoutAccessTime) {
            if (timedOutHandles == null) {
              timedOutHandles = new LinkedList<>();
            }

            timedOutHandles.add(handle);
          }
        }

        if (timedOutHandles != null) {
          // Expired handles are closed only after the scan. A failing close is logged, and the
          // remaining handles are still processed.
          for (Integer handle : timedOutHandles) {
            try {
              abort(handle);
            } catch (IOException e) {
              Logging.logWarning("Could not abort timed out filesystem '" + handle + "'!", LOGGER);
            }
          }
        }
      } finally {
        _checkLock.unlock();
      }
    }
  }

  /**
   * Holds only the handle and resolves it on every call, so each use refreshes the access time and
   * fails once the handle has been closed or timed out.
   */
  private class DelegatingFileSystem implements FileSystem {
    private final int _handle;

    public DelegatingFileSystem(final int handle) {
      _handle = handle;
    }

    public FileHandle obtain(String path) throws IOException {
      return getNotNull(_handle).obtain(path);
    }

    public void close() throws IOException {
      // An unknown handle fails with NoSuchFileSystemException; otherwise the registered file
      // system is closed and its handle removed.
      getNotNull(_handle);
      FileSystemManagerImpl.this.close(_handle);
    }
  }
}
