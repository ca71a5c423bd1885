package de.galbevo.firstspirit.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.firstspirit.common.xml.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CompactionStorage - Stores the crc (Cyclic Redundancy Check) for report data and not submitted report names.
 *
 * @see CompactionInformation
 */
public class CompactionStorage
{
  private static final Class<?> LOGGER = CompactionStorage.class;

  private String _storageDir;
  private String _storageInfoFile;
  private final Object _lock = new Object();

  private transient CrcStorage _crcStorage;
  private final CompactionInformation _compactionInformation;

  private CompactionStorage()
  {
    _compactionInformation = new CompactionInformation();
  }

  private CompactionStorage(final String storageDir, final String storageInfoFile)
  {
    super();
    _compactionInformation = new CompactionInformation();
    _storageDir = storageDir;
    _storageInfoFile = storageInfoFile;
    initCrcStorage();
  }

  private void initCrcStorage()
  {
    if (_storageDir == null)
    {
      throw new IllegalStateException("_storageDir not set.");
    }
    _crcStorage = new CrcStorage(_storageDir);
  }

  /**
   * Returns all entries from storage.
   *
   * @return all entries from storage
   */
  public Map<Long, StorageEntry> getEntries()
  {
    return _crcStorage.get();
  }

  /**
   * Gets a single entry from storage.
   *
   * @param crc the key.
   *
   * @return a certain entry from storage
   */
  public StorageEntry get(long crc)
  {
    return _crcStorage.getEntry(crc);
  }

  /**
   * Puts a entry to storage.
   *
   * @param entry the entry.
   *
   * @return old storage entry
   */
  public StorageEntry put(final StorageEntry entry)
  {
    StorageEntry previousEntry = _crcStorage.putEntry(entry.getCrc(), entry);
    _compactionInformation.incrementTotalErrors();
    _compactionInformation.setLastErrorTimeStamp(entry.getLastOccurrence());
    // The compacted count is the number of distinct checksums in the map, while the total error
    // count grows on every put, including replacements.
    _compactionInformation.setTotalCompactedErrorCount(_crcStorage.size());
    return previousEntry;
  }

  public void updateReportReferences(StorageEntry existingStorageEntry, final Long timeStamp, final String fileReference)
  {
    // Counts as one more error and one more duplicate; the entry itself is changed in place, so
    // the map keeps the same object.
    _crcStorage.updateFileReferences(existingStorageEntry, timeStamp, fileReference);
    _compactionInformation.incrementTotalErrors();
    _compactionInformation.incrementTotalDuplicates();
  }

  /**
   * Initialize instance to holds all storage information.
   *
   * @param storageDir the directory for the storage files
   *
   * @return a CompactionStorage instance
   */
  public static CompactionStorage init(final String storageDir)
  {
    // The summary file sits next to the crc map file in the same directory, both derived from
    // storageDir.
    final String storageInfoFile = storageDir + File.separatorChar + "compaction_information.xml";
    if (new File(storageInfoFile).exists())
    {
      // A deserialized instance carries no paths and no crc storage (the crc storage field is
      // transient), so both paths are set again and the crc storage rebuilt before use.
      final CompactionStorage storage = (CompactionStorage) XmlSerializer.load(storageInfoFile, false);
      storage.setStorageInfoFile(storageInfoFile);
      storage.setStorageDir(storageDir);
      storage.initCrcStorage();
      return storage;
    }
    return new CompactionStorage(storageDir, storageInfoFile);
  }

  private void setStorageDir(final String storageDir)
  {
    _storageDir = storageDir;
  }

  private void setStorageInfoFile(final String storageInfoFile)
  {
    _storageInfoFile = storageInfoFile;
  }

  /**
   * Returns the location of storage file.
   *
   * @return the location of storage file
   */
  public String getPath()
  {
    return _crcStorage.getPath();
  }

  public String getInfoPath()
  {
    return _storageInfoFile;
  }

  /**
   * Adds a report bundle reference for a pending report bundle.
   *
   * @param reportBundleFileName the report bundle file name
   */
  public void addReportBundleReference(final String reportBundleFileName)
  {
    _compactionInformation.addReportBundleReference(reportBundleFileName);
    save();
  }

  /**
   * Removes a report bundle reference.
   *
   * @param reportBundleFileName the report bundle file name
   */
  public void removeReportBundleReference(final String reportBundleFileName)
  {
    _compactionInformation.removeReportBundleReference(reportBundleFileName);
    save();
  }

  /**
   * Saves the storage information and the crc map, then schedules unloading of the in-memory crc map.
   */
  public void save()
  {
    synchronized (_lock)
    {
      try
      {
        // The summary is written before the crc map; a failure in the first write skips the second
        // and the unload timer.
        XmlSerializer.save(this, _storageInfoFile, false);
        _crcStorage.save();
        Logging.logDebug("Saved " + _storageInfoFile, LOGGER);
        // Each save starts its own timer thread that drops the in-memory crc map after TIMEOUT,
        // unless it holds unsaved changes by then; a later access reloads it from the file.
        new StorageCleaner(_crcStorage);
      }
      catch (IOException e)
      {
        Logging.logWarning("Compaction storage serialize failed.", e, LOGGER);
      }
    }
  }

  public CompactionInformation getCompactionInformation()
  {
    return _compactionInformation;
  }

  public void setLastProcessReport(final ReportFile reportFile)
  {
    _compactionInformation.setLastProcessReport(reportFile);
  }

  public void setLastCompactedUntil(final long compactedUntilTime)
  {
    _compactionInformation.setLastCompactedUntil(compactedUntilTime);
  }

  public void addToOverallProcessedReports(final int delta)
  {
    _compactionInformation.addToOverallProcessedReports(delta);
  }

  /**
   * Indicates whether the crc storage is already loaded.
   *
   * @return indicates whether the crc storage is already loaded
   */
  public boolean isCrcStorageLoaded()
  {
    return _crcStorage.isDelegateLoaded();
  }

  /**
   * Removes a entry from storage.
   *
   * @param crc the key (Cyclic Redundancy Check).
   *
   * @return the removed entry
   */
  public StorageEntry remove(Long crc)
  {
    return _crcStorage.remove(crc);
  }

  /**
   * A storage for crc and report names.
   */
  private static class CrcStorage
  {
    private final String _crcStorageFile;
    // The key is the crc
    private ConcurrentHashMap<Long, StorageEntry> _delegate;
    private boolean _delegateLoaded;
    // Set by every change and reset only by a successful save.
    private boolean _dirty;

    private CrcStorage(final String storageDir)
    {
      _crcStorageFile = storageDir + File.separatorChar + "compaction_storage.xml";
      _delegate = new ConcurrentHashMap<Long, StorageEntry>();
    }

    /**
     * Adds a entry to storage.
     *
     * @param key the key (crc)
     * @param value the storage entry
     *
     * @return the previous entry for the key
     */
    private synchronized StorageEntry putEntry(Long key, StorageEntry value)
    {
      // Lazy load: the map is read from disk only on first access after construction or after the
      // cleaner cleared it.
      if (!isDelegateLoaded())
      {
        load();
      }
      _dirty = true;
      return _delegate.put(key, value);
    }

    /**
     * Returns a entry to a given crc.
     *
     * @param key the crc (Cyclic Redundancy Check).
     *
     * @return a entry
     */
    private StorageEntry getEntry(Long key)
    {
      if (!isDelegateLoaded())
      {
        load();
      }
      return _delegate.get(key);
    }

    /**
     * Indicates the amount of entries in storage.
     *
     * @return the amount of entries in storage
     */
    private int size()
    {
      // Does not trigger a load, so after unloading this reports 0 until the next access.
      return _delegate.size();
    }

    /**
     * Returns the crc storage. If the storage was not loaded yet it will load it.
     * Important note: If the underlying crc storage needs to be modified you must use the {@link #updateFileReferences(CompactionStorage.StorageEntry, Long, String)}
     * API to do so!
     *
     * @return the complete crc storage
     */
    private Map<Long, StorageEntry> get()
    {
      if (!isDelegateLoaded())
      {
        load();
      }
      return Collections.unmodifiableMap(_delegate);
    }

    /**
     * Adds a file reference to an existing storage entry.
     *
     * @param existingStorageEntry the entry to update
     * @param timeStamp the timestamp this occurred
     * @param fileReference a certain reference for a crc value
     */
    private synchronized void updateFileReferences(StorageEntry existingStorageEntry, final Long timeStamp, final String fileReference)
    {
      if (!isDelegateLoaded())
      {
        load();
      }
      _dirty = true;
      existingStorageEntry.addReportReference(timeStamp, fileReference);
    }

    private synchronized void load()
    {
      final File crcStorage = new File(_crcStorageFile);
      // With no file on disk the current map is kept and marked loaded, so a fresh storage starts
      // empty.
      if (crcStorage.exists())
      {
        Logging.logInfo("Loading " + _crcStorageFile, LOGGER);
        _delegate = (ConcurrentHashMap<Long, StorageEntry>) XmlSerializer.load(_crcStorageFile, false);
        Logging.logInfo("Loaded " + _crcStorageFile, LOGGER);
      }
      _delegateLoaded = true;
    }

    private synchronized void save()
    {
      try
      {
        Logging.logDebug("Saving " + _crcStorageFile, LOGGER);
        XmlSerializer.save(_delegate, _crcStorageFile, false);
        _dirty = false;

        Logging.logDebug("Saved " + _crcStorageFile, LOGGER);
      }
      catch (IOException e)
      {
        Logging.logWarning("Compaction crc storage serialize failed.", e, LOGGER);
      }
    }

    private synchronized void clear()
    {
      // The map is kept while it holds changes not yet saved, because the next access reloads
      // from the file.
      if (_dirty)
      {
        return;
      }
      _delegate.clear();
      // next load would deserialize.
      _delegateLoaded = false;
    }

    public synchronized boolean isDelegateLoaded()
    {
      return _delegateLoaded;
    }

    public String getPath()
    {
      return _crcStorageFile;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("CrcStorage=").append(_crcStorageFile);
      sb.append("{delegateDeserialized=").append(_delegateLoaded);
      sb.append('}');
      sb.append("{size=").append(_delegate.size());
      sb.append('}');
      return sb.toString();
    }

    synchronized StorageEntry remove(Long crc)
    {
      // Loads the map first if the cleaner unloaded it.
      if (!isDelegateLoaded())
      {
        load();
      }
      _dirty = true;
      return _delegate.remove(crc);
    }
  }

  /**
   * Stores all values for a crc.
   */
  public static final class StorageEntry
  {
    private AtomicLong _lastOccurrence;
    private AtomicInteger _duplicateCount;
    private AtomicLong _crc;
    private final List<String> _reportFileReferences;

    public StorageEntry()
    {
      _reportFileReferences = new ArrayList<String>();
      _lastOccurrence = new AtomicLong();
      // Starts at -1 so that the first reference brings it to 0; e.g. three references give a
      // duplicate count of 2.
      _duplicateCount = new AtomicInteger(-1);
      _crc = new AtomicLong();
    }

    public StorageEntry(long crc, long timeStamp, String reportFileReference)
    {
      this();
      setCrc(crc);
      _lastOccurrence.set(timeStamp);
      addReportReference(timeStamp, reportFileReference);
    }

    public long getLastOccurrence()
    {
      return _lastOccurrence.get();
    }

    /**
     * Duplicate count for a certain crc. The initial value is -1, so the first added report reference counts as 0.
     *
     * @return the duplicate count for a certain crc
     */
    public int getDuplicateCount()
    {
      return _duplicateCount.get();
    }

    void setDuplicateCount(int duplicateCount)
    {
      _duplicateCount.set(duplicateCount);
    }

    public long getCrc()
    {
      return _crc.get();
    }

    void setCrc(long crc)
    {
      _crc.set(crc);
    }

    public synchronized List<String> getReportFileReferences()
    {
      // Returns a copy taken under the lock, so callers can iterate while references are being
      // added.
      return Collections.unmodifiableList(new ArrayList<String>(_reportFileReferences));
    }

    public synchronized void removeReportReference(String reportFileReference)
    {
      _reportFileReferences.remove(reportFileReference);
    }

    private synchronized void addReportReference(long timeStamp, String reportFilename)
    {
      _reportFileReferences.add(reportFilename);
      _duplicateCount.incrementAndGet();
      _lastOccurrence.set(timeStamp);
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (!(o instanceof StorageEntry)) return false;
      final StorageEntry that = (StorageEntry) o;
      if (_crc.get() != that._crc.get()) return false;
      return true;
    }

    @Override
    public int hashCode()
    {
      // Same folding as Long.hashCode, consistent with equals which compares only the checksum.
      final long l = _crc.get();
      return (int) (_crc.get() ^ (l >>> 32));
    }

    @Override
    public String toString()
    {
      return "StorageEntry{" +
              "_lastOccurrence=" + _lastOccurrence +
              ", _duplicateCount=" + _duplicateCount +
              ", _crc=" + _crc +
              ", _reportFileReferences=" + Arrays.toString(_reportFileReferences.toArray()) +
              '}';
    }
  }

  /**
   * Holds information for this crc epoch.
   */
  @findbugs.SuppressWarnings("SE_BAD_FIELD")
  public static class CompactionInformation implements Serializable
  {
    private static final long serialVersionUID = -1L;
    private AtomicInteger _totalErrorCount;
    private AtomicInteger _totalDuplicateCount;
    private AtomicLong _lastErrorTimeStamp;
    private AtomicLong _lastCompactionTimeStamp;
    private AtomicLong _lastSubmit;
    private AtomicLong _totalCompactionTime;
    private AtomicLong _averageCompactionTime;
    private AtomicReference<String> _lastProcessedReportName;
    private AtomicLong _lastCompactedUntil;
    private AtomicInteger _totalCompactedErrorCount;
    private ConcurrentLinkedList<String> _notSubmittedReportBundles;
    private AtomicInteger _overallProcessedReports;

    public CompactionInformation()
    {
      reset();
    }

    final void reset()
    {
      _totalErrorCount = new AtomicInteger(0);
      _totalDuplicateCount = new AtomicInteger(0);
      _totalCompactedErrorCount = new AtomicInteger(0);
      _lastErrorTimeStamp = new AtomicLong(0);
      _lastCompactionTimeStamp = new AtomicLong(0);
      _lastSubmit = new AtomicLong(0);
      _totalCompactionTime = new AtomicLong(0);
      _averageCompactionTime = new AtomicLong(0);
      _lastProcessedReportName = new AtomicReference<String>("");
      _lastCompactedUntil = new AtomicLong(0);
      _notSubmittedReportBundles = new ConcurrentLinkedList<String>();
      _overallProcessedReports = new AtomicInteger(0);
    }

    private void incrementTotalDuplicates()
    {
      _totalDuplicateCount.incrementAndGet();
    }

    /**
     * Increments the total error count.
     */
    private void incrementTotalErrors()
    {
      _totalErrorCount.incrementAndGet();
    }

    /**
     * Returns the total error count.
     *
     * @return the total error count
     */
    public int getTotalErrorCount()
    {
      return _totalErrorCount.get();
    }

    /**
     * All duplicates for all error occurrences.
     *
     * @return the total duplicate count
     */
    public int getTotalDuplicateCount()
    {
      return _totalDuplicateCount.get();
    }

    void setTotalDuplicateCount(int totalDuplicateCount)
    {
      _totalDuplicateCount.set(totalDuplicateCount);
    }

    /**
     * Sets the number of distinct entries in the crc storage.
     *
     * @param count the number of distinct entries
     */
    public void setTotalCompactedErrorCount(final int count)
    {
      _totalCompactedErrorCount.set(count);
    }

    public int getTotalCompactedErrorCount()
    {
      return _totalCompactedErrorCount.get();
    }

    public long getLastErrorTimeStamp()
    {
      return _lastErrorTimeStamp.get();
    }

    void setLastErrorTimeStamp(long lastErrorTimeStamp)
    {
      _lastErrorTimeStamp.set(lastErrorTimeStamp);
    }

    public long getLastCompactionTimeStamp()
    {
      return _lastCompactionTimeStamp.get();
    }

    public void setLastCompactionTimeStamp(long lastCompactionTimeStamp)
    {
      _lastCompactionTimeStamp.set(lastCompactionTimeStamp);
    }

    public long getLastSubmit()
    {
      return _lastSubmit.get();
    }

    public void setLastSubmit(long lastSubmit)
    {
      _lastSubmit.set(lastSubmit);
    }

    public long getTotalCompactionTime()
    {
      return _totalCompactionTime.get();
    }

    public void setTotalCompactionTime(final long timestamp)
    {
      _totalCompactionTime.set(timestamp);
    }

    public long getAverageCompactionTime()
    {
      // The average is derived on request from the total time and processed report count; the
      // stored average field is never updated. Example: total 9000 over 3 reports gives 3000, and
      // 0 reports give 0.
      final int processedReports = getOverallProcessedReports();
      if (processedReports == 0)
      {
        return 0;
      }
      return getTotalCompactionTime() / processedReports;
    }

    public int getOverallProcessedReports()
    {
      return _overallProcessedReports.get();
    }

    public void addToOverallProcessedReports(int delta)
    {
      _overallProcessedReports.addAndGet(delta);
    }

    public void setLastProcessReport(final ReportFile reportFile)
    {
      _lastProcessedReportName.set(reportFile.getSimpleName());
    }

    public void setLastCompactedUntil(final long compactedUntilTime)
    {
      _lastCompactedUntil.set(compactedUntilTime);
    }

    public String getLastProcessedReportName()
    {
      return _lastProcessedReportName.get();
    }

    public long getLastCompactedUntil()
    {
      return _lastCompactedUntil.get();
    }

    /**
     * Adds a new report bundle reference that can be cleaned up if the upload was successful.
     *
     * @param reportBundleFileName the report bundles file name in the storage dir
     */
    private void addReportBundleReference(final String reportBundleFileName)
    {
      _notSubmittedReportBundles.add(reportBundleFileName);
    }

    /**
     * Removes a report bundle reference after the upload was successful.
     *
     * @param reportBundleFileName the report bundles file name in the storage dir
     */
    private void removeReportBundleReference(String reportBundleFileName)
    {
      _notSubmittedReportBundles.remove(reportBundleFileName);
    }

    /**
     * Returns not submitted pending report bundles from last processing.
     *
     * @return not submitted pending report bundles from last processing
     */
    public Collection<String> getPendingReportBundles()
    {
      return Collections.unmodifiableCollection(_notSubmittedReportBundles);
    }

    /**
     * Updates the collection of pending report bundles by deleting all report bundles that could have been uploaded.
     *
     * @param uploadedFiles the successfully uploaded report bundles
     */
    public void updatePendingReportBundles(final Collection<File> uploadedFiles)
    {
      Iterator<String> iterator = _notSubmittedReportBundles.iterator();
      while (iterator.hasNext())
      {
        File file = new File(iterator.next());
        // Matches by File equality, so the stored names must be spelled as the uploaded files'
        // paths for removal to work.
        if (uploadedFiles.contains(file))
        {
          iterator.remove();
        }
      }
      for (File file : uploadedFiles)
      {
        // Files that cannot be deleted now are retried when the JVM exits.
        if (file.exists() && !file.delete())
        {
          file.deleteOnExit();
          Logging.logDebug("Could not delete report bundle=" + file.getName(), LOGGER);
        }
      }
    }

    public String print()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("------------------------------------------------------\n");
      sb.append("totalErrorCount=").append(_totalErrorCount).append('\n');
      sb.append("totalDuplicateCount=").append(_totalDuplicateCount).append('\n');
      sb.append("lastErrorTimeStamp=").append(_lastErrorTimeStamp).append('\n');
      sb.append("lastCompactionTimeStamp=").append(_lastCompactionTimeStamp).append('\n');
      sb.append("lastSubmit=").append(_lastSubmit).append('\n');
      sb.append("totalCompactionTime=").append(_totalCompactionTime).append('\n');

      sb.append("averageCompactionTime=").append(_averageCompactionTime).append('\n');

      sb.append("lastProcessedReportName=").append(_lastProcessedReportName).append('\n');
      sb.append("lastCompactedUntil=").append(_lastCompactedUntil).append('\n');

      sb.append("totalCompactedErrorCount=").append(_totalCompactedErrorCount).append('\n');
      sb.append("notSubmittedReportBundles=").append(_notSubmittedReportBundles.size()).append('\n');

      sb.append("overallProcessedReports=").append(_overallProcessedReports).append('\n');

      sb.append("------------------------------------------------------\n");
      return sb.toString();
    }

    @Override
    public String toString()
    {
      return "CompactionInformation{" +
              "_totalErrorCount=" + _totalErrorCount +
              ", _totalDuplicateCount=" + _totalDuplicateCount +
              ", _lastErrorTimeStamp=" + _lastErrorTimeStamp +
              ", _lastCompactionTimeStamp=" + _lastCompactionTimeStamp +
              ", _lastSubmit=" + _lastSubmit +
              ", _totalCompactionTime=" + _totalCompactionTime +
              ", _averageCompactionTime=" + _averageCompactionTime +
              ", _lastProcessedReportName=" + _lastProcessedReportName +
              ", _lastCompactedUntil=" + _lastCompactedUntil +
              ", _totalCompactedErrorCount=" + _totalCompactedErrorCount +
              ", _notSubmittedReportBundles=" + _notSubmittedReportBundles +
              ", _overallProcessedReports=" + _overallProcessedReports +
              '}';
    }
  }

  @Override
  public String toString()
  {
    return "CompactionStorage{" +
            "_storageDir='" + _storageDir + '\'' +
            ", _storageInfoFile='" + _storageInfoFile + '\'' +
            ", _crcStorage=" + _crcStorage +
            ", _compactionInformation=" + _compactionInformation +
            '}';
  }

  /**
   * Unloads the in-memory crc storage after a timeout.
   */
  private static class StorageCleaner extends TimerTask
  {

    /**
     * Unload delay in milliseconds: 180000 ms is three minutes.
     */
    public static final int TIMEOUT = 180000;
    private final CrcStorage _crcStorage;
    private final Timer _timer;

    private StorageCleaner(CrcStorage crcStorage)
    {
      _crcStorage = crcStorage;
      // A daemon timer, so it does not keep the JVM alive; it cancels itself after its single run.
      _timer = new Timer("CompactionStorage.Cleaner", true);
      _timer.schedule(this, TIMEOUT);
    }

    @Override
    public void run()
    {
      _crcStorage.clear();
      _timer.cancel();
      Logging.logDebug("Unload in memory crc storage. timeout=" + TIMEOUT + " ms compaction_storage.xml", LOGGER);
    }

    @Override
    public String toString()
    {
      final StringBuilder template = new StringBuilder();
      template.append("CleanUpTask{");
      template.append("_crcStorage=").append(_crcStorage);
      template.append('}');
      return template.toString();
    }
  }
}
