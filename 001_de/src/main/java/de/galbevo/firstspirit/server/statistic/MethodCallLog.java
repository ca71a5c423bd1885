package de.galbevo.firstspirit.server.statistic;

import java.util.Date;

/**
 * Used to store a method call.
 */
public class MethodCallLog
{
  /**
   * Wall-clock milliseconds, so the duration can be skewed or negative if the system clock is
   * adjusted.
   */
  private long startTime = 0;
  private String methodName = null;
  private long sessionID = -1;
  private long duration = 0;

  /**
   * Create a new instance of MethodCallLog
   */
  public MethodCallLog(long sessionID, String method)
  {
    startTime = System.currentTimeMillis();
    methodName = method;
    this.sessionID = sessionID;
  }

  /**
   * Reset internal state and prepare for next statistic log
   *
   * @param sessionID  session identifier
   * @param methodName method name
   */
  protected void reset(long sessionID, String methodName)
  {
    startTime = System.currentTimeMillis();
    this.methodName = methodName;
    this.sessionID = sessionID;
    duration = 0;
  }

  /**
   * Finishes the log and stores the time needed since the start.
   * @return needed time.
   */
  protected long finishLog()
  {
    // Duration stays 0 until this is called; calling it again measures from the same start, not
    // from the previous finish.
    duration = (System.currentTimeMillis() - startTime);
    return duration;
  }

  /**
   * @return  the logged duration.
   */
  public long getDuration()
  {
    return duration;
  }

  /**
   * @return  the name of the logged method.
   */
  public String getMethodName()
  {
    return methodName;
  }

  /**
   * @return  the session id of the user who call the method.
   */
  public long getSessionID()
  {
    return sessionID;
  }

  /**
   * @return the time stamp of the method call.
   */
  public Date getStartTime()
  {
    return new Date(startTime);
  }

}
