package de.galbevo.firstspirit.server.statistic;

import java.io.Serializable;

/**
 * Organizes values to a method
 */
public class MethodStatistic implements Serializable
{
  protected String _name = null;
  protected long _requests = 0;
  /**
   * -1 means the cached average is stale; addMethodDuration resets it, and getAverageDuration
   * recomputes it when it next runs.
   */
  protected long _averageDuration = -1;
  protected long _totalDuration = 0;
  /**
   * Starts at Long.MAX_VALUE so the first duration always becomes the minimum; before any call,
   * getMinDuration returns that sentinel.
   */
  protected long _minDuration = Long.MAX_VALUE;
  protected long _maxDuration = 0;


  /**
   * Instantiates a new method statistic.
   *
   * @param name The method name.
   */
  public MethodStatistic(String name)
  {
    super();
    _name = name;
  }


  /**
   * Returns the methodname.
   *
   * @return the method name.
   */
  public String getName()
  {
    return _name;
  }


  /**
   * Returns the requests to a method.
   *
   * @return the requests.
   */
  public long getRequests()
  {
    return _requests;
  }


  /**
   * Returns the average time of the method
   *
   * @return the average time.
   */
  public long getAverageDuration()
  {
    if (_averageDuration == -1)
    {
      if (_requests <= 0)
        return 0;

      // Integer division truncates toward zero, so durations 1 and 2 average to 1.
      _averageDuration = _totalDuration / _requests;
    }

    return _averageDuration;
  }


  public long getTotalDuration()
  {
    return _totalDuration;
  }


  /**
   * Adds a method call duration to the statistic.
   *
   * @param duration the duration of the call
   */
  public void addMethodDuration(long duration)
  {
    _averageDuration = -1;
    _requests++;
    _totalDuration += duration;
    if (duration > _maxDuration)
      _maxDuration = duration;
    if (duration < _minDuration)
      _minDuration = duration;
  }

  /**
   * @return the minimum duration.
   */
  public long getMinDuration()
  {
    return _minDuration;
  }

  public long getMaxDuration()
  {
    // Before any call this returns 0, unlike getMinDuration, which returns Long.MAX_VALUE.
    if (_requests > 0)
      return _maxDuration;
    else
      return 0;
  }

}
