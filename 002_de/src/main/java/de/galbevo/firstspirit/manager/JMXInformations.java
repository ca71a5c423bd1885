package de.galbevo.firstspirit.manager;

import java.io.Serializable;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Map;

/** Informations about this JVM. */
public class JMXInformations implements Serializable {
  /** Needed for serializable. */
  private static final long serialVersionUID = 0L;

  /**
   * Returns the serial version uid.
   * Needed for serializable.
   * @return the serial version uid.
   */
  public static long getSerialVersionUID() {
    // Always returns 0, the value of the constant above.
    return serialVersionUID;
  }

  /**
   * Holds whatever value the caller passed to create or setCpu; this class does not measure the
   * CPU itself.
   */
  private int _cpu;
  private long _memoryUsed;
  private long _memoryInit;
  private long _memoryCommitted;
  /**
   * Copied from MemoryUsage, where the maximum is -1 if it is undefined.
   */
  private long _memoryMax;
  private int _loaded;
  private long _totalLoaded;
  private long _unloaded;
  private String _vmName;
  private String _vmVendor;
  private String _vmVersion;
  private long _upTime;
  private long _startTime;
  private String _specName;
  private String _specVendor;
  private String _specVersion;
  /**
   * The map is kept as given, not copied, and must itself be serializable for the object to be
   * serialized.
   */
  private Map<String, String> _systemProperties;
  private int _threadCount;
  private int _peakThreadCount;
  private int _daemonThreadCount;
  /**
   * Copied from ThreadMXBean in nanoseconds; measured on the thread that called create, not summed
   * over all threads.
   */
  private long _currentThreadCpuTime;
  private long _currentThreadUserTime;
  private int _availableProcessors;
  private String _name;
  private String _arch;
  private String _version;

  /**
   * Returns an JMXInformations with the given cpu load
   * @param cpuLoad The cpu load in percent
   * @return A JMXInformations
   */
  public static JMXInformations create(int cpuLoad) {
    // The constructor stamps the time of capture before any value is read.
    final JMXInformations jmx = new JMXInformations();

    jmx.setCpu(cpuLoad);

    // Only the heap is recorded; non-heap memory is not part of this snapshot.
    final MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    jmx.setMemoryUsed(memoryUsage.getUsed());
    jmx.setMemoryMax(memoryUsage.getMax());
    jmx.setMemoryInit(memoryUsage.getInit());
    jmx.setMemoryCommitted(memoryUsage.getCommitted());

    final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
    jmx.setClassLoadingLoaded(classLoadingMXBean.getLoadedClassCount());
    jmx.setClassLoadingTotalLoaded(classLoadingMXBean.getTotalLoadedClassCount());
    jmx.setClassLoadingUnloaded(classLoadingMXBean.getUnloadedClassCount());

    final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    jmx.setVmName(runtimeMXBean.getVmName());
    jmx.setVmVendor(runtimeMXBean.getVmVendor());
    jmx.setVmVersion(runtimeMXBean.getVmVersion());
    // Uptime and start time are both in milliseconds, and start time is milliseconds since the
    // epoch.
    jmx.setUpTime(runtimeMXBean.getUptime());
    jmx.setStartTime(runtimeMXBean.getStartTime());
    jmx.setSpecName(runtimeMXBean.getSpecName());
    jmx.setSpecVendor(runtimeMXBean.getSpecVendor());
    jmx.setSpecVersion(runtimeMXBean.getSpecVersion());
    // The properties are copied from the runtime bean, so the whole map travels with the object
    // when it is serialized.
    jmx.setSystemProperties(runtimeMXBean.getSystemProperties());

    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    jmx.setThreadCount(threadMXBean.getThreadCount());
    jmx.setPeakThreadCount(threadMXBean.getPeakThreadCount());
    jmx.setDaemonThreadCount(threadMXBean.getDaemonThreadCount());
    // ThreadMXBean gives -1 here when thread CPU time measurement is not supported or is disabled.
    jmx.setCurrentThreadCpuTime(threadMXBean.getCurrentThreadCpuTime());
    jmx.setCurrentThreadUserTime(threadMXBean.getCurrentThreadUserTime());

    final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    jmx.setAvailableProcessors(operatingSystemMXBean.getAvailableProcessors());
    jmx.setOperatingSystemName(operatingSystemMXBean.getName());
    jmx.setOperatingSystemArch(operatingSystemMXBean.getArch());
    jmx.setOperatingSystemVersion(operatingSystemMXBean.getVersion());

    return jmx;
  }

  /**
   * Declared after create but still set by every construction, including that in create.
   */
  private long _time;

  public JMXInformations() {
    // The getters return a single snapshot; nothing is refreshed after creation unless a setter is
    // called.
    _time = System.currentTimeMillis();
  }

  /**
   * Returns the cpu load in percent.
   * @return the cpu load in percent.
   */
  public int getCpu() {
    return _cpu;
  }

  /**
   * Sets the cpu load in percent.
   * @param cpu the cpu load in percent.
   */
  public void setCpu(final int cpu) {
    _cpu = cpu;
  }

  /**
   * Returns the amount of used memory in the Java virtual machine, measured in bytes. The amount of used memory in the returned
   * memory usage is the amount of memory occupied by both live objects and garbage objects that have not been collected, if any.
   * @return the memory used.
   */
  public long getMemoryUsed() {
    return _memoryUsed;
  }

  /**
   * Sets the the amount of used memory.
   * @param memoryUsed the memory used.
   */
  public void setMemoryUsed(final long memoryUsed) {
    _memoryUsed = memoryUsed;
  }

  /**
   * Returns the amount of memory in bytes that the Java virtual machine initially requests from the operating system for memory
   * management. The java virtual machine may request additional memory from the operating system and may also release memory to
   * the system over time. The value of init may be undefined.
   * @return the init memory size.
   */
  public long getMemoryInit() {
    return _memoryInit;
  }

  /**
   * Sets the init memory size.
   * @param memoryInit the memory size.
   */
  public void setMemoryInit(final long memoryInit) {
    _memoryInit = memoryInit;
  }

  /**
   * Returns the amount of memory in bytes that is committed for the Java virtual machine to use. This amount of memory is guaranteed
   * for the Java virtual machine to use.
   * @return the memory committed in bytes.
   */
  public long getMemoryCommitted() {
    return _memoryCommitted;
  }

  /**
   * Sets the memory committed in bytes.
   * @param memoryCommitted the memory committed in bytes.
   */
  public void setMemoryCommitted(final long memoryCommitted) {
    _memoryCommitted = memoryCommitted;
  }

  /**
   * Returns the max amount of memory in bytes that can be used for allocation memory.
   * @return the max amount of memory in bytes.
   */
  public long getMemoryMax() {
    return _memoryMax;
  }

  /**
   * Sets the max amount of memory in bytes.
   * @param memoryMax the max amount of memory in bytes.
   */
  public void setMemoryMax(final long memoryMax) {
    _memoryMax = memoryMax;
  }

  /**
   * Returns the number of classes that are currently loaded in the Java virtual machine.
   * @return the number of classes loaded.
   */
  public int getClassLoadingLoaded() {
    return _loaded;
  }

  /**
   * Sets the number of classes loaded.
   * @param loaded the number of classes loaded.
   */
  public void setClassLoadingLoaded(final int loaded) {
    _loaded = loaded;
  }

  /**
   * Returns the total number of classes that have been loaded since the Java virtual machine has started execution.
   * @return the number of classes loaded since. Beginning at the start of VM execution.
   */
  public long getClassLoadingTotalLoaded() {
    return _totalLoaded;
  }

  /**
   * Sets the the number of classes loaded since the VM start.
   * @param totalLoaded the number of classes loaded since VM start.
   */
  public void setClassLoadingTotalLoaded(final long totalLoaded) {
    _totalLoaded = totalLoaded;
  }

  /**
   * Returns the total number of classes unloaded since the Java virtual machine has started execution.
   * @return the number of unloaded classes.
   */
  public long getClassLoadingUnloaded() {
    return _unloaded;
  }

  /**
   * Sets the number of unloaded classes.
   * @param unloaded the number of unloaded classes.
   */
  public void setClassLoadingUnloaded(final long unloaded) {
    _unloaded = unloaded;
  }

  /**
   * Returns the VM name.
   * @return the VM name.
   */
  public String getVmName() {
    return _vmName;
  }

  /**
   * Sets the VM name.
   * @param vmName the VM name.
   */
  public void setVmName(final String vmName) {
    _vmName = vmName;
  }

  /**
   * Returns the VM Vendor.
   * @return the VM vendor.
   */
  public String getVmVendor() {
    return _vmVendor;
  }

  /**
   * Sets the VM vendor.
   * @param vmVendor the VM vendor.
   */
  public void setVmVendor(final String vmVendor) {
    _vmVendor = vmVendor;
  }

  /**
   * Returns the VM version.
   * @return the VM version.
   */
  public String getVmVersion() {
    return _vmVersion;
  }

  /**
   * Sets the VM version.
   * @param vmVersion the VM version.
   */
  public void setVmVersion(final String vmVersion) {
    _vmVersion = vmVersion;
  }

  /**
   * Returns the java virtual machine uptime in milli seconds.
   * @return the java virtual machine uptime
   */
  public long getUpTime() {
    return _upTime;
  }

  /**
   * Sets the uptime of this java virtual machine.
   * @param upTime uptime of this java virtual machine.
   */
  public void setUpTime(final long upTime) {
    _upTime = upTime;
  }

  /**
   * Returns the vm start time in milli seconds.
   * @return the vm start time.
   */
  public long getStartTime() {
    return _startTime;
  }

  /**
   * Sets vm start time.
   * @param startTime vm start time.
   */
  public void setStartTime(final long startTime) {
    _startTime = startTime;
  }

  /**
   * Returns the specification name.
   * @return the specification name.
   */
  public String getSpecName() {
    return _specName;
  }

  /**
   * Sets the specification name.
   * @param specName the specification name.
   */
  public void setSpecName(final String specName) {
    _specName = specName;
  }

  /**
   * Returns the spec Vendor.
   * @return the spec Vendor.
   */
  public String getSpecVendor() {
    return _specVendor;
  }

  /**
   * Sets the spec vendor.
   * @param specVendor the spec vendor.
   */
  public void setSpecVendor(final String specVendor) {
    _specVendor = specVendor;
  }

  /**
   * Returns the spec version.
   * @return the spec version.
   */
  public String getSpecVersion() {
    return _specVersion;
  }

  /**
   * Sets the spec version.
   * @param specVersion the spec version.
   */
  public void setSpecVersion(final String specVersion) {
    _specVersion = specVersion;
  }

  /**
   * Returns the java system properties.
   * @return the java system properties.
   */
  public Map<String, String> getSystemProperties() {
    return _systemProperties;
  }

  /**
   * Sets  the java system properties.
   * @param systemProperties  the java system properties.
   */
  public void setSystemProperties(final Map<String, String> systemProperties) {
    _systemProperties = systemProperties;
  }

  /**
   * Returns the current number of live threads including both daemon and non-daemon threads.
   * @return the current number of lives threads.
   */
  public int getThreadCount() {
    return _threadCount;
  }

  /**
   * Sets current number of live threads.
   * @param threadCount current number of live threads.
   */
  public void setThreadCount(final int threadCount) {
    _threadCount = threadCount;
  }

  /**
   * Returns the peak live thread count.
   * @return the peak live thread count.
   */
  public int getPeakThreadCount() {
    return _peakThreadCount;
  }

  /**
   * Sets the peak live treads count.
   * @param peakThreadCount the peak live thread count.
   */
  public void setPeakThreadCount(final int peakThreadCount) {
    _peakThreadCount = peakThreadCount;
  }

  /**
   * Returns the current number of live daemon threads.
   * @return the current number of live daemon threads.
   */
  public int getDaemonThreadCount() {
    return _daemonThreadCount;
  }

  /**
   * Sets the current number of live daemon threads.
   * @param daemonThreadCount  the current number of live daemon threads.
   */
  public void setDaemonThreadCount(final int daemonThreadCount) {
    _daemonThreadCount = daemonThreadCount;
  }

  /**
   * Returns the cpu time for current thread.
   * @return the cpu time for current thread.
   */
  public long getCurrentThreadCpuTime() {
    return _currentThreadCpuTime;
  }

  /**
   * Sets the cpu time for current thread.
   * @param currentThreadCpuTime cpu time for current thread.
   */
  public void setCurrentThreadCpuTime(final long currentThreadCpuTime) {
    _currentThreadCpuTime = currentThreadCpuTime;
  }

  /**
   * Returns the user time for the current thread.
   * @return the user time for the current thread.
   */
  public long getCurrentThreadUserTime() {
    return _currentThreadUserTime;
  }

  /**
   * Sets the user time for the current thread.
   * @param currentThreadUserTime the user time for the current thread.
   */
  public void setCurrentThreadUserTime(final long currentThreadUserTime) {
    _currentThreadUserTime = currentThreadUserTime;
  }

  /**
   * Returns the number of processors available to the Java virtual machine.
   * @return the number of processors available to the Java virtual machine.
   */
  public int getAvailableProcessors() {
    return _availableProcessors;
  }

  /**
   * Sets number of processors availible to the vm.
   * @param availableProcessors number of processors availble to the vm.
   */
  public void setAvailableProcessors(final int availableProcessors) {
    _availableProcessors = availableProcessors;
  }

  /**
   * Returns the operating system name.
   * @return the operating system name.
   */
  public String getOperatingSystemName() {
    return _name;
  }

  /**
   * Sets the operating system name.
   * @param name the operating system name.
   */
  public void setOperatingSystemName(final String name) {
    _name = name;
  }

  /**
   * Returns the operating system architecture.
   * @return the operating system architecture.
   */
  public String getOperatingSystemArch() {
    return _arch;
  }

  /**
   * Sets the operating system architecture.
   * @param arch the operating system architecture.
   */
  public void setOperatingSystemArch(final String arch) {
    _arch = arch;
  }

  /**
   * Returns the operating system version.
   * @return the operating system version.
   */
  public String getOperatingSystemVersion() {
    return _version;
  }

  /**
   * Sets the operating system version.
   * @param version the operating system version.
   */
  public void setOperatingSystemVersion(final String version) {
    _version = version;
  }

  /**
   * Returns timestamp of the information retrieval.
   * @return timestamp of the information retrieval.
   */
  public long getTime() {
    return _time;
  }

  /**
   * Sets the timestamp
   * @param time timestamp
   */
  public void setTime(final long time) {
    _time = time;
  }
}
