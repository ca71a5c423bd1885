/*
 * Measures pauses of the whole VM: a daemon thread sleeps in steps of the configured resolution
 * and times each step with System.nanoTime. Any overrun beyond resolution plus tolerance is
 * reported as jitter to a JitterLogger. MBeanJitterLogger turns the reports into a one-minute
 * sliding window (count, sum, maximum) plus an all-time maximum, and logs a warning above the
 * warning limit. Parameters are static fields shared by the launcher methods and the JMX Manager.
 * A read-write lock guards the thread and logger references, and changed parameters apply only
 * when a thread is started.
 */
package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;

import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.ObjectName;

/**
 * The VM hiccup meter.
 * <p>
 * Statistics can be obtained through the
 * mbean {@value #JMX_NAME}.
 * <p>
 * Parameters:<dl>
 * <dt>Resolution</dt> <dd>The detection resolution of the meter is measured
 * in milliseconds.</dd>
 * <dt>Warning Limit</dt> <dd>By default a warning is logged if the calculated
 * jitter is larger than 20 seconds. This value is measured in ms.</dd>
 * <dt>Tolerance</dt> <dd>The spike tolerance in relation to the meter
 * resolution. Percent value, default is 10%. A spike is logged when the time
 * between two execution steps deviates more than 10% from the configured
 * resolution.</dd>
 * <dt>Object allocation stall detection</dt> <dd>Allocates an object in every
 * detection step so that allocation delays are included in the measurement.</dd>
 * </dl>
 * Please note: changes to these parameters are applied immediately and
 * statistics are reset.
 */
public class HiccupMeter {
  private static final Class<?> LOGGER = HiccupMeter.class;
  /**
   * Resolves to the key type=HiccupMeter under the manager domain. The static block registers the
   * Manager bean under this name.
   */
  public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=" + LOGGER.getSimpleName();
  public static final long STARTUP_DELAY = TimeUnit.SECONDS.toMillis(90L);
  public static final long DEFAULT_RESOLUTION = 100L;
  public static final double DEFAULT_TOLERANCE = 0.1D;
  private static final String DEFAULT_TOLERANCE_STING = "10";
  public static final long DEFAULT_WARNING_LOG_LIMIT = 20L * 1000L;
  public static final boolean DEFAULT_ALLOCATE_OBJECTS = false;

  /**
   * These static values are read only when a thread is started. Each running JitterThread and
   * logger keeps its own copies.
   */
  private static long _resolution;   // in ms
  private static double _tolerance;
  private static boolean _allocateObjects;

  private static long _warningLogLimit;  // in ms
  /**
   * The write lock is for start and stop, which replace _jitterThread and _logger. The read lock
   * is for code that only reads those references, so a getter never sees the logger cleared
   * between its null check and its use.
   */
  private static final ReentrantReadWriteLock _THREAD_CREATION_LOCK = new ReentrantReadWriteLock();

  // resources (synchronize using _THREAD_CREATION_LOCK)
  private static MBeanJitterLogger _logger;
  private static JitterThread _jitterThread;

  static {
    // Parameters must be set before any start call. A failed MBean registration is logged rather
    // than thrown, so the class still loads and the meter works without JMX.
    resetDefaultValues();
    final Manager manager = new Manager();
    try {
      ManagementFactory.getPlatformMBeanServer()
              .registerMBean(new DocumentedMBean(manager, ManagerMBean.class), new ObjectName(JMX_NAME));
    } catch (Exception e) {
      Logging.logError("Unable to register MBean: " + JMX_NAME + " - " + e, LOGGER);
    }
  }

  /**
   * Starts VM Hiccup detection with the current parameters, the current
   * warning log limit and no startup delay.
   */
  public static void start() {
    start(0, _warningLogLimit);
  }

  /**
   * Starts VM Hiccup detection with the specified parameters and logging
   * options.
   *
   * @param startupDelay    A flat startup delay during which the detection
   *                        thread will do nothing.
   * @param warningLogLimit All detected jitters which are bigger than this
   *                        millisecond value will be logged as warning.
   *                        Setting this to 0 will always log detected jitter.
   */
  public static void start(final long startupDelay, final long warningLogLimit) {
    // The given limit also becomes the stored value, so a later start() or restart() keeps it.
    _warningLogLimit = warningLogLimit;
    start(new MBeanJitterLogger(_resolution, warningLogLimit), startupDelay, _resolution, _tolerance, _allocateObjects);
  }

  static void start(final JitterLogger logger, final long startupDelay, final long resolution, final double tolerance, final boolean allocateObjects) {
    final Lock writeLock = _THREAD_CREATION_LOCK.writeLock();
    writeLock.lock();
    try {
      // If a thread already exists, the call does nothing, and the new parameters wait until after
      // a stop.
      if (_jitterThread == null) {
        // Only an MBeanJitterLogger is published for the MBean getters. Any other logger is used
        // by the thread alone.
        if (logger instanceof MBeanJitterLogger) {
          _logger = (MBeanJitterLogger) logger;
        }
        _jitterThread = new JitterThread(logger, startupDelay, resolution, tolerance, allocateObjects);
        _jitterThread.start();
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * @return Whether the VM hiccup detection thread is started.
   */
  public static boolean isStarted() {
    final Lock readLock = _THREAD_CREATION_LOCK.readLock();
    readLock.lock();
    try {
      // Counts as not started once a stop was requested, even while the thread finishes its last
      // step, and once the thread has ended.
      return _jitterThread != null && !_jitterThread.isStopped();
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Stops the detection thread, waiting at most two resolution steps for it
   * to finish.
   * If you change thread parameters (e.g. resolution) you need to call
   * #start to apply the changes.
   */
  public static void stop() {
    final Lock writeLock = _THREAD_CREATION_LOCK.writeLock();
    writeLock.lock();
    try {
      if (_jitterThread != null) {
        _jitterThread.stopThread();
        try {
          // wait max. 2 resolution steps more
          _jitterThread.join(_jitterThread.getResolutionMillis() * 2L);
        } catch (InterruptedException ignored) {
        }
        _jitterThread = null;
        _logger = null;
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Equivalent to {@link #stop} and {@link #start}.
   */
  public static void restart() {
    // Restarting replaces the logger, so all minute and maximum statistics start again from zero.
    stop();
    start();
  }

  /**
   * Resets the detection parameters to these default values:
   * <ul>
   * <li>{@link #DEFAULT_RESOLUTION}</li>
   * <li>{@link #DEFAULT_TOLERANCE}</li>
   * <li>{@link #DEFAULT_WARNING_LOG_LIMIT}</li>
   * <li>{@link #DEFAULT_ALLOCATE_OBJECTS}</li>
   * </ul>
   * Note: the currently running detection is neither stopped nor restarted.
   */
  public static void resetDefaultValues() {
    _resolution = DEFAULT_RESOLUTION;
    _tolerance = DEFAULT_TOLERANCE;
    _warningLogLimit = DEFAULT_WARNING_LOG_LIMIT;
    _allocateObjects = DEFAULT_ALLOCATE_OBJECTS;
  }

  /**
   * Sets the warning logging limit.
   *
   * @param warningLogLimit the limit in milliseconds
   */
  public static void setWarningLogLimit(final long warningLogLimit) {
    _warningLogLimit = warningLogLimit;
  }

  /**
   * Sleep for the given time while swallowing {@link InterruptedException}s.
   *
   * @param millis the time to sleep
   */
  static void safeSleep(final long millis) {
    // An interrupt only ends the sleep early, and the catch clears the interrupt status. Callers
    // therefore check the _stopped flag, not the interrupt status.
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  static String formatNumber(final double d) {
    // Example: 1.5 becomes "1.5" and 2.34567 becomes "2.346"; grouping and decimal signs follow
    // the default locale.
    final NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMinimumIntegerDigits(1);
    nf.setMinimumFractionDigits(0);
    nf.setMaximumFractionDigits(3);
    return nf.format(d);
  }

  static class JitterThread extends Thread {
    private final JitterLogger _logger;
    private final long _startupDelay;
    private final long _resolutionMillis;
    private final double _tolerance;
    private final boolean _allocateObjects;
    /**
     * Written each step when allocation stall detection is on. Assigning the primitive last boxes
     * it into a Long; nanoTime values lie outside the small boxing cache, so this allocates and
     * any allocation delay falls inside the measured step.
     */
    public volatile Long _lastSleepTimeObj;

    private volatile boolean _stopped;

    JitterThread(final JitterLogger logger, final long startupDelay, final long resolutionMillis, final double tolerance, final boolean allocateObjects) {
      super(LOGGER.getSimpleName());
      // Daemon, so a running meter never keeps the VM from exiting.
      setDaemon(true);
      this._logger = logger;
      this._startupDelay = startupDelay;
      this._resolutionMillis = resolutionMillis;
      this._tolerance = tolerance;
      this._allocateObjects = allocateObjects;
      this._stopped = false;
    }

    long getResolutionMillis() {
      return _resolutionMillis;
    }

    void stopThread() {
      this._stopped = true;
      // break sleep()
      interrupt();
    }

    boolean isStopped() {
      return _stopped || !isAlive();
    }

    @Override
    public void run() {
      // A stop during the startup delay ends the sleep early, and the loop below then exits
      // without measuring.
      safeSleep(_startupDelay);

      final long resolution = TimeUnit.MILLISECONDS.toNanos(_resolutionMillis);
      // Example: a 100 ms resolution is 100 000 000 ns; with 0.1 tolerance the limit is 110 000
      // 000 ns, so only a step longer than 110 ms counts as jitter.
      final long limit = resolution + Math.round(resolution * _tolerance);

      long now;
      long delta;
      // Taken after the startup delay, so the delay itself never shows up as jitter.
      long last = System.nanoTime();

      while (!_stopped) {
        safeSleep(_resolutionMillis);
        if (_allocateObjects) {
          _lastSleepTimeObj = last;
        }
        now = System.nanoTime();
        delta = now - last;
        // The reported jitter is the overrun beyond the plain resolution, not beyond the limit. A
        // 350 ms step reports 250 ms, while a 105 ms step is within tolerance and reports 0. Every
        // step reports a value, which keeps the logger's window matched to elapsed time.
        if (delta > limit) {
          _logger.log(TimeUnit.NANOSECONDS.toMillis(delta - resolution));
        } else {
          _logger.log(0);
        }
        // Reusing now as the next start means time spent in the logger counts toward the next
        // step.
        last = now;
      }
    }
  }

  // ----------------------------------------------------------------------------------------

  interface JitterLogger {
    /**
     * Called once per step with the overrun in milliseconds, or 0 for a step within tolerance.
     */
    void log(long jitterMillis);
  }

  /**
   * Collects statistics on the detected VM hiccups and logs them at the
   * WARNING level.
   * <p>
   * Only warning limit exceeds are logged.
   */
  static final class MBeanJitterLogger implements JitterLogger {
    private final long _warningLogLimit;
    private final int _logsPerMinute;

    /**
     * Holds one entry per step, newest last, and at most _logsPerMinute entries, so it covers
     * about the last minute. The minute count, sum and maximum below describe only its positive
     * entries.
     */
    private final Deque<Long> _logs;

    private long _minuteJitterCount;
    private long _minuteJitterSum;
    private long _minuteJitterMax;
    private long _lastJitter;
    private long _lastJitterTime;

    /**
     * All-time maximum since construction or the last resetMaxJitter, with its wall-clock time.
     */
    private long _maxJitter;
    private long _maxJitterTime;

    MBeanJitterLogger(final long resolutionMillis, final long warningLogLimit) {
      _warningLogLimit = warningLogLimit;
      // Example: 60 000 ms divided by a 100 ms resolution gives 600 steps per minute. The
      // resolution must be positive, because zero would throw ArithmeticException here.
      _logsPerMinute = (int) (TimeUnit.MINUTES.toMillis(1) / resolutionMillis);
      _logs = new ArrayDeque<Long>(_logsPerMinute);
      _minuteJitterCount = 0;
      _minuteJitterSum = 0;
      _minuteJitterMax = 0;
      _lastJitter = 0;
      _lastJitterTime = System.currentTimeMillis();

      resetMaxJitter();
    }

    @Override
    public void log(final long jitter) {
      final long time = System.currentTimeMillis();

      // When the window is full, the oldest entry leaves first. If it was positive, its share of
      // count and sum is removed.
      if (_logs.size() == _logsPerMinute) {
        final long oldJitter = _logs.removeFirst();
        if (oldJitter > 0) {
          _minuteJitterCount--;
          _minuteJitterSum -= oldJitter;
          // The window is rescanned only when the leaving value may have been the maximum. The
          // scan runs before the new value is added, and that value is compared further below.
          if (oldJitter >= _minuteJitterMax) {
            long max = 0;
            for (final Long j : _logs) {
              if (j > max) {
                max = j;
              }
            }
            _minuteJitterMax = max;
          }
        }
      }

      _logs.addLast(jitter);

      if (jitter > 0) {
        _minuteJitterCount++;
        _minuteJitterSum += jitter;
        _lastJitter = jitter;
        _lastJitterTime = time;
        // Using >= means a repeat of the maximum moves _maxJitterTime to the latest occurrence.
        if (jitter >= _maxJitter) {
          _maxJitter = jitter;
          _maxJitterTime = time;
        }
        if (jitter > _minuteJitterMax) {
          _minuteJitterMax = jitter;
        }
      }

      // Compared in ms: with the default 20 000 ms limit, a 25 000 ms jitter is logged as "25 s".
      // A limit of 0 warns on every positive jitter, while a jitter of 0 never warns.
      if (jitter > _warningLogLimit) {
        final String duration;
        if (jitter < 1000L) {
          duration = jitter + " ms";
        } else {
          duration = formatNumber(jitter / 1000.0) + " s";
        }
        Logging.logWarning("VM hiccup detected: " + duration, LOGGER);
      }
    }

    public long getMinuteJitterCount() {
      return _minuteJitterCount;
    }

    public double getMinuteAverageJitter() {
      // Divides by the number of steps in the window, not by the number of jitters, so 300 ms of
      // total jitter over 600 steps averages 0.5 ms.
      return (double) _minuteJitterSum / _logsPerMinute;
    }

    public long getMinuteJitterMax() {
      return _minuteJitterMax;
    }

    public long getLastJitter() {
      return _lastJitter;
    }

    public long getLastJitterTime() {
      return _lastJitterTime;
    }

    public long getMaxJitter() {
      return _maxJitter;
    }

    public long getMaxJitterTime() {
      return _maxJitterTime;
    }

    public void resetMaxJitter() {
      _maxJitter = 0;
      // Setting the time to now means getMaxJitter shows 0 ms at the reset time until a new jitter
      // arrives.
      _maxJitterTime = System.currentTimeMillis();
    }
  }

  // ----------------------------------------------------------------------------------------

  public interface ManagerMBean {
    //<editor-fold desc="~~~ Operations ~~~" defaultstate="collapsed">
    @ApiDoc(comment = "start VM hiccup detection thread", since = "5.0.102")
    void startThread();

    @ApiDoc(comment = "stop VM hiccup detection thread", since = "5.0.102")
    void stopThread();

    @ApiDoc(comment = "restart VM hiccup detection thread", since = "5.0.102")
    void restartThread();

    @ApiDoc(comment = "VM hiccup detection thread started", since = "5.0.102")
    boolean isThreadStarted();

    @ApiDoc(comment = "reset VM hiccup detection thread parameters to default values", since = "5.0.102")
    void resetToDefaultParameters();
    //</editor-fold>

    //<editor-fold desc="~~~ Attributes ~~~" defaultstate="collapsed">
    @ApiDoc(comment = "jitter detection resolution in milliseconds, default: " + HiccupMeter.DEFAULT_RESOLUTION, since = "5.0.102")
    long getResolution();

    @ApiDoc(comment = "jitter detection resolution in milliseconds, default: " + HiccupMeter.DEFAULT_RESOLUTION, since = "5.0.102")
    void setResolution(long resolutionMillis);

    @ApiDoc(comment = "jitter detection tolerance in percent of resolution, default: " + DEFAULT_TOLERANCE_STING, since = "5.0.102")
    int getTolerance();

    @ApiDoc(comment = "jitter detection tolerance in percent of resolution, default: " + DEFAULT_TOLERANCE_STING, since = "5.0.102")
    void setTolerance(int tolerancePercent);

    @ApiDoc(comment = "object allocation stall detection, default: " + DEFAULT_ALLOCATE_OBJECTS, since = "5.0.102")
    boolean getDetectObjectAllocationStalls();

    @ApiDoc(comment = "object allocation stall detection, default: " + DEFAULT_ALLOCATE_OBJECTS, since = "5.0.102")
    void setDetectObjectAllocationStalls(boolean detect);

    @ApiDoc(comment = "warning logging limit in milliseconds, default: " + HiccupMeter.DEFAULT_WARNING_LOG_LIMIT, since = "5.0.102")
    long getWarningLimit();

    @ApiDoc(comment = "warning logging limit in milliseconds, default: " + HiccupMeter.DEFAULT_WARNING_LOG_LIMIT, since = "5.0.102")
    void setWarningLimit(long limitMillis);

    /**
     * The per-minute values come from the window of the running thread's MBeanJitterLogger and are
     * 0 when no thread is running.
     */
    @ApiDoc(comment = "jitter count per minute", since = "5.0.102")
    long getJitterCountPerMinute();

    @ApiDoc(comment = "average jitter per minute in milliseconds", since = "5.0.102")
    long getAverageJitterPerMinute();

    @ApiDoc(comment = "maximum jitter per minute in milliseconds", since = "5.0.102")
    long getMaximumJitterPerMinute();

    @ApiDoc(comment = "last jitter detected", since = "5.0.102")
    String getLastJitter();

    @ApiDoc(comment = "maximum jitter detected since last reset", since = "5.0.102")
    String getMaxJitter();

    @ApiDoc(comment = "reset maximum jitter", since = "5.0.102")
    void resetMaxJitter();
    //</editor-fold>
  }

  public static class Manager implements ManagerMBean {
    @Override
    public void startThread() {
      start();
    }

    @Override
    public void stopThread() {
      stop();
    }

    @Override
    public void restartThread() {
      restart();
    }

    @Override
    public boolean isThreadStarted() {
      return isStarted();
    }

    @Override
    public void resetToDefaultParameters() {
      resetDefaultValues();
    }

    @Override
    public long getResolution() {
      return _resolution;
    }

    @Override
    public void setResolution(final long resolutionMillis) {
      // The thread copies parameters when it starts, so each setter restarts a running meter to
      // apply the value, which also resets the statistics. A stopped meter just keeps the value
      // for the next start.
      _resolution = resolutionMillis;
      if (isStarted()) {
        restart();
      }
    }

    @Override
    public int getTolerance() {
      // Stored as a fraction: 0.1 reads as 10, and setTolerance(25) stores 0.25.
      return (int) Math.round(_tolerance * 100d);
    }

    @Override
    public void setTolerance(final int tolerancePercent) {
      _tolerance = tolerancePercent / 100d;
      if (isStarted()) {
        restart();
      }
    }

    @Override
    public boolean getDetectObjectAllocationStalls() {
      return _allocateObjects;
    }

    @Override
    public void setDetectObjectAllocationStalls(final boolean detect) {
      _allocateObjects = detect;
      if (isStarted()) {
        restart();
      }
    }

    @Override
    public long getWarningLimit() {
      return _warningLogLimit;
    }

    @Override
    public void setWarningLimit(final long limitMillis) {
      // start() passes _warningLogLimit to the new logger, which is how this value reaches a
      // running meter.
      _warningLogLimit = limitMillis;
      if (isStarted()) {
        restart();
      }
    }

    @Override
    public long getJitterCountPerMinute() {
      final Lock readLock = _THREAD_CREATION_LOCK.readLock();
      readLock.lock();
      try {
        // Holding the read lock keeps stop from clearing _logger between the null check and the
        // read. Without a running meter the bean reports 0.
        if (_logger == null) {
          return 0;
        }
        return _logger.getMinuteJitterCount();
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public long getAverageJitterPerMinute() {
      final Lock readLock = _THREAD_CREATION_LOCK.readLock();
      readLock.lock();
      try {
        if (_logger == null) {
          return 0;
        }
        // Rounds the average, so 0.5 ms reports as 1 and 0.4 ms as 0.
        return Math.round(_logger.getMinuteAverageJitter());
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public long getMaximumJitterPerMinute() {
      final Lock readLock = _THREAD_CREATION_LOCK.readLock();
      readLock.lock();
      try {
        if (_logger == null) {
          return 0;
        }
        return _logger.getMinuteJitterMax();
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public String getLastJitter() {
      final Lock readLock = _THREAD_CREATION_LOCK.readLock();
      readLock.lock();
      try {
        if (_logger == null) {
          return "";
        }
        // The result reads like "250 ms @ date time" or "1.5 s @ date time" in the default locale.
        // Before any jitter it shows 0 ms at the logger's creation time.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        final String duration;
        if (_logger.getLastJitter() < 1000) {
          duration = _logger.getLastJitter() + " ms @ ";
        } else {
          duration = formatNumber(_logger.getLastJitter() / 1000.0) + " s @ ";
        }
        return duration + df.format(new Date(_logger.getLastJitterTime()));
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public String getMaxJitter() {
      final Lock readLock = _THREAD_CREATION_LOCK.readLock();
      readLock.lock();
      try {
        if (_logger == null) {
          return "";
        }
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        final String duration;
        if (_logger.getMaxJitter() < 1000) {
          duration = _logger.getMaxJitter() + " ms @ ";
        } else {
          duration = formatNumber(_logger.getMaxJitter() / 1000.0) + " s @ ";
        }
        return duration + df.format(new Date(_logger.getMaxJitterTime()));
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public void resetMaxJitter() {
      // A read lock suffices because it only guards the _logger reference; the reset writes the
      // logger's own fields.
      final Lock readLock = _THREAD_CREATION_LOCK.readLock();
      readLock.lock();
      try {
        if (_logger != null) {
          _logger.resetMaxJitter();
        }
      } finally {
        readLock.unlock();
      }
    }
  }
}
