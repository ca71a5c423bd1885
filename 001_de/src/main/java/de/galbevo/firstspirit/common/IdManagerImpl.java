package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.CMSManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class IdManagerImpl extends AbstractManager implements IdManager
{
  private static final Class<?> LOGGER = IdManager.class;


  /**
   * Path of the id sequence file.
   */
  public static final String FILE_PATH = CMSManager.SERVER_DATA_DIR + File.separator + "idseed.bin";

  /**
   * Id counter.
   */
  private final AtomicLong _id;

  /**
   * Counter barrier at which the next value is saved. Determined solely by this class.
   */
  private final AtomicLong _saveBarrier;

  /**
   * Id sequence file.
   */
  private volatile IdSeedFile _idFile;

  /**
   * Default constructor
   */
  public IdManagerImpl()
  {
    // Ids start at 1, and with the barrier equal to the counter the first save is triggered as
    // soon as the manager starts.
    _id = new AtomicLong(1);
    _saveBarrier = new AtomicLong(_id.get());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return "IdManager";
  }

  /**
   * Starts the manager by reading the id seed file and saving the next barrier.
   */
  @Override
  public synchronized void startManager()
  {
    checkStopped();

    // A fresh seed file object on every start, since stopManager closes the previous one.
    _idFile = new IdSeedFile(getHost().getBaseDir(), FILE_PATH);

    try {
      final long savedValue;

      try {
        savedValue = _idFile.read();
      } catch (final IOException e) {
        Logging.logFatal("Error reading id seed file - " + e, e, LOGGER);
        throw new AbortException(e);
      }

      // The stored value is at least one barrier ahead of any id handed out before, so restarting
      // from it never reuses an id.
      _id.set(savedValue);
      _saveBarrier.set(savedValue);
      // The start check is skipped because super.startManager has not yet run, so isStarted is
      // still false here.
      calcNextBarrierAndSaveWithoutStartCheck();


      super.startManager();
    } catch (final RuntimeException | Error e) {
      Logging.logFatal("Error handling id seed file - " + e, e, LOGGER);
      throw new AbortException(e);
    }
  }

  /**
   * Stops the manager, saves the current id and closes the id seed file.
   */
  @Override
  public synchronized void stopManager()
  {
    checkStarted();

    // Stopping first means no more ids can be handed out between reading the counter and saving
    // it.
    super.stopManager();

    final long toSave = _id.get();
    _saveBarrier.set(toSave);
    saveValue(toSave);
    IoUtil.safeClose(_idFile);
  }

  @Override
  public Class getManagerInterface() {
    return IdManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return IdManagerProxy.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getNextId()
  {
    checkStarted();

    final long result = _id.getAndIncrement();

    // Single increments reach the barrier exactly. Example: with barrier 2000, handing out id 1999
    // triggers the save.
    if (result +1 == _saveBarrier.get()) {
      calcNextBarrierAndSave();
    }

    return result;
  }

  /**
   * A block of count consecutive ids starting at the returned value. A block can jump past the
   * barrier, hence the >= test.
   */
  public long getNextId(final byte count)
  {
    if(count < 1) {
      throw new IllegalArgumentException(Byte.toString(count));
    }

    checkStarted();

    final long result = _id.getAndAdd(count);

    if (result + count >= _saveBarrier.get()) {
      calcNextBarrierAndSave();
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getMaxId()
  {
    return _id.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateIdCounter(final long id)
  {
    long old;
    do {
      old = _id.get();

      // Never lowers the counter, so an id lower than the current one is ignored.
      if (old >= id) {
        return;
      }
    } while (!_id.compareAndSet(old, id));

    calcNextBarrierAndSave();
  }

  /**
   * Sets the id counter to the given value and saves the next barrier.
   */
  public void setIdCounter(final long id)
  {
    // Unlike updateIdCounter this may move the counter backwards, and the barrier is reset with
    // it.
    _id.set(id);
    _saveBarrier.set(id);
    calcNextBarrierAndSave();
  }

  /**
   * Check that manager is currently running.
   *
   * @throws IllegalStateException
   *         if manager is not running
   */
  private void checkStarted()
  {
    if (!isStarted())
    {
      throw new IllegalStateException("IdManager stopped");
    }
  }

  /**
   * Check that manager is currently stopped.
   *
   * @throws IllegalStateException
   *         if manager is running
   */
  private void checkStopped()
  {
    if (isStarted())
    {
      throw new IllegalStateException("IdManager already started");
    }
  }

  /**
   * Calculate next save barrier value (current id + interval) and save the new value as the next threshold.
   *
   * @throws IllegalStateException
   *         if this manager is currently not running.
   */
  private void calcNextBarrierAndSave()
  {
    checkStarted();
    calcNextBarrierAndSaveWithoutStartCheck();
  }

  /**
   * For internal use. (Calculate next save barrier value (current id + interval) and save the new value as the next threshold.
   */
  private void calcNextBarrierAndSaveWithoutStartCheck()
  {
    long saveBarrier;

    do {
      saveBarrier = _saveBarrier.get();

      // A barrier still ahead of the counter means another thread has already saved.
      if (saveBarrier <= _id.get()) {
        final long nextSaveBarrier = _id.get() + 1000;

        if (_saveBarrier.compareAndSet(saveBarrier, nextSaveBarrier)) {
          // The file holds barrier + 1000, one interval past the barrier. Example: at id 5000 the
          // barrier becomes 6000 and 7000 is stored, so ids handed out before a crash stay below
          // the restart value.
          saveValue(nextSaveBarrier + 1000);
          break;
        }
      } else {
        break;
      }
    } while (true);
  }

  /**
   * Saves the given sequence number to the sequence file.
   *
   * @param value
   *          the new value
   */
  private synchronized void saveValue(final long value)
  {
    try {
      _idFile.write(value);
    } catch (final IOException e) {
      final String message = "Error writing id seed file - " + e;
      Logging.logFatal(message, e, LOGGER);

      // stopManager saves the counter again. If that fails too, the nested call finds the manager
      // stopped and only throws.
      if (isStarted()) {
        // shut down the manager so that no further ids are handed out after a failed save
        try { stopManager(); } catch (Exception _e) { Logging.logWarning("ignored: " + _e.toString(), _e, LOGGER); }
      }

      throw new IllegalStateException(message, e);
    }
  }
}
