/*
 * Divides one global byte budget among registered caches in proportion to their weights, capping
 * each at its preferred size and raising any share below MIN_CACHE_SIZE to that floor. The budget
 * is set at start from the CACHE_SIZE or CACHE_PERCENT server property, or else from a quarter of
 * the maximum heap. Adding or removing caches, project events and the JMX operation all request a
 * distribution through a DelayedOperation built with a one-second delay. A periodic check forces a
 * run when none has finished within the last 30 minutes. Caches sharing a key are grouped into one
 * SharedCache that takes part as a single cache, and the manager and each registered cache are
 * exposed as MBeans.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.DelayedOperation;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ProjectEventFilter;
import de.galbevo.storage.Cache;

import java.lang.management.ManagementFactory;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class CacheSizeManagerImpl extends AbstractManager implements CacheSizeManager {

  private static final Class<?> LOGGER = CacheSizeManagerImpl.class;

  /**
   * Fraction of maxMemory used when no property yields a positive size; for example, a 4 GiB heap
   * gives a 1 GiB budget.
   */
  private static final double DEFAULT_CACHE_PERCENT = 0.25;
  private static final String CACHE_SIZE_KEY = "CACHE_SIZE";
  private static final String CACHE_PERCENT_KEY = "CACHE_PERCENT";
  private static final String SHARED_CACHE_WEIGHT_KEY = "SHARED_CACHE_WEIGHT";
  /**
   * 16 MiB, which is 16,777,216 bytes. It is applied to each cache after distribution even when
   * that pushes the sum of sizes above _cacheSize.
   */
  static final long MIN_CACHE_SIZE = 16 * (1024 * 1024);
  /**
   * 1,800,000 ms. It is both the scheduling period of CheckTask and the staleness limit that task
   * checks against.
   */
  private static final long CHECK_CYCLE = TimeUnit.MINUTES.toMillis(30);

  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=CacheSizeManager";
  /**
   * One SharedCache per shared-cache key, created lazily by getSharedCache and registered as an
   * ordinary entry of _caches.
   */
  private final ConcurrentMap<String, SharedCache> _sharedCaches;
  /**
   * LinkedList is not thread-safe, so every access goes through synchronized(_caches); it holds
   * plain caches and SharedCache groups alike.
   */
  private final List<Cache> _caches;
  /**
   * Serializes distribution runs and lets waitForCacheDistribution take its baseline only when no
   * run is in progress.
   */
  private final Object _sync = new Object();
  /**
   * Wall-clock milliseconds at which the last distribution completed; 0 until the first run.
   */
  private final AtomicLong _lastMemCalc;
  /**
   * Global budget in bytes, set in startManager and by the JMX setCacheSize; a new value only
   * takes effect at the next distribution.
   */
  private long _cacheSize;
  private ScheduledFuture<?> _checkTask;
  private ProjectEventListener _projectListener;
  /**
   * Exists only after startManager, so distribution requests need a started manager.
   */
  private DelayedOperation _distributeCacheSize;

  public CacheSizeManagerImpl() {
    _sharedCaches = new ConcurrentHashMap<String, SharedCache>();
    _caches = new LinkedList<Cache>();
    _cacheSize = 0L;
    _lastMemCalc = new AtomicLong();
  }

  @Override
  public String getName() {
    return "CacheSizeManager";
  }

  /*
     * (non-Javadoc)
     *
     * @see de.galbevo.firstspirit.server.AbstractManager#startManager()
     */
  @Override
  public void startManager() {
    Runtime runtime = Runtime.getRuntime();
    long maxMem = runtime.maxMemory();
    ServerManager serverManager = getHost().getManager(ServerManager.class);
    // CACHE_SIZE takes precedence over CACHE_PERCENT; a parse failure only logs and leaves
    // _cacheSize at 0, which selects the default below.
    if (serverManager.hasProperty(CACHE_SIZE_KEY)) {
      try {
        _cacheSize = parseMemory(serverManager.getProperty(CACHE_SIZE_KEY));
      } catch (NumberFormatException e) {
        Logging.logError("Couldn't parse cache size: " + CACHE_SIZE_KEY + "=" + serverManager.getProperty(CACHE_SIZE_KEY), LOGGER);
      }
    } else if (serverManager.hasProperty(CACHE_PERCENT_KEY)) {
      try {
        double percent = Double.parseDouble(serverManager.getProperty(CACHE_PERCENT_KEY));
        // Values above 1 are read as percentages, so "30" becomes 0.30 while "0.3" is used as is;
        // with a 2 GiB heap either gives 644,245,094 bytes.
        if (percent > 1.0) {
          percent = percent / 100.0;
        }
        _cacheSize = Math.round((double) maxMem * percent);
      } catch (NumberFormatException e) {
        Logging.logError("Couldn't parse cache size: " + CACHE_PERCENT_KEY + "=" + serverManager.getProperty(CACHE_PERCENT_KEY), LOGGER);
      }
    }
    // Also replaces zero or negative configured values.
    if (_cacheSize <= 0L) {
      _cacheSize = Math.round((double) maxMem * DEFAULT_CACHE_PERCENT);
    }
    try {
      // A failed registration is logged and does not stop startup.
      getMBeanServer().registerMBean(new DocumentedMBean(new CacheSizeManagerImpl.Manager(), ManagerMBean.class), new ObjectName(JMX_NAME));
    } catch (InstanceAlreadyExistsException ex) {
      Logging.logError("MBean already registerd: " + ex.getMessage(), LOGGER);
    } catch (Exception ex) {
      Logging.logError("Couldn't register MBean!", ex, LOGGER);
    }

    // Every distributeCacheMemory call goes through request() on this object, while CheckTask
    // calls doNow() on it.
    _distributeCacheSize = new DelayedOperation(new Runnable() {

      @Override
      public void run() {
        distributeCacheMemoryNow();
      }
    }, getHost(), 1, TimeUnit.SECONDS);
    super.startManager();
    Logging.logInfo("Cache size " + _cacheSize, LOGGER);

    ExecutionManager exm = getHost().getManager(ExecutionManager.class);
    // The task runs every CHECK_CYCLE but only redistributes when the last run is older than that.
    _checkTask = exm.scheduleAtFixedRate(new CacheSizeManagerImpl.CheckTask(), "CacheManagerTask", CHECK_CYCLE);

    EventManager evm = getHost().getManager(EventManager.class);
    _projectListener = new CacheSizeManagerImpl.ProjectEventListener();
    // Each project event passing the filter requests a redistribution.
    evm.addEventListener(new ProjectEventFilter(), _projectListener);
  }

  /*
   * (non-Javadoc)
   *
   * @see de.galbevo.firstspirit.server.AbstractManager#stopManager()
   */
  @Override
  public void stopManager() {
    super.stopManager();
    _distributeCacheSize.cancel();
    // Each group is dropped from _caches and from JMX and then emptied, so its member caches
    // receive no further sizes.
    for (SharedCache sharedCache : _sharedCaches.values()) {
      removeCache(sharedCache);
      sharedCache.clear();
    }
    _sharedCaches.clear();

    // The null checks let stopManager run even if startManager did not reach these steps.
    if (_checkTask != null) {
      _checkTask.cancel(true);
      _checkTask = null;
    }

    if (_projectListener != null) {
      getHost().getManager(EventManager.class).removeEventListener(_projectListener);
      _projectListener = null;
    }

    try {
      ObjectName name = new ObjectName(JMX_NAME);
      MBeanServer mBeanServer = getMBeanServer();
      if (mBeanServer.isRegistered(name)) {
        mBeanServer.unregisterMBean(name);
      }
    } catch (Exception ex) {
      Logging.logError("Couldn't unregister MBean!", ex, LOGGER);
    }
  }

  @Override
  public Class<CacheSizeManager> getManagerInterface() {
    return CacheSizeManager.class;
  }

  @Override
  public Class<ExtendedClientHandler> getClientHandler() {
    return ExtendedClientHandler.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  }

  @Override
  public long getGlobalCacheSize() {
    return this._cacheSize;
  }

  @Override
  public void addCache(Cache cache) {
    // The list is updated before JMX registration, so a cache whose MBean fails to register still
    // takes part in distribution.
    synchronized (_caches) {
      _caches.add(cache);
    }
    try {
      // The name is JMX_NAME plus ",name=" and the cache name, on the platform MBean server rather
      // than getMBeanServer(). A name that is illegal in an ObjectName only produces a logged
      // error.
      ObjectName name = new ObjectName(JMX_NAME + ",name=" + cache.getName());
      CacheSizeManagerImpl.CacheAdapter mbean = new CacheSizeManagerImpl.CacheAdapter(cache);
      ManagementFactory.getPlatformMBeanServer().registerMBean(new DocumentedMBean(mbean, CacheSizeManagerImpl.CacheAdapterMBean.class), name);
    } catch (InstanceAlreadyExistsException e) {
      Logging.logError("MBean already registerd: " + e.getMessage(), LOGGER);
    } catch (Exception e) {
      Logging.logError("Couldn't register MBean!", e, LOGGER);
    }
    // Each addition requests a redistribution so the new cache receives a share.
    distributeCacheMemory();
  }

  @Override
  public void removeCache(Cache cache) {
    try {
      ObjectName name = new ObjectName(JMX_NAME + ",name=" + cache.getName());
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      if (mBeanServer.isRegistered(name)) {
        mBeanServer.unregisterMBean(name);
      }
    } catch (Exception e) {
      Logging.logError("Couldn't unregister MBean!", e, LOGGER);
    }
    // Removal matches by equals; an unknown cache changes nothing apart from the redistribution
    // request.
    synchronized (_caches) {
      _caches.remove(cache);
    }
    distributeCacheMemory();
  }

  @Override
  public void addSharedCache(Cache cache) {
    // Applied only when the property is set; throws if it is not a number, before the cache is
    // attached to any group.
    final ServerManager serverManager = this.getManager(ServerManager.class);
    if (serverManager.hasProperty(SHARED_CACHE_WEIGHT_KEY)) {
      double weight = Double.parseDouble(serverManager.getProperty(SHARED_CACHE_WEIGHT_KEY));
      cache.setWeight(weight);
    }
    // A null shared key yields no group, so the cache is neither grouped nor triggers
    // distribution, though its weight was already set.
    SharedCache sharedCache = getSharedCache(cache.getSharedCacheKey());
    if (sharedCache != null) {
      sharedCache.addCache(cache);
      distributeCacheMemory();
    }
  }

  @Override
  public void removeSharedCache(Cache cache) {
    SharedCache sharedCache = getSharedCache(cache.getSharedCacheKey());
    if (sharedCache != null) {
      sharedCache.removeCache(cache);
      distributeCacheMemory();
    }
  }

  /**
   * Returns null for a null key. Otherwise it returns the group for the key, and only the caller
   * whose new instance ended up in the map registers it through addCache, so concurrent first
   * calls register one group once.
   */
  private SharedCache getSharedCache(String key) {
    SharedCache sharedCache = null;
    if (key != null) {
      sharedCache = _sharedCaches.get(key);
      if (sharedCache == null) {
        SharedCache newCache = new SharedCache(key);
        sharedCache = CollectionUtil.putIfAbsentAndGet(_sharedCaches, key, newCache);
        if (sharedCache == newCache) {
          addCache(sharedCache);
        }
      }
    }
    return sharedCache;
  }

  @Override
  public void distributeCacheMemory() {
    this._distributeCacheSize.request();
  }

  /**
   * Package-private. It polls every 100 ms until a distribution finishes after the baseline is
   * taken, and it blocks indefinitely if none follows. A run stamped in the same millisecond as
   * the baseline does not end the wait.
   */
  void waitForCacheDistribution() {
    long lastExecution;
    synchronized (this._sync) {
      lastExecution = this._lastMemCalc.get();
    }
    while (this._lastMemCalc.get() <= lastExecution) {
      LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
    }
  }

  private void distributeCacheMemoryNow() {
    // The whole computation runs under _sync, so two runs never interleave setSize calls; the
    // snapshot keeps _caches locked only while it is copied.
    synchronized (this._sync) {
      final Cache[] caches;
      synchronized (_caches) {
        caches = this._caches.toArray(new Cache[this._caches.size()]);
      }

      boolean[] needsMemory = new boolean[caches.length];
      long[] cacheSizes = new long[caches.length];
      for (int i = 0; i < caches.length; ++i) {
        // Caches with a weight of 0 or below receive nothing from the loop and end at
        // MIN_CACHE_SIZE.
        needsMemory[i] = caches[i].getWeight() > 0;
        cacheSizes[i] = 0;
      }

      long freeMemory = this._cacheSize;

      // hand out the remaining memory by weight until every cache got its preferred size or nothing is left
      while (freeMemory > 0L) {
        double weightSum = 0.0;
        for (int i = 0; i < caches.length; ++i) {
          if (needsMemory[i]) {
            weightSum += caches[i].getWeight();
          }
        }

        // When no cache still wants memory, because all are capped or weightless, this avoids
        // dividing by zero; the remaining memory stays unassigned.
        if (weightSum < 1.0E-13D) {
          break;
        }

        // Every share in a round is computed from the memory free at the start of that round.
        long totalMemory = freeMemory;
        for (int i = 0; i < caches.length; ++i) {
          if (!needsMemory[i]) {
            continue;
          }
          final long prefSize = caches[i].getPreferredSize();
          // Example with a 100 MiB budget: A has weight 1 and preferred size 10 MiB, B has weight
          // 1 and no preference. In round 1 the weight sum is 2, A is capped at 10 and B gets 50,
          // leaving 40 free. In round 2 B gets all 40, so the result is A 10, B 90. Rounding up
          // can make freeMemory slightly negative, which also ends the loop.
          long mem = (long) Math.ceil((double) totalMemory * (caches[i].getWeight() / weightSum));
          // A preferred size of 0 or below, such as -1 for unknown, means the cache has no cap.
          if (prefSize > 0 && cacheSizes[i] + mem > prefSize) {
            mem = prefSize - cacheSizes[i];
            needsMemory[i] = false;
          }
          cacheSizes[i] += mem;
          freeMemory -= mem;
        }
      }

      for (int i = 0; i < caches.length; ++i) {
        final long newSize;
        // A zero budget, for example one set through JMX, skips the loop entirely, so every cache
        // ends at this floor.
        if (cacheSizes[i] < MIN_CACHE_SIZE) {
          newSize = MIN_CACHE_SIZE;
        } else {
          newSize = cacheSizes[i];
        }
        // Only changed sizes are applied. For a SharedCache, getSize is its largest member, and
        // setSize hands the full value to each member.
        if (newSize != caches[i].getSize()) {
          caches[i].setSize(newSize);
          if (Logging.isTraceEnabled(LOGGER)) {
            long preferredSize = caches[i].getPreferredSize();
            long delta = preferredSize - newSize;
            // Logs only when the size falls more than 4 KiB below the preferred size; a preferred
            // size of -1 gives a negative delta, so nothing is logged.
            if (delta > 4 * 1024) {
              Logging.logTrace("Cache size limited" + " (" + caches[i].getName() + ")," +
                      " size=" + formatMemory(newSize) + ", preferred size=" + formatMemory(
                      caches[i].getPreferredSize()), LOGGER);
            }
          }
        }
      }

      // Stamped after all sizes are set. This ends waitForCacheDistribution and resets the
      // staleness check in CheckTask.
      this._lastMemCalc.set(System.currentTimeMillis());
    }
  }

  /**
   * Divides by 1024 while the value exceeds 1024, up to "g", and prints at most two decimals with
   * '.' as separator. For example, 1536 gives "1.5k", 16,777,216 gives "16m", and exactly
   * 1,048,576 gives "1024k".
   */
  private static String formatMemory(long memory) {
    StringBuilder sb = new StringBuilder();
    double mem = memory;
    String suffix = "";
    if (memory > 1024L) {
      suffix = "k";
      mem /= 1024.0;
    }
    if (mem > 1024.0) {
      suffix = "m";
      mem /= 1024.0;
    }
    if (mem > 1024.0) {
      suffix = "g";
      mem /= 1024.0;
    }
    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(0);
    sb.append(nf.format(mem));
    sb.append(suffix);
    return sb.toString();
  }

  /**
   * The k, m and g suffixes are case-insensitive powers of 1024, and no suffix means bytes; "512m"
   * gives 536,870,912. Text that is not a number throws NumberFormatException, which startManager
   * catches.
   */
  private static long parseMemory(String string) throws NumberFormatException {
    String mem = string.toLowerCase(Locale.ENGLISH);
    long factor = 1L;
    if (mem.endsWith("k")) {
      factor = 1024L;
      mem = mem.substring(0, mem.length() - 1);
    } else if (mem.endsWith("m")) {
      factor = 1048576L;
      mem = mem.substring(0, mem.length() - 1);
    } else if (mem.endsWith("g")) {
      factor = 1073741824L;
      mem = mem.substring(0, mem.length() - 1);
    }
    return Math.round(Double.parseDouble(mem.trim())) * factor;
  }

  private class ProjectEventListener implements EventListener<ProjectEvent> {

    private ProjectEventListener() {
    }

    @Override
    public void onEvent(ProjectEvent event) {
      CacheSizeManagerImpl.this.distributeCacheMemory();
    }
  }

  /**
   * When nothing has run yet, _lastMemCalc is 0, so the elapsed time is huge and the first check
   * forces a run.
   */
  private class CheckTask implements Runnable {

    private CheckTask() {
    }

    @Override
    public void run() {
      long time = System.currentTimeMillis() - CacheSizeManagerImpl.this._lastMemCalc.get();
      if (time > CHECK_CYCLE) {
        CacheSizeManagerImpl.this._distributeCacheSize.doNow();
      }
    }
  }

  /**
   * Presents a group as one cache: its weight is the members' maximum and its preferred size their
   * sum. Each member receives the group's whole size, not a fraction of it. The concurrent queue
   * lets members be added or removed while the group is iterated.
   */
  private static class SharedCache implements Cache {

    private final String _key;
    private final ConcurrentLinkedQueue<Cache> _caches;

    SharedCache(String key) {
      this._key = key;
      this._caches = new ConcurrentLinkedQueue<Cache>();
    }

    @Override
    public String getName() {
      return "SharedCache-" + this._key;
    }

    @Override
    public String getSharedCacheKey() {
      return this._key;
    }

    void addCache(Cache cache) {
      this._caches.add(cache);
    }

    void removeCache(Cache cache) {
      this._caches.remove(cache);
    }

    @Override
    public void setSize(long size) {
      for (Cache cache : this._caches) {
        cache.setSize(size);
      }
    }

    public void clear() {
      this._caches.clear();
    }

    @Override
    public long getSize() {
      long size = 0;
      for (Cache cache : this._caches) {
        // An empty group reports size 0 and weight 0, so it gets only the floor, which then
        // reaches no member.
        if (cache.getSize() > size) {
          size = cache.getSize();
        }
      }
      return size;
    }

    @Override
    public double getWeight() {
      double weight = 0;
      for (Cache cache : this._caches) {
        if (cache.getWeight() > weight) {
          weight = cache.getWeight();
        }
      }
      return weight;
    }

    @Override
    public void setWeight(double weight) {
      for (Cache cache : this._caches) {
        cache.setWeight(weight);
      }
    }

    @Override
    public long getPreferredSize() {
      long size = 0L;
      for (Cache cache : this._caches) {
        long s = cache.getPreferredSize();
        // One member with an unknown preferred size makes the whole group uncapped.
        if (s == -1L) {
          return -1L;
        }
        size += s;
      }
      return size;
    }

    @Override
    public long getMissCount() {
      long count = 0L;
      for (Cache cache : this._caches) {
        count += cache.getMissCount();
      }
      return count;
    }
  }

  /**
   * A JMX view that forwards every attribute to the wrapped cache. A size set here can be
   * overwritten by the next distribution.
   */
  public static class CacheAdapter implements CacheAdapterMBean {

    private final Cache _cache;

    CacheAdapter(Cache cache) {
      this._cache = cache;
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdapterMBean#getSize()
     */
    @Override
    public long getSize() {
      return this._cache.getSize();
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdapterMBean#setSize(long)
     */
    @Override
    public void setSize(long size) {
      this._cache.setSize(size);
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdapterMBean#getWeight()
     */
    @Override
    public double getWeight() {
      return this._cache.getWeight();
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdapterMBean#setWeight(double)
     */
    @Override
    public void setWeight(double weight) {
      this._cache.setWeight(weight);
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdapterMBean#getPreferredSize()
     */
    @Override
    public long getPreferredSize() {
      return this._cache.getPreferredSize();
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdapterMBean#getMissCount()
     */
    @Override
    public long getMissCount() {
      return this._cache.getMissCount();
    }
  }

  public class Manager implements CacheSizeManagerImpl.ManagerMBean {

    @Override
    public long getCacheSize() {
      return CacheSizeManagerImpl.this._cacheSize;
    }

    /**
     * {@inheritDoc}
     *
     * @see ManagerMBean#getUsedCacheSize()
     */
    @Override
    public long getUsedCacheSize() {
      return usedCacheSize();
    }

    /**
     * {@inheritDoc}
     *
     * @see ManagerMBean#getUsedCachePercent()
     */
    @Override
    public long getUsedCachePercent() {
      // Integer percentage, truncated; 300 MiB used of a 1 GiB budget gives 29.
      return usedCacheSize() * 100L / CacheSizeManagerImpl.this._cacheSize;
    }

    @Override
    public int getCacheCount() {
      int size;
      synchronized (CacheSizeManagerImpl.this._caches) {
        size = CacheSizeManagerImpl.this._caches.size();
      }
      return size;
    }

    @Override
    public void setCacheSize(long size) {
      // Does not request a distribution; the new budget applies at the next run.
      CacheSizeManagerImpl.this._cacheSize = size;
    }

    @Override
    public String getLastCalculationDate() {
      // Before the first run this shows the epoch, since the timestamp is 0.
      return new Date(CacheSizeManagerImpl.this._lastMemCalc.get()).toString();
    }

    @Override
    public void distributeCacheMemory() {
      CacheSizeManagerImpl.this.distributeCacheMemory();
    }

    /**
     * Each SharedCache counts as its largest member, not as the sum of its members.
     */
    long usedCacheSize() {
      long sum = 0L;
      synchronized (CacheSizeManagerImpl.this._caches) {
        for (Cache cache : CacheSizeManagerImpl.this._caches) {
          sum += cache.getSize();
        }
      }
      return sum;
    }
  }

  /**
   * Attributes exposed for each cache through DocumentedMBean, which takes the attribute
   * descriptions from ApiDoc.
   */
  public interface CacheAdapterMBean {
    @ApiDoc(comment = "Size of the in-memory cache in bytes", since = "5.2")
    long getSize();

    @ApiDoc(comment = "Size of the in-memory cache in bytes", since = "5.2")
    void setSize(long size);

    @ApiDoc(comment = "Cache weight, determines the fraction of global cache memory - a value between 0 and 2 should be used (default is 1)", since = "4.0")
    double getWeight();

    @ApiDoc(comment = "Cache weight, determines the fraction of global cache memory - a value between 0 and 2 should be used (default is 1)", since = "4.0")
    void setWeight(double weight);

    @ApiDoc(comment = "Preferred cache size in bytes - \"-1\" means there is no preferred size or the size is unknown (yet)", since = "5.2")
    long getPreferredSize();

    @ApiDoc(comment = "Number of cache misses", since = "4.0")
    long getMissCount();
  }

  /**
   * Attributes and the one operation exposed for the manager itself under JMX_NAME.
   */
  public interface ManagerMBean {
    @ApiDoc(comment = "Size of the global in-memory cache in bytes", since = "5.2")
    long getCacheSize();

    @ApiDoc(comment = "Size of the global in-memory cache in bytes", since = "5.2")
    void setCacheSize(long size);

    @ApiDoc(comment = "Size of the used in-memory cache in bytes", since = "5.2")
    long getUsedCacheSize();

    @ApiDoc(comment = "Usage of the in-memory cache in percent", since = "5.2")
    long getUsedCachePercent();

    @ApiDoc(comment = "The number of local in-memory caches", since = "4.0")
    int getCacheCount();

    @ApiDoc(comment = "Date of the last distribution of global to local in-memory caches", since = "4.0")
    String getLastCalculationDate();

    @ApiDoc(comment = "Force re-distribution of global to local in-memory caches according to the preferred size of local caches", since = "4.0")
    void distributeCacheMemory();
  }
}
