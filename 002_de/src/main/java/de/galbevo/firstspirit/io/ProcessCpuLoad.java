package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.manager.ServerManager;

import java.lang.management.ManagementFactory;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Utility class for calculating the CPU load of java server processes.
 * {@link ProcessCpuLoad} reduces the API calls to determine the process cpu load.
 * Due to performance reason, the cpu time difference is calculated every {@value ProcessCpuLoad#CPULOAD_CALCULATION_INTERVAL_MS} ms max.
 * If {@link ProcessCpuLoad#getCPULoad()} is called in a shorter interval, the last calculated value will be returned.
 *
 */
public final class ProcessCpuLoad<T> {
	private static final int CPULOAD_CALCULATION_INTERVAL_MS = 500;
	private byte _lastProcessCpuLoad;
	private long _lastProcessCpuTime;
	private long _lastProcessCpuTimestamp;
	private final MBeanValueReader<T> _mbeanValueReader;
	private final T _mbeanValueProvider;
	private int _availableProcessors;
	private static final String OPERATING_SYSTEM            = "java.lang:type=OperatingSystem";
	private static final String NEEDED_CLASS_INSTANCE       = "com.sun.management.OperatingSystemMXBean";
	private static final String PROCESS_CPU_TIME            = "ProcessCpuTime";
	private static final String AVAILABLE_CPUS              = "AvailableProcessors";

	/**
	 * creates an instance of {@link ProcessCpuLoad} using {@link AdminService#getServerInfo}
	 * @param adminService the {@link AdminService}
	 * @return instance of {@link ProcessCpuLoad} or <code>null</code>
	 */
	public static ProcessCpuLoad createInstance(final AdminService adminService){
		if(!adminService.isMBeanInstanceOf(OPERATING_SYSTEM, NEEDED_CLASS_INSTANCE))
				return null;
		return createInstance(AdminServiceMBeanValueReader.INSTANCE, adminService);
	}

	/**
	 * creates an instance of {@link ProcessCpuLoad} using {@link ServerManager#getServerInfo}
	 * @param serverManager the {@link ServerManager}
	 * @return instance of {@link ProcessCpuLoad} or <code>null</code>
	 */
	public static ProcessCpuLoad createInstance(final ServerManager serverManager){
		if(!serverManager.isMBeanInstanceOf(OPERATING_SYSTEM, NEEDED_CLASS_INSTANCE))
			return null;
		return createInstance(ServerManagerMBeanValueReader.INSTANCE, serverManager);
	}

	/**
	 * creates an instance of {@link ProcessCpuLoad} on the local jvm
	 * @return instance of {@link ProcessCpuLoad} or <code>null</code>
	 */
	public static ProcessCpuLoad createInstance(){
		if(!isMBeanInstanceOf(OPERATING_SYSTEM, NEEDED_CLASS_INSTANCE))
			return null;
		return createInstance(LocalMBeanValueReader.INSTANCE, null);
	}

	static <T> ProcessCpuLoad createInstance(final MBeanValueReader<T> mbeanValueReader, final T mbeanValueProvider){
		return new ProcessCpuLoad(mbeanValueReader, mbeanValueProvider);
	}

	ProcessCpuLoad(final MBeanValueReader<T> mbeanValueReader, final T mbeanValueProvider){
		_mbeanValueReader = mbeanValueReader;
		_mbeanValueProvider = mbeanValueProvider;
		// The first interval is measured from JVM start, so the first reading averages over the
		// whole uptime up to that point.
		_lastProcessCpuTimestamp = (long) _mbeanValueReader.readValue(mbeanValueProvider, "java.lang:type=Runtime", "StartTime");
		_availableProcessors =  (int) _mbeanValueReader.readValue(mbeanValueProvider, OPERATING_SYSTEM, AVAILABLE_CPUS);
	}

	/**
	 * This method calculates the cpu load of the current java virtual machine process.
	 * The value is calculated using the nanosecond cpu time value from the operating system library and
	 * divides the result by the number of available processors.
	 * @note this calculation consumes cpu resources. To save API calls, the calculation is executed every 500 ms max. If called in a shorter interval, it returns the last calculated value.
	 * @return cpu time percent value
	 */
	public synchronized byte getCPULoad() {
		long processCpuTimestamp = System.currentTimeMillis();
		// A call within 500 ms of the last calculation returns the cached value without reading
		// the MBean.
		if(processCpuTimestamp - _lastProcessCpuTimestamp < CPULOAD_CALCULATION_INTERVAL_MS){
			return _lastProcessCpuLoad;
		}
		long processCpuTime = (long) _mbeanValueReader.readValue(_mbeanValueProvider,OPERATING_SYSTEM, PROCESS_CPU_TIME);

		// Process CPU time is in nanoseconds; dividing by 1e6 gives milliseconds to match the
		// wall-clock delta.
		double cpuTimeDelta = (processCpuTime - _lastProcessCpuTime) / 1e6d ;
		double timeDelta = (processCpuTimestamp - _lastProcessCpuTimestamp) ;

		// Example: 1000 ms of CPU time over 500 ms of wall time on 4 processors gives 1000 / 2000
		// = 50 percent. The result is capped at 100 so it fits in a byte.
		_lastProcessCpuLoad = (byte) Math.min(Math.round((cpuTimeDelta / (timeDelta * _availableProcessors)) * 100),100);
		_lastProcessCpuTime = processCpuTime;
		_lastProcessCpuTimestamp = processCpuTimestamp;
		return _lastProcessCpuLoad;
	}

	/**
	 * checks whether the given mbean and necessary class instance used by this build exists in the current JVM
	 * @param name the local mbean name
	 * @param className the class instance name to compare
	 * @return true if class instances match, false otherwise
	 */
	public static boolean isMBeanInstanceOf( String name, String className )
	{

		try
		{
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName oname = new ObjectName( name );
			// Reading the Name attribute fails inside the try block if the MBean is missing, which
			// returns false.
			String vendor = ( String ) mbeanServer.getAttribute( oname, "Name" );
			if( !mbeanServer.isInstanceOf( oname, className ) )
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Reads mbean attribute values.
	 */
	public interface MBeanValueReader<T>{
		/**
		 * reads the value of a given mbean attribute
		 * @param mbeanValueProvider optional provider for a provided mbean
		 * @param mbeanName the local name of a mbean
		 * @param parameter the selected parameter
		 * @return vendor type of the read value dependent on the selected parameter and mbean
		 */
		public Object readValue(T mbeanValueProvider, String mbeanName, String parameter );
	}

	/**
	 * mbeanValueReader implementation for AdminService
	 */
	public static final class AdminServiceMBeanValueReader implements MBeanValueReader<AdminService> {
		static final MBeanValueReader<AdminService> INSTANCE = new AdminServiceMBeanValueReader();
		@Override
		public Object readValue(final AdminService provider,final String mbeanName,final String parameter) {
			return provider.getServerInfo(mbeanName, parameter, true);
		}
	}

	/**
	 * mbeanValueReader implementation for ServerManager
	 */
	public static final class ServerManagerMBeanValueReader implements MBeanValueReader<ServerManager> {
		static final MBeanValueReader<ServerManager> INSTANCE = new ServerManagerMBeanValueReader();
		@Override
		public Object readValue(final ServerManager provider,final String mbeanName,final String parameter) {
			return provider.getServerInfo(mbeanName, parameter);
		}
	}

	/**
	 * mbeanValueReader implementation for local java mbeans
	 */
	public static final class LocalMBeanValueReader implements MBeanValueReader<Object> {
		static final MBeanValueReader<Object> INSTANCE  = new LocalMBeanValueReader();
		private MBeanServer _mBeanServer;
		public LocalMBeanValueReader(){_mBeanServer = ManagementFactory.getPlatformMBeanServer();}
		@Override
		public Object readValue(final Object provider,final String mbeanName,final String parameter) {
			ObjectName objectName;
			try {
				objectName = new ObjectName(mbeanName);
			} catch (final MalformedObjectNameException e) {
				throw new IllegalArgumentException(e);
			}
			try {
				// Names are tried as operations first; if that fails they are read as attributes.
				return _mBeanServer.invoke(objectName, parameter, null, null);
			} catch (final Exception e) {
				// not an operation: fall back to reading it as attribute
				if (e instanceof MBeanException || e instanceof ReflectionException) {
					try {
						return _mBeanServer.getAttribute(objectName, parameter);
					} catch (final Exception e1) {
						//nothing
					}
				}
				// If reading the attribute also fails, the original invoke exception is rethrown,
				// not the attribute error.
				throw new IllegalArgumentException(e);
			}
		}
	}
}
