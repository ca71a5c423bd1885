/*
 * Collects timing for each server method call: a caller takes a MethodCallLog from
 * startMethodCallLog, runs the call, then passes the log to stopMethodCallLog. That method adds
 * the duration to a global total and to the MethodStatistic for the method name, then refreshes
 * the calling session through the host's session manager. Finished logs are recycled through a
 * small cache. startManager must run before use, and init must supply the host before
 * stopMethodCallLog is called. startManager and stopManager both clear all gathered figures.
 */
package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.PublicManager;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * @exclude
 */
@PublicManager
public class AccessStatisticManagerImpl implements CMSManager {
  public static final String NAME = "AccessStatisticManager";

  private ManagerHost _host = null;
  private boolean _isStarted = false;
  public static final String START_TIME_MANAGER = "@X START_TIME_MANAGER";
  public static final String START_TIME_SERVER = "@X START_TIME_SERVER";
  /**
   * Maximum number of finished MethodCallLog objects kept for reuse.
   */
  final static int CACHE_CAPACITY = 10;

  /**
   * Sum of the durations of every log passed to stopMethodCallLog since the last start or stop.
   * globalCount counts the same calls, so globalDuration / globalCount is the mean call time.
   */
  private long globalDuration = 0;
  private long globalCount = 0;
  private Date startupTime = new Date();


  /**
   * Maps a method name to its MethodStatistic and also holds the two start-time entries. It is the
   * lock for updates made by stopMethodCallLog.
   */
  private Hashtable allMethods = new Hashtable();
  private Vector methodCallLogCache = new Vector(CACHE_CAPACITY);

  @Override
  public synchronized void startManager() {
    Logging.logInfo("Starting AccessStatisticManager", this.getClass());

    allMethods = new Hashtable();

    // Both start entries store an epoch-millisecond timestamp in the total-duration field, so
    // getMethodStatistics also reports when the manager and the server started.
    MethodStatistic startOfManager = new MethodStatistic(START_TIME_MANAGER);
    startOfManager._totalDuration = System.currentTimeMillis();
    allMethods.put(START_TIME_MANAGER, startOfManager);

    MethodStatistic startOfServer = new MethodStatistic(START_TIME_SERVER);
    startOfServer._totalDuration = startupTime.getTime();
    allMethods.put(START_TIME_SERVER, startOfServer);

    methodCallLogCache = new Vector(CACHE_CAPACITY);

    globalDuration = 0;
    globalCount = 0;

    _isStarted = true;
  }

  @Override
  public synchronized void stopManager() {
    Logging.logInfo("Shutting down AccessStatisticManager", this.getClass());

    allMethods = new Hashtable();
    globalDuration = 0;
    globalCount = 0;
    _isStarted = false;

  }

  @Override
  public boolean isStarted() {
    return _isStarted;
  }

  @Override
  public Class getManagerInterface() {
    return null;
  }

  /**
   * Entry point for a client thread's log object create
   */
  public MethodCallLog startMethodCallLog(String methodName, long sessionID) {
    try {
      // Vector.remove(0) on an empty cache throws ArrayIndexOutOfBoundsException, and the catch
      // turns that into a fresh allocation.
      final MethodCallLog result = (MethodCallLog) methodCallLogCache.remove(0);
      result.reset(sessionID, methodName);
      return result;
    } catch (ArrayIndexOutOfBoundsException e) {
      // i.e. cache empty
      return new MethodCallLog(sessionID, methodName);
    }
  }

  public void stopMethodCallLog(final MethodCallLog log) {
    if (log != null) {
      // finishLog must run before getDuration so the recorded duration covers the whole call.
      log.finishLog();
      synchronized (allMethods) {
        globalDuration += log.getDuration();
        globalCount++;
        MethodStatistic stat = (MethodStatistic) allMethods.get(log.getMethodName());

        if (stat == null) {
          stat = new MethodStatistic(log.getMethodName());
          allMethods.put(log.getMethodName(), stat);
        }

        stat.addMethodDuration(log.getDuration());

        // Add log object to cache for future use
        if (methodCallLogCache.size() < CACHE_CAPACITY) {
          methodCallLogCache.add(log);
        }
      }

      // Runs outside the allMethods lock and needs _host from init. A null session skips the
      // session update.
      Session session = ((SessionManager) _host.getManager("SessionManager")).getSession(log.getSessionID());
      if (session != null) {
        session.refreshSession();
        session.addCall(log.getDuration());
      }
    }
  }

  public long getGlobalCounter() {
    return globalCount;
  }

  public long getGlobalDuration() {
    return globalDuration;
  }

  public synchronized Vector getMethodStatistics() {
    try {
      final Vector result = new Vector();
      synchronized (allMethods) {
        // Copies the values into a new Vector under the lock, so callers get a snapshot they can
        // iterate while new calls are recorded.
        Enumeration en = allMethods.elements();

        while (en.hasMoreElements()) {
          result.addElement(en.nextElement());
        }
      }
      return result;
    } catch (Exception e) {
      Logging.logError("Could not read statistics!", e, this.getClass());
      return new Vector();
    }
  }

  public Date getStartupTime() {
    return startupTime;
  }


  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void init(ManagerHost host) {
    _host = host;
  }

  @Override
  public Class getClientHandler() {
    return null;
  }

  @Override
  public ManagerCallHandler getServerHandler() {
    return null;
  }
}
