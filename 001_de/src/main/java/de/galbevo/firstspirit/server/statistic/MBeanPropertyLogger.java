package de.galbevo.firstspirit.server.statistic;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.manager.ServerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Log property values of mbeans
 */
public class MBeanPropertyLogger
{
  private static final int TIMER_INTERVAL_IN_MILLIS = 1000 * 10;              // 10 seconds
  private static final int ONE_HOUR_IN_MILLIS = 1000 * 60 * 60;               // 1 hour
  /**
   * 3,600,000 / 10,000 = 360 samples, one per timer tick, so one hour of history at a 10 second
   * interval.
   */
  private static final int DISPLAY_VALUE_COUNT = (ONE_HOUR_IN_MILLIS / TIMER_INTERVAL_IN_MILLIS);
  /**
   * Extra tenth (36 entries) kept beyond the displayed hour so trimming lags slightly behind; the
   * cache holds 396 values per bean.
   */
  private static final int DELETE_BUFFER = DISPLAY_VALUE_COUNT / 10;
  private static final int VALUE_CACHE_SIZE = DISPLAY_VALUE_COUNT + DELETE_BUFFER;
  private static final Class<?> LOGGER = MBeanPropertyLogger.class;

  private final Generator<ServerManager> _serverManager;
  private final Map<String, RegisteredMBean> _registered;
  private final Map<String, LinkedList<StatisticValue>> _savedProperties;
  private final Timer _timer;
  private boolean _memoryPoolMXBeans;

  /**
   * Constructor.
   *
   * @param serverManager the server manager.
   */
  public MBeanPropertyLogger(final Generator<ServerManager> serverManager)
  {
    _serverManager = serverManager;
    _registered = new HashMap<>();
    _savedProperties = new HashMap<>();

    // Daemon thread, so a forgotten cancel() does not keep the JVM alive.
    _timer = new Timer("MBeanPropertyLoggerTimer", true);
    // First sample is taken one interval after construction, so lists stay empty for the first 10
    // seconds.
    _timer.schedule(new MBeanPropertyLoggerTask(this), TIMER_INTERVAL_IN_MILLIS, TIMER_INTERVAL_IN_MILLIS);
  }

  /**
   * Cancel timer.
   */
  public void cancel()
  {
    _timer.cancel();
  }

  /**
   * Get list of all registered mbeans.
   *
   * @return a list of all registered mbeans
   */
  public List<String> getRegisteredMBeanProperties()
  {
    // Returns a fixed-size copy of the current keys; later registrations do not show up in it.
    return Arrays.asList(_registered.keySet().toArray(new String []{}));
  }

  /**
   * Register new MBean with property value.
   *
   * @param symbolicName the symbolic name
   * @param mBeanName  the mbean name
   * @param property   the property value
   */
  public synchronized void registerMBeanProperty(final String symbolicName, final String mBeanName, final String property)
  {
    // First registration of a symbolic name wins; later calls with the same name are ignored and
    // its saved values are kept.
    if (!_registered.containsKey(symbolicName))
    {
      _registered.put(symbolicName, new RegisteredMBeanProperty(symbolicName, mBeanName, property));
      _savedProperties.put(symbolicName, new LinkedList<StatisticValue>());
    }
  }

  /**
   * Register new MBean with property value.
   *
   * @param symbolicName the symbolic name
   * @param property   the property value
   * @param attribute  an attribute (attribute value must be long)
   * @param mBeanNames array of mbean names
   */
  public synchronized void registerMBeanCompositeDataPropertyTotal(final String symbolicName, final String property, final String attribute, final String[] mBeanNames)
  {
    if (!_registered.containsKey(symbolicName))
    {
      _registered.put(symbolicName, new RegisteredMBeanCompositeDataTotal(symbolicName, mBeanNames, property, attribute));
      _savedProperties.put(symbolicName, new LinkedList<StatisticValue>());
    }
  }

  /**
   * Register new MBean with property value.
   *
   * @param symbolicName the symbolic name
   * @param mBeanName  the mbean name
   * @param property   the property value
   * @param attribute  an attribute (attribute value must be long)
   */
  public synchronized void registerMBeanCompositeDataProperty(final String symbolicName, final String mBeanName, final String property, final String attribute)
  {
    if (!_registered.containsKey(symbolicName))
    {
      _registered.put(symbolicName, new RegisteredMBeanCompositeData(symbolicName, mBeanName, property, attribute));
      _savedProperties.put(symbolicName, new LinkedList<StatisticValue>());
    }
  }

  /**
   * Save values from mbeans.
   */
  public synchronized void saveValues()
  {
    // No server manager yet means this tick records nothing, leaving a gap that getArray later
    // fills from the previous sample.
    final ServerManager serverManager = _serverManager.invoke();
    if (serverManager == null)
    {
      return;
    }

    // Memory pool beans are registered lazily here because the pool names are only known once a
    // server manager exists.
    ensureMemoryPoolMXBeans(serverManager);
    final ServerInfoRequestor requestor = new ServerInfoRequestor(serverManager);

    // First, request all information we want to have
    for (RegisteredMBean mbean : _registered.values())
    {
      mbean.prepareValue(requestor);
    }
    for (RegisteredMBean mbean : _registered.values())
    {
      // Now save them to internal data structure to display it
      final LinkedList<StatisticValue> dataList = _savedProperties.get(mbean.getSymbolicName());
      // Each bean reads the clock separately, so timestamps within one tick can differ by a few
      // milliseconds.
      dataList.add(new StatisticValue(System.currentTimeMillis(), mbean.getValue(requestor)));
    }

    removeValues();
  }

  private synchronized void ensureMemoryPoolMXBeans(final ServerManager serverManager)
  {
    // Retried on every tick until one attempt succeeds, after which the flag stops further
    // lookups.
    if (_memoryPoolMXBeans) return;
    try
    {
      final List<String> mbeanList = serverManager.getMemoryPoolMXBeanNames();
      for (String mbeanName : mbeanList)
      {
        if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("Register MemoryPoolMXBean " + mbeanName, LOGGER);
        registerMBeanCompositeDataProperty(mbeanName + ",used", mbeanName, "Usage", "used");
        registerMBeanCompositeDataProperty(mbeanName + ",max", mbeanName, "Usage", "max");
      }
      // The total entries sum the used and max values over every pool name found above.
      final String mbeanName = "java.lang:type=MemoryPool,total";
      registerMBeanCompositeDataPropertyTotal(mbeanName + ",used", "Usage", "used", mbeanList.toArray(new String[mbeanList.size()]));
      registerMBeanCompositeDataPropertyTotal(mbeanName + ",max", "Usage", "max", mbeanList.toArray(new String[mbeanList.size()]));
      // Set only after all registrations succeed; on an exception the next tick tries again, and
      // names already registered are skipped.
      _memoryPoolMXBeans = true;
    }
    catch (Exception e)
    {
      if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("Failed to get MemoryPoolMXBeanNames", e, LOGGER);
    }
  }

  private synchronized void removeValues()
  {
    for (RegisteredMBean mbean : _registered.values())
    {
      final LinkedList<StatisticValue> dataList = _savedProperties.get(mbean.getSymbolicName());
      // The bound is the initial size minus the cap, because size() shrinks as the loop removes
      // entries while i grows, so only about half the excess goes each call. Since saveValues adds
      // one value per tick, the list still settles near VALUE_CACHE_SIZE.
      for (int i = VALUE_CACHE_SIZE; i < dataList.size(); i++)
      {
        dataList.removeFirst();
      }
    }
  }

  /**
   * Get values from mbean property in a given time range.
   *
   * @param symbolic the symbolic name
   * @param startTime  start time in milliseconds
   * @param stopTime   end time in milliseconds
   * @param samples number of samples in the given time range
   *
   * @return array with equal intervals for all mbeans
   */
  public synchronized long[] getMBeanPropertyValues(final String symbolic, final Long startTime, final Long stopTime, final int samples)
  {
    if (_registered.containsKey(symbolic))
    {
      return getArray(_savedProperties.get(symbolic), startTime, stopTime, samples);
    }
    // An unknown name yields all zeros instead of an error.
    return new long[samples];
  }

  public synchronized long[][] _getMBeanPropertyValues(final String symbolic, final Long startTime, final Long stopTime, final int samples)
  { 
    if (_registered.containsKey(symbolic))
    {
      return _getArray(_savedProperties.get(symbolic), startTime, stopTime, samples);
    }
    // The fallback is samples x samples, while _getArray returns samples x 2.
    long[][] b = new long[samples][samples];
    return b;
  }

  private synchronized long[] getArray(final LinkedList<StatisticValue> statisticValues, final Long startTime, final Long stopTime, final int samples)
  {
    final long now = System.currentTimeMillis();
    
    // Sanity checks
    if (stopTime <= startTime)
    {
      throw new IllegalArgumentException("StopTime must be after startTime!");
    }
    if (samples <= 0)
    {
      throw new IllegalArgumentException("Samples must be greater than zero!");
    }

    // Initialize result array
    final long[] result = new long[samples];

    // Init result array with value NOT SET because there are holes at the beginning
    for (int i = 0; i < samples; i++)
    {
      result[i] = -1;
    }

    // Replace all entries of result array with values of statistic values if
    // they lie within the timespan
    for (StatisticValue statisticValue : statisticValues)
    {
      final long timestamp = statisticValue.getTime();
      final long value = statisticValue.getValue();

      final long entryDate = timestamp;

      if (entryDate >= startTime && entryDate <= stopTime)
      {
        // Calc Index of the sampleArray
        final int insertAt = (int) Math.round((double) ((entryDate - startTime) * (samples - 1)) / (stopTime - startTime));

        // Entry already exists? Create an average value of the old and the new one
        if (result[insertAt] == -1)
        {
          result[insertAt] = value;
        }
        else
        {
          // This is a running pairwise average, not a mean: for three values a, b and c the result
          // is ((a+b)/2 + c)/2, which weights later values more.
          result[insertAt] = Math.round((result[insertAt] + value) / 2d);
        }
      }
    }

    // Mark the range between last cached value and "now"-time as undefined
    // only if stopTime is behind "now"
    if (stopTime > now)
    {
      // Slots after the one holding "now" lie in the future and get -2. If "now" is before
      // startTime, the index is clamped to 0, so slot 0 is kept and every later slot is cleared.
      int i = (int) Math.round((double) ((now - startTime) * (samples - 1)) / (stopTime - startTime));
      if (i < 0)
      {
        i = 0;
      }
      i++;
      for (; i < samples; i++)
      {
        result[i] = -2;
      }
    }

    // Replace all -1 values with a good valid one
    long prevEntry = 0;
    // Gaps take the previous slot's value, and leading gaps become 0. Future slots become 0 and
    // also seed any fill that follows them.
    for (int i = 0; i < samples; i++)
    {
      // NOT SET?
      if (result[i] == -1)
      {
        // Copy previous value
        result[i] = prevEntry;
      }
      // Undefined due to scan date?
      else if (result[i] == -2)
      {
        // Set value to 0
        result[i] = 0;
      }
      prevEntry = result[i];
    }

    return result;
  }

  private synchronized long[][] _getArray(final LinkedList<StatisticValue> statisticValues, final Long startTime, final Long stopTime, final int samples)
  {
    final long now = System.currentTimeMillis();

    // Sanity checks
    if (stopTime <= startTime)
    {
      throw new IllegalArgumentException("StopTime must be after startTime!");
    }
    if (samples <= 0)
    {
      throw new IllegalArgumentException("Samples must be greater than zero!");
    }

    // Initialize result array
    final long[][] result = new long[samples][2];

    // Init result array with value NOT SET because there are holes at the beginning
    for (int i = 0; i < samples; i++)
    {
      result[i][0] = -1;
      result[i][1] = -1;
    }

    // Replace all entries of result array with values of statistic values if
    // they lie within the timespan
    for (StatisticValue statisticValue : statisticValues)
    {
      final long value = statisticValue.getValue();
      final long timestamp = statisticValue.getTime();

      final long entryDate = timestamp;

      if (entryDate >= startTime && entryDate <= stopTime)
      {
        // Calc Index of the sampleArray
        final int insertAt = (int) Math.round((double) ((entryDate - startTime) * (samples - 1)) / (stopTime - startTime));

        // Entry already exists? Create an average value of the old and the new one
        if (result[insertAt][0] == -1)
        {
          result[insertAt][0] = value;
          result[insertAt][1] = timestamp;
        }
        else
        {
          result[insertAt][0] = Math.round((result[insertAt][0] + value) / 2d);
          result[insertAt][1] = timestamp;
        }
      }
    }

    // Mark the range between last cached value and "now"-time as undefined
    // only if stopTime is behind "now"
    if (stopTime > now)
    {
      // Same future cut-off as in getArray, applied to both the value and the timestamp column.
      int i = (int) Math.round((double) ((now - startTime) * (samples - 1)) / (stopTime - startTime));
      if (i < 0)
      {
        i = 0;
      }
      i++;
      for (; i < samples; i++)
      {
        result[i][0] = -2;
        result[i][1] = -2;
      }
    }

    // Replace all -1 values with a good valid one
    long prevEntry = 0;
    long prevEntryT = 0;
    // Timestamps of filled gaps are copied from the previous real sample, so repeated timestamps
    // mark synthesized slots.
    for (int i = 0; i < samples; i++)
    {
      // NOT SET?
      if (result[i][0] == -1)
      {
        // Copy previous value and timestamp
        result[i][0] = prevEntry;
        result[i][1] = prevEntryT;
      }
      // Undefined due to scan date?
      else if (result[i][0] == -2)
      {
        // Set value to 0
        result[i][0] = 0;
        result[i][1] = 0;
      }
      prevEntry = result[i][0];
      prevEntryT = result[i][1];
    }

    return result;
  }

  /**
   * Timer task for logging values.
   */
  @SuppressWarnings("WeakerAccess")
  static class MBeanPropertyLoggerTask extends TimerTask
  {
    private final MBeanPropertyLogger _propertyLogger;

    MBeanPropertyLoggerTask(MBeanPropertyLogger propertyLogger)
    {
      _propertyLogger = propertyLogger;
    }

    /**
     * Saves the current values.
     */
    @Override
    public void run()
    {
      // Runs on the timer thread. saveValues is synchronized, so reads via getMBeanPropertyValues
      // never see a half-written tick.
      _propertyLogger.saveValues();
    }
  }

  /**
   * Statistic value object.
   */
  public static class StatisticValue
  {
    private final long _time;
    private final long _value;

    /**
     * Constructor
     *
     * @param time time in millis
     * @param value the value
     */
    public StatisticValue(final long time, final long value)
    {
      super();
      _time = time;
      _value = value;
    }

    /**
     * Get time in millis.
     *
     * @return time
     */
    public long getTime()
    {
      return _time;
    }

    /**
     * Get value.
     *
     * @return value
     */
    public long getValue()
    {
      return _value;
    }
  }

  /**
   * Base class of registered mbeans.
   */
  public static abstract class RegisteredMBean
  {
    protected String _mbean;
    protected String _symbolic;
    protected String _property;
    protected String _attribute;

    /**
     * Constructor
     *
     * @param symbolic the symbolic name
     */
    public RegisteredMBean(String symbolic)
    {
      super();
      _symbolic = symbolic;
    }

    /**
     * Get symbolic name of mbean.
     *
     * @return the symbolic name
     */
    public String getSymbolicName()
    {
      return _symbolic;
    }

    public String getBeanName()
    {
      return _mbean;
    }

    /**
     * Get mbean object name instance.
     *
     * @return the object name
     * @throws javax.management.MalformedObjectNameException if the mbean name is malformed
     */
    public ObjectName getObjectName() throws MalformedObjectNameException
    {
      return new ObjectName(_mbean);
    }

    public abstract void prepareValue(ServerInfoRequestor requestor);

    /**
     * Get property value.
     *
     * @param requestor the requestor to fetch the value from
     * @return the value
     */
    public abstract long getValue(ServerInfoRequestor requestor);
  }

  /**
   * Mbean property.
   */
  public static class RegisteredMBeanProperty extends RegisteredMBean
  {
    /**
     * Constructor
     *
     * @param symbolic symbolic name
     * @param mbean  the mbean name
     * @param property   the property value
     */
    public RegisteredMBeanProperty(String symbolic, String mbean, String property)
    {
      super(symbolic);
      _mbean = mbean;
      _property = property;
    }

    @Override
    public void prepareValue(ServerInfoRequestor requestor)
    {
      requestor.requestBulkValue(_mbean, _property);
    }

    @Override
    public long getValue(final ServerInfoRequestor requestor)
    {
      Object value = null;
      try
      {
        value = requestor.getValue(_mbean, _property);
        // Going through the string form parses any integral number. Non-numeric values, including
        // a null value ("null"), throw NumberFormatException, which is an
        // IllegalArgumentException, and are recorded as 0.
        return Long.parseLong(String.valueOf(value));
      }
      catch (IllegalArgumentException e)
      {
        final String s = String.valueOf(value);
        if (Logging.isTraceEnabled(LOGGER) && s.getClass().isAssignableFrom(Number.class))
        {
          Logging.logTrace("cannot get value for <" + _mbean + "> with <" + _property + "> - " + e, LOGGER);
        }
        return 0;
      }
    }
  }

  /**
   * Mbean composite data.
   */
  public static class RegisteredMBeanCompositeData extends RegisteredMBean
  {
    /**
     * Constructor
     *
     * @param symbolic symbolic name
     * @param mbean  the mbean name
     * @param property the property value
     * @param attribute  an attribute (attribute value must be long)
     */
    public RegisteredMBeanCompositeData(String symbolic, String mbean, String property, String attribute)
    {
      super(symbolic);
      _mbean = mbean;
      _property = property;
      _attribute = attribute;
    }

    @Override
    public void prepareValue(ServerInfoRequestor serverInfoMap)
    {
      serverInfoMap.requestBulkValue(_mbean, _property);
    }

    @Override
    public long getValue(final ServerInfoRequestor requestor)
    {
      try
      {
        final CompositeData compositeData = (CompositeData) requestor.getValue(_mbean, _property);
        if (compositeData == null) return 0;
        // The attribute must be a Long, otherwise a ClassCastException escapes this method.
        return (Long) compositeData.get(_attribute);
      }
      catch (IllegalArgumentException e)
      {
        if (Logging.isDebugEnabled(LOGGER))
        {
          Logging.logDebug("cannot get value for <" + _mbean + "> with <" + _property + "> and <" + _attribute + "> - " + e, LOGGER);
        }
        return 0;
      }
    }
  }

  /**
   * Mbean composite data total.
   */
  public static class RegisteredMBeanCompositeDataTotal extends RegisteredMBean
  {
    private final List<String> _mbeans;

    /**
     * Constructor
     *
     * @param symbolic  symbolic name
     * @param mbeans   array of mbean names
     * @param property the property value
     * @param attribute  an attribute (attribute value must be long)
     */
    public RegisteredMBeanCompositeDataTotal(String symbolic, String[] mbeans, String property, String attribute)
    {
      super(symbolic);
      _mbeans = Arrays.asList(mbeans);
      _property = property;
      _attribute = attribute;
    }

    @Override
    public void prepareValue(ServerInfoRequestor serverInfoMap)
    {
      for (String mbean : _mbeans)
      {
        serverInfoMap.requestBulkValue(mbean, _property);
      }
    }

    @Override
    public long getValue(final ServerInfoRequestor requestor)
    {
      // Values from pools that return null are skipped, so the total covers only the pools that
      // reported.
      final AtomicLong value = new AtomicLong();
      for (String mbean : _mbeans)
      {
        try
        {
          final CompositeData compositeData = (CompositeData) requestor.getValue(mbean, _property);
          if (compositeData != null)
          {
            value.addAndGet((Long) compositeData.get(_attribute));
          }
        }
        catch (IllegalArgumentException e)
        {
          if (Logging.isDebugEnabled(LOGGER))
          {
            Logging.logDebug("cannot get value for <" + mbean + "> with <" + _property + "> and <" + _attribute + "> - " + e, LOGGER);
          }
          // If any single pool fails, the whole total is reported as 0 rather than a partial sum.
          return 0;
        }
      }
      return value.get();
    }
  }
}
