/*
 * Builds a server-information report as a tree of report sections for a server run by a
 * ManagerHost. get() calls createData(), which adds one top-level "ServerInformation" section to
 * the inherited _sections list, with thirteen subsections in a fixed order. Server, license and
 * module data come from the objects passed to the constructor. Memory, thread and GC figures come
 * from the JVM's platform management beans. The Runtime, Threading, ClassLoading and
 * OperatingSystem subsections find attribute names by reflection and fetch each value through
 * ServerManager.getServerInfo, then turn it into display text with mapValue. Two instance flags
 * make sure the costly per-thread dumps are built only once per instance.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.common.GlobalSystemInformations;
import de.galbevo.firstspirit.common.TimeUtil;
import de.galbevo.firstspirit.io.ProcessCpuLoad;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.server.ManagerHost;
import org.apache.commons.lang.time.FastDateFormat;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Report data source whose sections are built on demand in get() rather than in the constructor.
 */
public class ServerInformationData extends Data {
	private final ServerInformation _serverInformation;
	private final ManagerHost _managerHost;
	private final List<ModuleInformation> _modulesInformation;
	/**
	 * Set by createMBeanSection the first time a "ThreadInfo" attribute is seen, and never reset,
	 * so later "ThreadInfo" names fall through to the generic lookup.
	 */
	private boolean _threadsInfosDone;
	/**
	 * Same rule as _threadsInfosDone, but for the "ThreadCpuTime" attribute.
	 */
	private boolean _threadsCpuTime;

	/**
	 * Only stores the references and collects nothing, so every value in the report is read when
	 * get() runs, not when the object is built.
	 */
	public ServerInformationData(final ManagerHost managerHost, final ServerInformation serverInformation, final List<ModuleInformation> modulesInformation) {
		super(null);
		_serverInformation = serverInformation;
		_managerHost = managerHost;
		_modulesInformation = modulesInformation;
	}

	/**
	 * The add order here is the order of the subsections in the report. Each getter builds a fresh
	 * subtree, and the result is one section appended to _sections.
	 */
	private void createData() {
		final List<ReportSection> subSections = new ArrayList<ReportSection>();
		subSections.add(getServerData());
		subSections.add(getModulesData());
		subSections.add(getMemData());
		subSections.add(getGarbageCollectorData());
		subSections.add(getThreadData());
		subSections.add(getFreeHddSpace());
		subSections.add(getCpuLoad());
		subSections.add(getRuntimeData());
		subSections.add(getOperatingSystemData());
		subSections.add(getThreadingData());
		subSections.add(getClassloadingData());
		subSections.add(getGlobalSystemData());
		subSections.add(getWebserverData());

		// The last argument is the XML key of the whole block, and nested sections use their own
		// keys below it.
		final ReportSection section = new DefaultXmlReportSection("ServerInformation", subSections, "SECTION", true, "serverinfo");
		_sections.add(section);
	}


	/**
	 * Lists one entry per web server handler, keyed by its instance name and holding its web app
	 * directory.
	 */
	private ReportSection getWebserverData() {
		final List<ReportSection> subSections = new ArrayList<ReportSection>();
		// Without the inherited _host there is no connection to ask for handlers, so the section
		// is still returned but has no entries.
		if (_host != null) {
			final Connection connection = _host.getConnection();
			final WebServerManager webServerManager = _managerHost.getManager(WebServerManager.class);
			for (WebServerHandler webServerHandler : webServerManager.getWebServerHandlers(connection)) {
				subSections.add(new DefaultXmlReportSection(webServerHandler.getInstanceName(), "webserverentry",
						webServerHandler.getWebAppDir(), true, webServerHandler.getInstanceName()));
			}
		}
		return new DefaultXmlReportSection("Webserver", subSections, "SUBSECTION", true, "webserver");
	}


	/**
	 * Collects identity, network, license and platform facts into the "Common" subsection. Each
	 * entry is a leaf built with a display label, tag, value, a false flag and an XML key.
	 */
	private ReportSection getServerData() {
		final List<ReportSection> subSections = new ArrayList<ReportSection>();

		subSections.add(new DefaultXmlReportSection("Server", "SERVER", _serverInformation.getHostname(), false, "server"));
		subSections.add(new DefaultXmlReportSection("Symbolicname", "SYMBOLICNAME",
				_serverInformation.getServerName(), false, "symbolicname"));
		// The value joins the version string and license id with '#', so version "5.2" and license
		// id "1234" give "5.2#1234".
		subSections.add(new DefaultXmlReportSection("Server Version",
				"SERVERVERSION", getServerManager().getServerVersionString() + '#' + getServerManager().getLicenseId(), false, "server_version"));

		subSections.add(new DefaultXmlReportSection("Server Type", "SERVERTYPE", _managerHost.getServerType().name(), false, "server_type"));
		subSections.add(new DefaultXmlReportSection("Clusternode", "CLUSTERNODE", _managerHost.getClusterNodeName(), false, "clusternode"));

		// A null address or license type is shown as "unknown" rather than passed on as null.
		final InetAddress inetAddress = _serverInformation.getInetAddress();
		subSections.add(new DefaultXmlReportSection("Inet Address", "INETADDRESS",
				inetAddress != null ? inetAddress.toString() : "unknown", false, "inetaddress"));
		subSections.add(new DefaultXmlReportSection("Http Port", "HTTPPORT",
				_serverInformation.getHttpPort(), false, "http-port"));
		subSections.add(new DefaultXmlReportSection("Socket Port", "SOCKETPORT",
				_serverInformation.getSocketPort(), false, "socket-port"));
		subSections.add(new DefaultXmlReportSection("URI", "URI", _serverInformation.getUrl(), false, "uri"));
		// The timestamp is printed in full English date-time form, so the text does not depend on
		// the server's default locale.
		subSections.add(new DefaultXmlReportSection("Timestamp",
				"TIMESTAMP", FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH).format(_serverInformation.getTimestamp()), false, "timestamp"));

		subSections.add(new DefaultXmlReportSection("User", "USER", _serverInformation.getUser(), false, "user"));
		subSections.add(new DefaultXmlReportSection("License Id",
				"LICENSEID", _serverInformation.getLicenseId(), false, "licenseid"));

		final LicenseManager.LicenseType licenseType = _serverInformation.getLicenseType();
		subSections.add(new DefaultXmlReportSection("License Type", "LICENSETYPE",
				licenseType != null ? licenseType.name() : "unknown", false, "licensetype"));
		subSections.add(new DefaultXmlReportSection("Licensee", "LICENSEE",
				getServerManager().getLicenseUser(), false, "licensee"));
		subSections.add(new DefaultXmlReportSection("Modified Feature Switches",
				"FEATURESWITCHES", _serverInformation.getModifiedFeatureSwitches(), false, "modified_feature_switches"));
		subSections.add(new DefaultXmlReportSection("Java version",
				"JVM", OsUtil.getJavaVersion() + ' ' + OsUtil.getArchDataModel() + "bit " + OsUtil.getJvmVendor(), false, "java_version"));
		subSections.add(new DefaultXmlReportSection("Operating system",
				"OS", OsUtil.getOSName() + ' ' + OsUtil.getOSVersion() + ' ' + OsUtil.getOSArch(), false, "os"));


		return new DefaultXmlReportSection("Common", subSections, "SUBSECTION", true, "common");
	}

	private ReportSection getModulesData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();

		ReportSection modulesSection = new DefaultXmlReportSection("Modules", "MODULES", true, "modules");
		subSections.add(modulesSection);
		for (ModuleInformation module : _modulesInformation) {
			modulesSection.addSubSection(new DefaultXmlReportSection(module.getName(), "SUBSECTION",
					module.getVersion(), true, module.getName()));
		}

		return new DefaultXmlReportSection("Installed Modules", subSections, "SUBSECTION", true, "modules");
	}


	/**
	 * Static because it reads only the JVM Runtime and keeps no instance state. Values are shown
	 * in mebibytes with exactly two decimals.
	 */
	private static ReportSection getMemData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();

		ReportSection mem = new DefaultXmlReportSection("Memory", "MEMORY", true, "memory");
		subSections.add(mem);

		// NumberFormat.getInstance() uses the default locale, so the decimal separator can be a
		// comma or a point.
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		// maxMemory returns Long.MAX_VALUE when the heap has no limit, and that case is checked
		// for below.
		final long maxMem = Runtime.getRuntime().maxMemory();
		final double commitedMem = Runtime.getRuntime().totalMemory();
		final double freeMem = Runtime.getRuntime().freeMemory();
		// Used memory is the committed heap minus its free part. For example, 512 MiB committed
		// and 128 MiB free gives 384.00 Mbyte.
		final double usedMem = commitedMem - freeMem;


		final ReportSection memUsed = new DefaultXmlReportSection("Memory Used", "MEMUSED",
				nf.format(usedMem / (1024 * 1024)) + " Mbyte", false, "memused");
		// An unlimited maximum is shown as "??" instead of a huge number. Otherwise, for example,
		// 2147483648 bytes / 1048576 gives 2,048.00 Mbyte in an English locale.
		final ReportSection memMax = new DefaultXmlReportSection("Memory Max", "MEMALLOCATED",
				(maxMem != Long.MAX_VALUE)
						? (nf.format(maxMem / (1024.0 * 1024)) + " Mbyte")
						: ("??"), false, "memalloc");
		final ReportSection memCommited = new DefaultXmlReportSection("Memory Commited",
				"MEMCOMMITED", nf.format(commitedMem / (1024 * 1024)) + " Mbyte", false, "memcommited");

		// Entries are added as used, committed, max, so the display order differs from the order
		// the variables are declared in.
		mem.addSubSection(memUsed);
		mem.addSubSection(memCommited);
		mem.addSubSection(memMax);

		return new DefaultXmlReportSection("Memory", subSections, "SUBSECTION", true, "memory");
	}


	/**
	 * Lists the processor count, then one line per qualifying garbage collector, then the peak and
	 * current usage of each memory pool, with empty sections as visual separators.
	 */
	private static ReportSection getGarbageCollectorData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();

		ReportSection gcSection = new DefaultXmlReportSection("GC", "GC", true, "gc");
		subSections.add(gcSection);

		final long cpus = Runtime.getRuntime().availableProcessors();
		gcSection.addSubSection(new DefaultXmlReportSection("Processors available", "CPUS",
				String.valueOf(cpus), false, "cpus"));


		// Each collector's object name is rebuilt from its name and checked on the platform MBean
		// server for the com.sun.management collector type.
		final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		final List<GarbageCollectorMXBean> mgrs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean gc : mgrs) {
			final String managersName = "java.lang:type=GarbageCollector,name=" + gc.getName();
			try {
				final ObjectName objectName = new ObjectName(managersName);
				// Collectors that are not of that type, or whose name cannot be looked up or
				// parsed, are left out silently, because the catches below swallow the error.
				if (mbeanServer.isInstanceOf(objectName, "com.sun.management.GarbageCollectorMXBean")) {
					gcSection.addSubSection(new DefaultXmlReportSection(gc.getName(), gc.getName(),
							managersName + " gcCount=" + gc.getCollectionCount() + " gcTime=" + gc.getCollectionTime(),
							false, gc.getName()));
				}
			} catch (InstanceNotFoundException e) {
			} catch (MalformedObjectNameException e) {
			}
		}

		// Empty section that separates the collector block from the memory pool block.
		gcSection.addSubSection(DefaultXmlReportSection.createEmpty());

		List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();

		for (MemoryPoolMXBean poolMXBean : memoryPoolMXBeans) {
			final String name = poolMXBean.getName();
			// Both usages are printed with MemoryUsage.toString, which shows init, used, committed
			// and max.
			final MemoryUsage peakUsage = poolMXBean.getPeakUsage();
			final MemoryUsage usage = poolMXBean.getUsage();

			gcSection.addSubSection(new DefaultXmlReportSection(name + " (PeakUsage)",
					"peakUsage", peakUsage.toString(), false, "peakUsage"));

			gcSection.addSubSection(new DefaultXmlReportSection(name + " (Usage)",
					"usage", usage.toString(), false, "usage"));

			// One empty separator follows each pool, including the last.
			gcSection.addSubSection(DefaultXmlReportSection.createEmpty());
		}


		return new DefaultXmlReportSection("GC/Pools", subSections, "SUBSECTION", true, "gc");
	}

	/**
	 * Reports the four thread counters from the platform ThreadMXBean. Each counter's name is used
	 * as its label, tag and key.
	 */
	private static ReportSection getThreadData() {

		List<ReportSection> subSections = new ArrayList<ReportSection>();

		ReportSection threadMxBeanSection = new DefaultXmlReportSection("Thread Info", "ThreadInfo", true, "threadinfo");
		subSections.add(threadMxBeanSection);


		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		final int threadCount = threadMXBean.getThreadCount();
		final int daemonThreadCount = threadMXBean.getDaemonThreadCount();
		final int peakThreadCount = threadMXBean.getPeakThreadCount();
		final long totalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();

		threadMxBeanSection.addSubSection(new DefaultXmlReportSection("ThreadCount", "ThreadCount",
				String.valueOf(threadCount), false, "ThreadCount"));
		threadMxBeanSection.addSubSection(new DefaultXmlReportSection("DaemonThreadCount", "DaemonThreadCount",
				String.valueOf(daemonThreadCount), false, "DaemonThreadCount"));
		threadMxBeanSection.addSubSection(new DefaultXmlReportSection("PeakThreadCount", "PeakThreadCount",
				String.valueOf(peakThreadCount), false, "PeakThreadCount"));
		threadMxBeanSection.addSubSection(new DefaultXmlReportSection("TotalStartedThreadCount", "TotalStartedThreadCount",
				String.valueOf(totalStartedThreadCount), false, "TotalStartedThreadCount"));
		return new DefaultXmlReportSection("Thread Info", subSections, "SUBSECTION", true, "threadinfo");
	}

	/**
	 * The free disk space from ServerManager is written as the plain number it returns, with no
	 * unit conversion.
	 */
	private ReportSection getFreeHddSpace() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		ReportSection reportSection = new DefaultXmlReportSection("FreeHddSpace", "FreeHddSpace", true, "FreeHddSpace");
		subSections.add(reportSection);

		ServerManager serverManager = _managerHost.getManager(ServerManager.class);
		reportSection.addSubSection(new DefaultXmlReportSection("FreeHddSpace", "FreeHddSpace", String.valueOf(serverManager.getFreeHDSpace()), false, "FreeHddSpace"));
		return new DefaultXmlReportSection("FreeHddSpace", subSections, "SUBSECTION", true, "FreeHddSpace");
	}

	/**
	 * Reports the process CPU load as a state name rather than a number.
	 */
	private static ReportSection getCpuLoad() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		ReportSection reportSection = new DefaultXmlReportSection("CpuLoad", "CpuLoad", true, "CpuLoad");
		subSections.add(reportSection);

		final ProcessCpuLoad<?> instance = ProcessCpuLoad.createInstance();
		// createInstance can return null, and then the CpuLoad section is left with no entry.
		if (instance != null) {
			reportSection.addSubSection(new DefaultXmlReportSection("CpuLoad", "CpuLoad", cpuLoad2state(instance.getCPULoad()).name(), false, "CpuLoad"));
		}

		return new DefaultXmlReportSection("CpuLoad", subSections, "SUBSECTION", true, "CpuLoad");
	}

	/**
	 * A load below 10 counts as IDLE, and anything from 10 upward as BUSY. For example, 9 gives
	 * IDLE and 10 gives BUSY.
	 */
	private static ClusterManager.RunState cpuLoad2state(final int cpuLoad) {
		return ((cpuLoad < 10) ? ClusterManager.RunState.IDLE : ClusterManager.RunState.BUSY);
	}

	/**
	 * The class passed on is the runtime implementation class of the platform bean, so the
	 * attributes found depend on that class's declared methods.
	 */
	private ReportSection getRuntimeData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		subSections.add(getManagerMBeanData("Runtime", ManagementFactory.getRuntimeMXBean().getClass()));

		return new DefaultXmlReportSection("Runtime", subSections, "SUBSECTION", true, "Runtime");
	}

	private ReportSection getThreadingData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		subSections.add(getManagerMBeanData("Threading", ManagementFactory.getThreadMXBean().getClass()));

		return new DefaultXmlReportSection("Threading", subSections, "SUBSECTION", true, "Threading");
	}

	private ReportSection getClassloadingData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		subSections.add(getManagerMBeanData("ClassLoading", ManagementFactory.getClassLoadingMXBean().getClass()));

		return new DefaultXmlReportSection("Classloading", subSections, "SUBSECTION", true, "Classloading");
	}

	/**
	 * Wraps the wrapper and shell text blocks in leaf sections built with the six-argument
	 * constructor, the same form createMBeanSection uses for its dumps.
	 */
	private ReportSection getGlobalSystemData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();

		final GlobalSystemInformations systemInformations = getServerManager().getSystemInformations();

		final StringBuilder wrapperInfos = getWrapperInfos(systemInformations);
		subSections.add(new DefaultXmlReportSection("WrapperInfos", "WrapperInfos",
				wrapperInfos.toString(), false, "WrapperInfos", true)
		);

		final StringBuilder systemShellInfos = getSystemShellInfos(systemInformations);
		subSections.add(new DefaultXmlReportSection("SystemShellInfos", "SystemShellInfos",
				systemShellInfos.toString(), false, "SystemShellInfos", true)
		);
		return new DefaultXmlReportSection("ShellInfos", subSections, "SUBSECTION", true, "ShellInfos");
	}

	private ReportSection getOperatingSystemData() {
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		subSections.add(getManagerMBeanData("OperatingSystem", ManagementFactory.getOperatingSystemMXBean().getClass()));

		return new DefaultXmlReportSection("OperatingSystem", subSections, "SUBSECTION", true, "OperatingSystem");
	}

	/**
	 * Turns each declared getter of the given class into one attribute query against the JMX name
	 * "java.lang:type=" plus the given name. For example, "Runtime" and getUptime give attribute
	 * "Uptime" on "java.lang:type=Runtime".
	 */
	private ReportSection getManagerMBeanData(final String name, final Class<?> managerMBeanClass) {
		final List<ReportSection> subSections = new ArrayList<ReportSection>();

		final String jmxName = "java.lang:type=" + name;
		// getDeclaredMethods covers only this class, not inherited methods, and returns them in no
		// fixed order. Overloaded getters give the same attribute name more than once.
		final Method[] methods = managerMBeanClass.getDeclaredMethods();
		for (Method method : methods) {
			final String methodName = method.getName();
			// Methods not starting with "get", and a method named exactly "get", give an empty
			// name and are skipped.
			final String mbeanMethodName = (methodName.startsWith("get")) ? methodName.substring(3) : "";
			if (!mbeanMethodName.isEmpty()) {
				final ReportSection mBeanSection = createMBeanSection(mbeanMethodName, jmxName);
				// A null means the lookup or formatting failed, so that attribute is left out of
				// the report.
				if (mBeanSection != null) {
					subSections.add(mBeanSection);
				}
			}
		}

		return new DefaultXmlReportSection(name, subSections, "SUBSECTION", true, name);
	}

	/**
	 * Reads the thread id array through ServerManager, not straight from the local ThreadMXBean.
	 * The cast assumes that attribute comes back as a long array.
	 */
	private long[] getAllThreadIds() {
		return (long[]) getServerManager().getServerInfo("java.lang:type=Threading", "AllThreadIds");
	}

	/**
	 * Builds one leaf section for an attribute, with special handling for the per-thread
	 * attributes. Any exception makes the method return null, which its caller treats as skip.
	 */
	private ReportSection createMBeanSection(String attrName, String jmxName) {
		try {
			// thread infos and cpu times are only collected once
			if (!_threadsInfosDone && "ThreadInfo".equals(attrName)) {
				_threadsInfosDone = true;
				final long[] allThreadIds = getAllThreadIds();
				// Uses the thread ids from the server manager to read ThreadInfo from the local
				// ThreadMXBean. Ids of threads that have ended give null entries, and mapValue
				// skips those.
				final ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().getThreadInfo(allThreadIds);
				final String value = mapValue(attrName, threadInfos);
				return new DefaultXmlReportSection(attrName, attrName, value, false, attrName, true);

			} else if (!_threadsCpuTime && "ThreadCpuTime".equals(attrName)) {
				_threadsCpuTime = true;
				final long[] allThreadIds = getAllThreadIds();
				final StringBuilder result = new StringBuilder();
				for (long allThreadId : allThreadIds) {
					result.append("ThreadID=").append(allThreadId).append(" CpuTime=");
					result.append(ManagementFactory.getThreadMXBean().getThreadCpuTime(allThreadId));
					final ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(allThreadId);
					if (threadInfo != null) {
						// Newlines inside the thread text are removed so that each thread stays on
						// the single line ended by the '\n' below.
						final String s = threadInfo.toString().replaceAll("\n", "");
						result.append(' ').append(s);
					}
					result.append('\n');
				}
				return new DefaultXmlReportSection(attrName, attrName, result.toString(), false, attrName, true);
			} else {
				// Every other attribute is fetched by name from the JMX name given by the caller.
				final Object serverInfo = getServerManager().getServerInfo(jmxName, attrName);
				final String value = mapValue(attrName, serverInfo);
				return new DefaultXmlReportSection(attrName, attrName, value, false, attrName, true);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Turns a JMX attribute value into display text by choosing a branch on its runtime type.
	 * Package-private and static, so it depends only on its arguments. An unmatched type, null
	 * included, falls through to String.valueOf.
	 */
	static String mapValue(final String attrName, final Object serverInfo) {
		if (serverInfo instanceof ThreadInfo[]) {
			final StringBuilder buffer = new StringBuilder();
			final ThreadInfo[] value = (ThreadInfo[]) serverInfo;
			for (final ThreadInfo o : value) {
				if (o != null) {
					// Each ThreadInfo becomes one line followed by a dashed separator line, and
					// null entries are skipped.
					buffer.append(o.toString().replaceAll("\n", "")).append("\n--------------------------------------------------------------------------------------------------------------------\n");
				}
			}
			return buffer.toString();
		} else if (serverInfo instanceof long[]) {
			final StringBuilder buffer = new StringBuilder();
			final long[] value = (long[]) serverInfo;
			for (int i = 0, valueLength = value.length; i < valueLength; i++) {
				// A line break comes before items 0, 20, 40 and so on, and every item, including
				// the last, gets a trailing ", ". For example, [1, 2, 3] gives "\n1, 2, 3, ".
				if (i % 20 == 0) {
					buffer.append('\n');
				}
				final long o = value[i];
				buffer.append(o).append(", ");
			}
			return buffer.toString();
		} else if (serverInfo instanceof int[]) {
			final StringBuilder buffer = new StringBuilder();
			final int[] value = (int[]) serverInfo;
			for (int i = 0, valueLength = value.length; i < valueLength; i++) {
				if (i % 20 == 0) {
					buffer.append('\n');
				}
				final int o = value[i];
				buffer.append(o).append(", ");
			}
			return buffer.toString();
		} else if (serverInfo instanceof double[]) {
			final StringBuilder buffer = new StringBuilder();
			final double[] value = (double[]) serverInfo;
			for (int i = 0, valueLength = value.length; i < valueLength; i++) {
				if (i % 20 == 0) {
					buffer.append('\n');
				}
				final double o = value[i];
				buffer.append(o).append(", ");
			}
			return buffer.toString();
		} else if (serverInfo instanceof String[] || serverInfo instanceof Long[] ||
				serverInfo instanceof Integer[] || serverInfo instanceof Double[]) {
			final StringBuilder buffer = new StringBuilder();
			final Object[] value = (Object[]) serverInfo;
			for (Object o : value) {
				buffer.append(o).append('\n');
			}
			return buffer.toString();

		} else if (serverInfo instanceof String || serverInfo instanceof Long ||
				serverInfo instanceof Integer || serverInfo instanceof Double) {
			// Scalars are special-cased by attribute name: "Uptime" goes through
			// TimeUtil.printDuration and "StartTime" is formatted as a full English date. Both
			// assume numeric values.
			if ("Uptime".equals(attrName)) {
				return TimeUtil.printDuration(serverInfo);
			} else if ("StartTime".equals(attrName)) {
				return FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH).format(serverInfo);
			} else {
				return String.valueOf(serverInfo);
			}
		} else if (serverInfo instanceof Map) {
			final Map<Object, Object> tabularData = (Map<Object, Object>) serverInfo;
			final SortedMap<String, String> tableData = new TreeMap<>();
			for (Map.Entry<Object, Object> entry : tabularData.entrySet()) {
				final Object value = entry.getValue();
				if (value instanceof CompositeData) {
					final CompositeData compositeData = (CompositeData) value;
					final Collection<?> values = compositeData.values();
					// If the values collection is itself a TreeMap, its own keys and values are
					// used directly.
					if (values instanceof TreeMap) {
						final Map<Object, Object> treeMap = (TreeMap) values;
						for (Map.Entry<Object, Object> treeEntry : treeMap.entrySet()) {
							final Object key = treeEntry.getKey();
							final Object treeEntryValue = treeEntry.getValue();
							tableData.put(key.toString(), treeEntryValue.toString());
						}
					} else {
						// Otherwise the values are read in pairs, first as key and second as
						// value. An odd count drops the last item, so [a, b, c] gives only a = b.
						for (Iterator<?> iterator = values.iterator(); iterator.hasNext(); ) {
							String key = iterator.next().toString();
							if (iterator.hasNext()) {
								tableData.put(key, iterator.next().toString());
							}
						}
					}
				}
			}

			// The TreeMap gives the output sorted by key, one "key = value " line per entry, and a
			// later duplicate key overwrites an earlier one.
			final StringBuilder buffer = new StringBuilder();
			for (Map.Entry<String, String> tableEntry : tableData.entrySet()) {
				buffer.append(tableEntry.getKey());
				buffer.append(" = ");
				buffer.append(tableEntry.getValue());
				buffer.append(" \n");
			}
			return buffer.toString();

		} else if (serverInfo instanceof Set) {
			final StringBuilder buffer = new StringBuilder();
			final Set<?> value = (Set<?>) serverInfo;
			for (Object o : value) {
				buffer.append(o).append('\n');
			}
			return buffer.toString();
		} else {
			return String.valueOf(serverInfo);
		}
	}

	/**
	 * Builds a plain text block with lines prefixed by "#": version, OS and date first, then a
	 * block for each shell result that is present, each ended by a blank line.
	 */
	public static StringBuilder getSystemShellInfos(final GlobalSystemInformations systemInformations) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("# Version: ").append(systemInformations.getServerVersionString()).append('\n');
		buffer.append("# OS: ").append(systemInformations.getOsName()).append('\n');
		buffer.append("# Date: ").append(systemInformations.getDate()).append('\n');
		buffer.append('\n');

		// Null results are left out entirely, so a missing java, javac or sysinfo run leaves no
		// header in the text.
		final GlobalSystemInformations.JavaShellResult javaResult = systemInformations.getJavaShellResult();
		if (javaResult != null) { //java -version
			buffer.append("# java -version\n");
			buffer.append("# ").append(javaResult.getVersion()).append('\n');
			buffer.append("# ").append(javaResult.getJava()).append('\n');
			// The HotSpot line is optional, while version, java line and any additional lines are
			// always written when a java result exists.
			if (javaResult.getJavaHotSpot() != null) {
				buffer.append("# ").append(javaResult.getJavaHotSpot()).append('\n');
			}
			for (final String line : javaResult.getAdditionalLines()) {
				buffer.append("# ").append(line).append('\n');
			}
			buffer.append('\n');
		}

		final GlobalSystemInformations.JavacShellResult javacResult = systemInformations.getJavacShellResult();
		if (javacResult != null) { //javac -version
			buffer.append("# javac -version\n");
			buffer.append("# ").append(javacResult.getVersion()).append('\n');
			buffer.append('\n');
		}

		final GlobalSystemInformations.SysinfoShellResult sysinfoResult = systemInformations.getSysinfoShellResult();
		if (sysinfoResult != null) {  //sysinfo
			// Each named output group becomes a "#" header followed by its lines, in the map's own
			// iteration order.
			final Map<String, List<String>> outputs = sysinfoResult.getSeparatedOutputs();
			for (final Map.Entry<String, List<String>> entry : outputs.entrySet()) {
				buffer.append("# ").append(entry.getKey()).append('\n');
				for (final String line : entry.getValue()) {
					buffer.append("# ").append(line).append('\n');
				}
				buffer.append('\n');
			}
		}
		return buffer;
	}

	/**
	 * Three "#"-prefixed lines with the wrapper version, the wrapper user and whether the process
	 * runs under the wrapper.
	 */
	public static StringBuilder getWrapperInfos(final GlobalSystemInformations systemInformations) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("# Wrapper-Version: ").append(systemInformations.getWrapperVersion()).append('\n');
		buffer.append("# Wrapper-User: ").append(systemInformations.getWrapperUser()).append('\n');
		buffer.append("# Wrapper-Controlled: ").append(systemInformations.isWrapperControlled()).append('\n');
		return buffer;
	}

	/**
	 * Builds the report on each call and then returns the inherited _sections list that createData
	 * appended to.
	 */
	@Override
	public List<ReportSection> get() {
		createData();
		return _sections;
	}

	/**
	 * Looked up from the manager host on every call instead of being cached in a field.
	 */
	private ServerManager getServerManager() {
		return _managerHost.getManager(ServerManager.class);
	}
}
