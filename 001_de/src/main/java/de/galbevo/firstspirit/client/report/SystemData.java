/*
 * Collects diagnostic information about the client JVM, the server JVM, the connection, the
 * current project, the user and the client settings, and turns it into a tree of report sections.
 * Calling get runs createData, which calls a fixed series of builder methods; each returns one
 * subsection, and all of them go under a single top-level section. Client JVM values come from the
 * platform MBeans, partly found by reflection on the MXBean classes. Server JVM values come as a
 * map from the server manager. Both kinds are turned into text by mapValue. Static setters supply
 * the project load time, the connection speed and an optional provider of application tabs, which
 * every instance then reads.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.common.VersionManager;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.common.TimeUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ProcessCpuLoad;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import org.apache.commons.lang.time.FastDateFormat;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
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
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

/**
 * provides some data of the client and server systems and environment
 */
public class SystemData extends Data {

    /**
     * Shared by all instances and set only through setConnectionSpeed; until that is called the
     * report shows 0.00 kbyte/s.
     */
    private static double _connectionSpeed = 0.0;

    /**
     * Shared by all instances and set through setProjectLoadDuration; the report shows it with the
     * unit " s", for example 2.5 becomes "2.50 s" with a two-decimal format.
     */
    private static double _projectLoadDuration = 0.0;

    /**
     * Optional and static; while it is null, createData adds no application tab section.
     */
    private static ApplicationTabsModelProvider APP_TAB_MODEL_PROVIDER = null;

    /**
     * Per-instance guard that makes the per-thread CPU time dump in createMBeanSection happen at
     * most once, even if several declared methods map to the attribute name "ThreadCpuTime"; it is
     * never reset, so a later get on the same instance skips the dump.
     */
    private boolean _threadsCpuTime = false;
    private boolean _threadsInfosDone = false;

    /**
     * Package-private; the host supplies the connection, the project and the user service that the
     * builders below read.
     */
    SystemData(GuiHost host) {
        super(host);
    }

    /**
     * The order of the add calls fixes the order of the report: common data, project and user,
     * modules, client memory, GC, threads and CPU, then client and server MBean groups, web
     * servers, client config and project application settings.
     */
    private void createData() {
        // System COLLECTOR
        List<ReportSection> subSections = new ArrayList<ReportSection>();
        subSections.add(getCommonData());
        subSections.add(getProjectUserData());
        subSections.add(getModulesData());
        subSections.add(getMemData());
        subSections.add(getGarbageCollectorData());
        subSections.add(getThreadData());
        subSections.add(getCpuLoad());

        subSections.add(getRuntimeData());
        subSections.add(getOperatingSystemData());
        subSections.add(getThreadingData());
        subSections.add(getClassloadingData());

        subSections.add(getServerRuntimeData());
        subSections.add(getServerOperatingSystemData());
        subSections.add(getServerThreadingData());
        subSections.add(getServerClassloadingData());

        subSections.add(getWebserverData());
        subSections.add(getClientConfigData());

        subSections.add(getProjectApplicationSettings());

        // The application tab section is added only when a provider was registered through the
        // static setter.
        if (APP_TAB_MODEL_PROVIDER != null) {
            subSections.add(getApplicationTabData(APP_TAB_MODEL_PROVIDER));
        }

        // All subsections are wrapped in one top-level section with a localized title, and that
        // section is appended to the inherited _sections collection that get returns.
        ReportSection section = new DefaultXmlReportSection(getResourceBundle().getString(
                "fs-resource.fs.client.gui.statusbar.ClientExceptionCollector_Systeminformations"), subSections, "SECTION", true, "sysinfo");
        _sections.add(section);
    }

    /**
     * The modules section is created empty and added to the outer list first, so both branches
     * return the same structure, one of them with no module entries.
     */
    private ReportSection getModulesData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();
        ReportSection modulesSection = new DefaultXmlReportSection("Modules", "MODULES", true, "modules");
        subSections.add(modulesSection);

        // The connection is cast before the null check; a null reference passes the cast, so the
        // check below still decides the branch.
        final GuiHost host = (GuiHost) _host;
        final ServerConnection connection = (ServerConnection) host.getConnection();
        // Without a connection the title says the data is not available and the modules section
        // stays empty.
        if (connection == null) {
            return new DefaultXmlReportSection("Installed Modules (not available 'no connection')", subSections, "SUBSECTION", true, "modules");
        } else {
            final DiscoveryManager discoveryManager = connection.getManager(DiscoveryManager.class);
            final List<ModuleInformation> modules = discoveryManager.getOwnModulesInformation();
            // One entry per module reported by the discovery manager, with the module name as
            // label and id and its version as value.
            for (ModuleInformation module : modules) {
                modulesSection.addSubSection(new DefaultXmlReportSection(module.getName(), "SUBSECTION", module.getVersion(), true, module.getName()));
            }
            return new DefaultXmlReportSection("Installed Modules", subSections, "SUBSECTION", true, "modules");
        }
    }

    /**
     * Client-side operating system data; the attribute names come by reflection from the runtime
     * class of the local OperatingSystemMXBean.
     */
    private ReportSection getOperatingSystemData() {

        List<ReportSection> subSections = new ArrayList<ReportSection>();
        // The class object, not an interface, is passed, so the attribute list depends on which
        // getters that implementation class declares itself.
        subSections.add(getManagerMBeanData("OperatingSystem", ManagementFactory.getOperatingSystemMXBean().getClass()));
        return new DefaultXmlReportSection("OperatingSystem", subSections, "SUBSECTION", true, "OperatingSystem");
    }

    /**
     * Server-side counterpart: the server is asked for the "java.lang:type=OperatingSystem" values
     * by the given MXBean interface name.
     */
    private ReportSection getServerOperatingSystemData() {

        List<ReportSection> subSections = new ArrayList<ReportSection>();
        subSections.add(getServerManagerMBeanData("OperatingSystem", "OperatingSystemMXBean"));
        return new DefaultXmlReportSection("Server-OperatingSystem", subSections, "SUBSECTION", true, "Server-OperatingSystem");
    }

    /**
     * Builds a GC section with the processor count, one line per garbage collector that the
     * platform MBean server reports as a com.sun.management GarbageCollectorMXBean, an empty
     * separator, then the peak and current usage of each memory pool.
     */
    private static ReportSection getGarbageCollectorData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();
        ReportSection gcSection = new DefaultXmlReportSection("GC", "GC", true, "gc");
        subSections.add(gcSection);

        // The count of processors available to this JVM, as reported by Runtime.
        final long cpus = Runtime.getRuntime().availableProcessors();
        gcSection.addSubSection(new DefaultXmlReportSection("Processors available", "CPUS", String.valueOf(cpus), false, "cpus"));

        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        final List<GarbageCollectorMXBean> mgrs = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gc : mgrs) {
            // The standard JMX name of a collector MBean, for example
            // "java.lang:type=GarbageCollector,name=G1 Young Generation" for a collector whose
            // name is G1 Young Generation.
            final String managersName = "java.lang:type=GarbageCollector,name=" + gc.getName();
            try {
            	ObjectName objectName = new ObjectName(managersName);                     
            	
                // Collectors that are not instances of that extended MBean type are left out; when
                // the name is malformed or no MBean is registered under it, the exception is
                // swallowed and that collector is also omitted.
                if (mbeanServer.isInstanceOf(objectName, "com.sun.management.GarbageCollectorMXBean")) {
                    gcSection.addSubSection(new DefaultXmlReportSection(gc.getName(), gc.getName(), managersName +
                            " gcCount=" + gc.getCollectionCount() + " gcTime=" + gc.getCollectionTime(), false, gc.getName()));
                }
            } catch (InstanceNotFoundException | MalformedObjectNameException ignore) {
                // ignore
            }
        }
        // The empty section serves as a visual separator between the collector lines and the pool
        // lines.
        gcSection.addSubSection(DefaultXmlReportSection.createEmpty());

        // For each memory pool, two lines are added, peak usage and current usage, each being the
        // MemoryUsage text with init, used, committed and max; an empty separator follows.
        final List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean poolMXBean : memoryPoolMXBeans) {
            String name = poolMXBean.getName();
            MemoryUsage peakUsage = poolMXBean.getPeakUsage();
            MemoryUsage usage = poolMXBean.getUsage();

            // Every pool uses the same fixed ids "peakUsage" and "usage", so entries differ only
            // by their label, which carries the pool name.
            gcSection.addSubSection(new DefaultXmlReportSection(name + " (PeakUsage)", "peakUsage", peakUsage.toString(), false, "peakUsage"));
            gcSection.addSubSection(new DefaultXmlReportSection(name + " (Usage)", "usage", usage.toString(), false, "usage"));
            gcSection.addSubSection(DefaultXmlReportSection.createEmpty());
        }

        ReportSection gc = new DefaultXmlReportSection("GC/Pools", subSections, "SUBSECTION", true, "gc");
        return gc;
    }

    /**
     * Server variant of getManagerMBeanData: the JMX name is built the same way, but the
     * attributes and values are read on the server side through createMBeanSection with server set
     * to true.
     */
    private ReportSection getServerManagerMBeanData(final String name, String managerMBeanSystemName) {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        final String jmxName = "java.lang:type=" + name;
        subSections.addAll(createMBeanSection(null, jmxName, true, managerMBeanSystemName));

        return new DefaultXmlReportSection(name, subSections, "SUBSECTION", true, name);
    }

    /**
     * Takes every method the given class declares itself (inherited ones are not included) whose
     * name starts with "get", strips that prefix to get an attribute name, for example getUptime
     * becomes "Uptime", and then reads those attributes from the local MBean named
     * "java.lang:type=" plus name.
     */
    private ReportSection getManagerMBeanData(final String name, Class<?> managerMBeanClass) {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        final String jmxName = "java.lang:type=" + name;
        // getDeclaredMethods returns overloads separately, so one attribute name can appear more
        // than once in the list, for example two getThreadInfo overloads both give "ThreadInfo".
        final Method[] methods = managerMBeanClass.getDeclaredMethods();
        Collection<String> result = new ArrayList<String>();
        for (Method method : methods) {
            String methodName = method.getName();
            // A method named just "get" or any method without the prefix maps to an empty string
            // and is skipped below.
            String mbeanMethodName = methodName.startsWith("get") ? methodName.substring(3) : "";

            if (!mbeanMethodName.isEmpty()) {
                result.add(mbeanMethodName);
            }
        }
        // The attribute names are passed as an array; the trailing arguments select the client
        // branch, which does not use the MXBean system name.
        subSections.addAll(createMBeanSection(result.toArray(new String[result.size()]), jmxName, false, null));

        return new DefaultXmlReportSection(name, subSections, "SUBSECTION", true, name);
    }

    /**
     * Ids of all live threads in this JVM at the moment of the call; threads may end before the
     * ids are used.
     */
    private long[] getAllThreadIds() {
        return ManagementFactory.getThreadMXBean().getAllThreadIds();
    }

    /**
     * Returns one section per attribute. With server set, the names and values come from the
     * server manager's map for jmxName and managerMBeanSystemName, and attrNames is ignored.
     * Otherwise each name in attrNames is read from the local platform MBean server. Values in
     * both branches go through mapValue.
     */
    private Collection<ReportSection> createMBeanSection(final String[] attrNames, final String jmxName, final boolean server, final String managerMBeanSystemName) {
            Collection<ReportSection> result = new ArrayList<ReportSection>();
            
            // Server branch: each map entry becomes a section with the key as label and id and the
            // formatted value as content; its id argument is empty, unlike the client branch.
            if(server){
                    Map<String, Object> serverInfo = getServerManager().getServerInfos(jmxName, managerMBeanSystemName);
                    for (Map.Entry<String, Object> entry : serverInfo.entrySet()) {
                        String value = mapValue(entry.getKey(), entry.getValue());
                        result.add(new DefaultXmlReportSection(entry.getKey(), entry.getKey(), value, false, "", true));
                    }
            } else {
                // The client branch iterates attrNames, so it needs a non-null array; the assert
                // only checks this when assertions are enabled.
                assert attrNames != null;
                
                for (String attrName : attrNames) {
    
                    try {
                        // "ThreadInfo" gets a full thread dump of all live threads in addition to
                        // the generic lookup below; the flag keeps the dump to one per instance
                        // even when the name occurs several times.
                        if (!_threadsInfosDone && ("ThreadInfo".equals(attrName))) {
                            _threadsInfosDone = true;
                            long[] allThreadIds = getAllThreadIds();
                            // Thread ids come from this JVM's ThreadMXBean, so ids whose thread
                            // has ended meanwhile yield null entries, which mapValue skips.
                            ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().getThreadInfo(allThreadIds);
                            final String value = mapValue(attrName, threadInfos);
                            result.add(new DefaultXmlReportSection(attrName, attrName, value, false, attrName, true));
                        }
                        // "ThreadCpuTime" gets one line per thread id with its CPU time in
                        // nanoseconds; per ThreadMXBean, -1 is reported when the thread is no
                        // longer alive or CPU time measurement is disabled.
                        if (!_threadsCpuTime && ("ThreadCpuTime".equals(attrName))) {
                            _threadsCpuTime = true;
                            long[] allThreadIds = getAllThreadIds();
                            final StringBuilder buffer = new StringBuilder();
                            for (long allThreadId : allThreadIds) {
                                buffer.append("ThreadID=").append(allThreadId).append(" CpuTime=");
                                // Each call goes through the ThreadMXBean again; the platform
                                // returns the same MXBean instance, so this costs no extra setup.
                                buffer.append(ManagementFactory.getThreadMXBean().getThreadCpuTime(allThreadId));
                                // getThreadInfo returns null for a thread that ended after its id
                                // was taken; such threads keep their CPU time line but get no
                                // details.
                                final ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(allThreadId);
                                if (threadInfo != null) {
                                    // Newlines are removed so that each thread stays on one line
                                    // of the buffer, which the appended '\n' ends.
                                    final String str = threadInfo.toString().replaceAll("\n", "");
                                    buffer.append(' ').append(str);
                                }
                                buffer.append('\n');
                            }
                            result.add(new DefaultXmlReportSection(attrName, attrName, buffer.toString(), false, attrName, true));
                        }
                        // The generic lookup runs even after one of the special cases above; if it
                        // fails, the exception is caught below, and any sections already added for
                        // this name stay in the result.
                        Object serverInfo = getMBeanInfo(jmxName, attrName);
                        final String value = mapValue(attrName, serverInfo);
                        result.add(new DefaultXmlReportSection(attrName, attrName, value, false, attrName, true));
                    } catch (Exception e) {
                    // if the attribute is not supported
                    }
                }
            }
            return result;
    }

    /**
     * Reads a value from the local platform MBean server: first as a no-argument operation named
     * operation, then as an attribute of that name. A malformed JMX name and every unrecovered
     * failure turn into an IllegalArgumentException, which callers catch.
     */
    private static Object getMBeanInfo(String jmxName, String operation) {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName;
        try {
            objectName = new ObjectName(jmxName);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
        // invoke with null parameter and signature arrays calls an operation that takes no
        // arguments.
        try {
            return mbs.invoke(objectName, operation, null, null);
        } catch (Exception e) {
            // Only an MBeanException or a ReflectionException triggers the attribute fallback, for
            // example when operation names an attribute such as "Uptime" rather than an operation;
            // other exceptions such as InstanceNotFoundException go straight to the rethrow below.
            if (e instanceof MBeanException || e instanceof ReflectionException) {
                try {
                    return mbs.getAttribute(objectName, operation);
                } catch (Exception e1) {
                    throw new IllegalArgumentException(e);
                }
            }
            // The cause kept in the rethrow is the first exception, also when the fallback itself
            // failed.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Turns a JMX value into display text by its runtime type: thread info arrays, primitive long,
     * int and double arrays, boxed and String arrays, single strings and numbers, maps (tabular
     * data), sets, and anything else through String.valueOf; null ends up as "null".
     */
    private static String mapValue(final String attrName, Object serverInfo) {
        // Each non-null ThreadInfo becomes one line with its newlines removed, followed by a long
        // dashed separator line; null entries are left out.
        if (serverInfo instanceof ThreadInfo[]) {
            StringBuilder buffer = new StringBuilder();
            ThreadInfo[] value = (ThreadInfo[]) serverInfo;
            for (ThreadInfo o : value) {
                if (o != null) {
                    final String str = o.toString().replaceAll("\n", "");
                    buffer.append(str).append("\n--------------------------------------------------------------------------------------------------------------------\n");
                }
            }
            serverInfo = buffer.toString();
        } else if (serverInfo instanceof long[]) {
            StringBuilder buffer = new StringBuilder();
            long[] value = (long[]) serverInfo;
            int valueLength = value.length;
            for (int i = 0; i < valueLength; i++) {
                // The int[] and double[] branches below use the same grouping of 20 values per
                // line.
                if (i % 20 == 0) {
                    buffer.append('\n');
                }
                long o = value[i];
                buffer.append(o).append(", ");
            }
            serverInfo = buffer.toString();
        } else if (serverInfo instanceof int[]) {
            StringBuilder buffer = new StringBuilder();
            int[] value = (int[]) serverInfo;
            int valueLength = value.length;
            for (int i = 0; i < valueLength; i++) {
                if (i % 20 == 0) {
                    buffer.append('\n');
                }
                int o = value[i];
                buffer.append(o).append(", ");
            }
            serverInfo = buffer.toString();
        } else if (serverInfo instanceof double[]) {
            StringBuilder buffer = new StringBuilder();
            double[] value = (double[]) serverInfo;
            int valueLength = value.length;
            for (int i = 0; i < valueLength; i++) {
                if (i % 20 == 0) {
                    buffer.append('\n');
                }
                double o = value[i];
                buffer.append(o).append(", ");
            }
            serverInfo = buffer.toString();
        } else if (serverInfo instanceof String[] || serverInfo instanceof Long[] || serverInfo instanceof Integer[] || serverInfo instanceof Double[]) {
            StringBuilder buffer = new StringBuilder();
            Object[] value = (Object[]) serverInfo;
            for (Object o : value) {
                buffer.append(o).append('\n');
            }
            serverInfo = buffer.toString();
        } else if (serverInfo instanceof String || serverInfo instanceof Long || serverInfo instanceof Integer || serverInfo instanceof Double) {
            if ("Uptime".equals(attrName)) {
                serverInfo = TimeUtil.printDuration(serverInfo);
            } else if ("StartTime".equals(attrName)) {
                // FastDateFormat.format accepts a Long as milliseconds since the epoch, which is
                // how the runtime MXBean reports the JVM start time.
                serverInfo = FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.FULL, Locale.ENGLISH).format(serverInfo);
            } else {
                serverInfo = String.valueOf(serverInfo);
            }
        } else if (serverInfo instanceof Map) {
            final Map<Object, Object> tabularData = (Map) serverInfo;
            final SortedMap<String, String> tableData = new TreeMap<String, String>();
            for (Map.Entry<Object, Object> entry : tabularData.entrySet()) {
                Object value = entry.getValue();
                // Both paths below add each pair with put, so a repeated key keeps only its last
                // value.
                if (value instanceof CompositeData) {
                    CompositeData compositeData = (CompositeData) value;
                    @SuppressWarnings("unchecked") final Collection<Object> values = (Collection<Object>) compositeData.values();
                    if (values instanceof TreeMap) {
                        final TreeMap<Object, Object> treeMap = (TreeMap) values;
                        for (Map.Entry<Object, Object> treeEntry : treeMap.entrySet()) {
                            final Object key = treeEntry.getKey();
                            final Object treeEntryValue = treeEntry.getValue();
                            tableData.put(key.toString(), treeEntryValue.toString());
                        }
                    } else {
                        // Row values are read two at a time as key and value, so a row with values
                        // [a, b] becomes "a = b"; an odd last value has no partner and is dropped.
                        final Iterator<?> iterator = values.iterator();
                        while (iterator.hasNext()) {
                            final String key = iterator.next().toString();
                            // This check stops an odd value count from calling next past the end.
                            if (iterator.hasNext()) {
                                tableData.put(key, iterator.next().toString());
                            }
                        }
                    }
                }
            }

            // One line per sorted pair in the form "key = value", each ending in a space and a
            // newline.
            final StringBuilder buffer = new StringBuilder();
            for (Map.Entry<String, String> tableEntry : tableData.entrySet()) {
                buffer.append(tableEntry.getKey());
                buffer.append(" = ");
                buffer.append(tableEntry.getValue());
                buffer.append(" \n");
            }
            serverInfo = buffer.toString();
        } else if(serverInfo instanceof Set){

            final StringBuilder buffer = new StringBuilder();
            final Set value = (Set) serverInfo;
            for (Object o : value) {
                buffer.append(o).append('\n');
            }
            serverInfo = buffer.toString();
        } else {
            serverInfo = String.valueOf(serverInfo);
        }
        return (String) serverInfo;
    }

    /**
     * Only the four summary counters of the local ThreadMXBean; the thread dump itself comes from
     * getThreadingData.
     */
    private static ReportSection getThreadData() {
        final List<ReportSection> subSections = new ArrayList<ReportSection>();

        final ReportSection threadMxBeanSection = new DefaultXmlReportSection("Thread Info", "ThreadInfo", true, "threadinfo");
        subSections.add(threadMxBeanSection);

        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        final int threadCount = threadMXBean.getThreadCount();
        final int daemonThreadCount = threadMXBean.getDaemonThreadCount();
        final int peakThreadCount = threadMXBean.getPeakThreadCount();
        final long totalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();

        threadMxBeanSection.addSubSection(new DefaultXmlReportSection("ThreadCount", "ThreadCount", String.valueOf(threadCount),
                false, "ThreadCount"));
        threadMxBeanSection.addSubSection(new DefaultXmlReportSection("DaemonThreadCount", "DaemonThreadCount", String.valueOf(daemonThreadCount),
                false, "DaemonThreadCount"));
        threadMxBeanSection.addSubSection(new DefaultXmlReportSection("PeakThreadCount", "PeakThreadCount", String.valueOf(peakThreadCount),
                false, "PeakThreadCount"));
        threadMxBeanSection.addSubSection(new DefaultXmlReportSection("TotalStartedThreadCount", "TotalStartedThreadCount", String.valueOf(totalStartedThreadCount),
                false, "TotalStartedThreadCount"));


        return new DefaultXmlReportSection("Thread Info", subSections, "SUBSECTION", true, "threadinfo");
    }

    /**
     * Reduces the current process CPU load to a run state; if ProcessCpuLoad.createInstance
     * returns null, the section holds no entry.
     */
    private static ReportSection getCpuLoad() {
        final List<ReportSection> subSections = new ArrayList<ReportSection>();
        final ReportSection reportSection = new DefaultXmlReportSection("CpuLoad", "CpuLoad", true, "CpuLoad");
        subSections.add(reportSection);

        // The returned instance is checked for null before use, so the section is still built when
        // no load value can be obtained.
        final ProcessCpuLoad<?> instance = ProcessCpuLoad.createInstance();
        if (instance != null) {
            final int cpuLoad = instance.getCPULoad();
            final ClusterManager.RunState runState = cpuLoad2state(cpuLoad);
            reportSection.addSubSection(new DefaultXmlReportSection("CpuLoad", "CpuLoad", runState.name(), false, "CpuLoad"));
        }

        return new DefaultXmlReportSection("CpuLoad", subSections, "SUBSECTION", true, "CpuLoad");
    }

    /**
     * Threshold at 10: a load of 9 gives IDLE and a load of 10 or more gives BUSY.
     */
    private static ClusterManager.RunState cpuLoad2state(final int cpuLoad) {
        return (cpuLoad < 10) ? ClusterManager.RunState.IDLE : ClusterManager.RunState.BUSY;
    }

    /**
     * Client Runtime MBean data; getManagerMBeanData reflects on the runtime class of the
     * RuntimeMXBean, and "Uptime" and "StartTime" get their special formatting in mapValue.
     */
    private ReportSection getRuntimeData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(getManagerMBeanData("Runtime", ManagementFactory.getRuntimeMXBean().getClass()));

        return new DefaultXmlReportSection("Runtime", subSections, "SUBSECTION", true, "Runtime");
    }

    /**
     * Server Runtime data; the server is asked for "java.lang:type=Runtime" by the interface name
     * RuntimeMXBean.
     */
    private ReportSection getServerRuntimeData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(getServerManagerMBeanData("Runtime", "RuntimeMXBean"));

        return new DefaultXmlReportSection("Server-Runtime", subSections, "SUBSECTION", true, "Server-Runtime");
    }

    private ReportSection getThreadingData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(getManagerMBeanData("Threading", ManagementFactory.getThreadMXBean().getClass()));

        return new DefaultXmlReportSection("Threading", subSections, "SUBSECTION", true, "Threading");
    }

    private ReportSection getServerThreadingData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(getServerManagerMBeanData("Threading", "ThreadMXBean"));

        return new DefaultXmlReportSection("Server-Threading", subSections, "SUBSECTION", true, "Server-Threading");
    }

    private ReportSection getClassloadingData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(getManagerMBeanData("ClassLoading", ManagementFactory.getClassLoadingMXBean().getClass()));

        return new DefaultXmlReportSection("Classloading", subSections, "SUBSECTION", true, "Classloading");
    }

    private ReportSection getServerClassloadingData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(getServerManagerMBeanData("ClassLoading", "ClassLoadingMXBean"));

        return new DefaultXmlReportSection("Server-Classloading", subSections, "SUBSECTION", true, "Server-Classloading");
    }

    /**
     * The connection is cast to AbstractServerConnection to reach the web server manager, so this
     * builder expects that connection type.
     */
    private ReportSection getWebserverData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        final Connection connection = _host.getConnection();
        final WebServerManager webServerManager =
                ((AbstractServerConnection) connection).getManager(WebServerManager.class);
        // One entry per web server handler, with its instance name as label and id and its web app
        // directory as value.
        for (WebServerHandler webServerHandler : webServerManager.getWebServerHandlers(connection)) {
            subSections.add(new DefaultXmlReportSection(webServerHandler.getInstanceName(), "webserverentry", webServerHandler.getWebAppDir(), true, webServerHandler.getInstanceName()));
        }
        return new DefaultXmlReportSection("Webserver", subSections, "SUBSECTION", true, "webserver");
    }

    /**
     * Client heap figures from Runtime in megabytes with exactly two decimals: used is total minus
     * free, committed is the total, max is the configured limit.
     */
    private static ReportSection getMemData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        final ReportSection mem = new DefaultXmlReportSection("Memory", "MEMORY", true, "memory");
        subSections.add(mem);

        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        // Runtime.maxMemory returns Long.MAX_VALUE when there is no limit; that case is shown as
        // "??" below.
        final long maxMem = Runtime.getRuntime().maxMemory();
        final double commitedMem = Runtime.getRuntime().totalMemory();
        final double freeMem = Runtime.getRuntime().freeMemory();

        // Used memory counts what is taken in the committed heap; for example a committed 512 MiB
        // with 256 MiB free gives 268435456 bytes, shown as "256.00 Mbyte" once divided by 1048576
        // (1024 × 1024).
        final double usedMem = commitedMem - freeMem;
        final ReportSection memUsed = new DefaultXmlReportSection("Memory Used", "MEMUSED",
                nf.format(usedMem / 1048576.0) + " Mbyte", false, "memused");
        // The "Memory Max" label is paired with the id "MEMALLOCATED", which other code may look
        // up by that id.
        final ReportSection memMax = new DefaultXmlReportSection("Memory Max", "MEMALLOCATED",
                (maxMem == Long.MAX_VALUE ? "??" : nf.format(maxMem / 1048576.0) + " Mbyte"), false, "memalloc");
        final ReportSection memCommited = new DefaultXmlReportSection("Memory Commited", "MEMCOMMITED",
                nf.format(commitedMem / 1048576.0) + " Mbyte", false, "memcommited");
        mem.addSubSection(memUsed);
        mem.addSubSection(memCommited);
        mem.addSubSection(memMax);

        return new DefaultXmlReportSection("Memory", subSections, "SUBSECTION", true, "memory");
    }

    /**
     * General section: client and server versions, licensee, local host name and IP, server
     * address, the server's symbolic host name and modified feature switches, Java and OS details,
     * a short memory summary and the two static timing values.
     */
    private ReportSection getCommonData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ClientVersion"),
                "CLIENTVERSION", VersionManager.getVersionWithRevision(), false, "client_version"));
        subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_Licensee"), "LICENSEE", getServerManager().getLicenseUser(), false, "licensee"));
        subSections.add(new DefaultXmlReportSection("Hostname", "HOSTNAME", getHostname(), false, "hostname"));
        subSections.add(new DefaultXmlReportSection("IP", "IP", getIp(), false, "ip"));
        subSections.add(new DefaultXmlReportSection("Server", "SERVER", getConnectionParams(), false, "server"));
        // These values come from the server manager, so getServerManager must reach a live
        // connection for the section to be built.
        subSections.add(new DefaultXmlReportSection("Symbolicname", "SYMBOLICNAME", getServerManager().getProperty("SYMBOLIC_HOSTNAME"), false, "symbolicname"));
        subSections.add(new DefaultXmlReportSection("Server Version", "SERVERVERSION", getServerManager().getServerVersionString() + '#' + getServerManager().getLicenseId(), false, "server_version"));
        subSections.add(new DefaultXmlReportSection("Modified Feature Switches", "FEATURESWITCHES", TsFeatures.featureSwitchesToString(getServerManager().getModifiedFeatureSwitches()), false, "modified_feature_switches"));
        subSections.add(new DefaultXmlReportSection("Java version", "JVM", OsUtil.getJavaVersion() + ' ' + OsUtil.getArchDataModel() + "bit " +
                OsUtil.getJvmVendor(), false, "java_version"));
        subSections.add(new DefaultXmlReportSection("Operating system", "OS", OsUtil.getOSName() + ' ' + OsUtil.getOSVersion() + ' ' +
                OsUtil.getOSArch(), false, "os"));

        // Same two-decimal format and megabyte conversion as getMemData; here "allocated" means
        // the configured maximum, again with "??" for no limit.
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        final long maxMemory = Runtime.getRuntime().maxMemory();
        final double totalMem = Runtime.getRuntime().totalMemory();
        final double freeMem = Runtime.getRuntime().freeMemory();

        final double usedMem = totalMem - freeMem;
        final ReportSection memSection = new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_Memory"), "MEM", false, "mem");
        subSections.add(memSection);

        final ReportSection memUsed = new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_MemoryUsed"), "USED",
                nf.format(usedMem / 1048576.0) + " Mbyte", false, "used");
        final ReportSection memAlloc = new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_MemoryAllocated"), "ALLOCATED",
                (maxMemory == Long.MAX_VALUE ? "??" : nf.format(maxMemory / 1048576.0) + " Mbyte"), false, "alloc");
        memSection.addSubSection(memUsed);
        memSection.addSubSection(memAlloc);

        // The static values are shown as last set through the setters, or 0.00 when no setter was
        // called.
        subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ProjectLoadingTime"), "PLOADTIME",
                nf.format(_projectLoadDuration) + " s", false, "ploadtime"));
        subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ConnectionSpeed"), "CSPEED",
                nf.format(_connectionSpeed) + " kbyte/s", false, "cspeed"));

        return new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_CommonSection"), subSections, "SUBSECTION", true, "common");
    }

    /**
     * Project name and content lock setting appear only when the host has a project; the user name
     * and both group lists are added in every case.
     */
    private ReportSection getProjectUserData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        final Project project = _host.getProject();

        // Without a project, this method still calls getGroups and getExternalGroups below, which
        // read the project from the host.
        if (project != null) {
            subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_Projekt"), "PROJECT", project.getName(), false, "project"));
            subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.admin.gui.ProjectOptions_useExplicitContentLocks"), "EXPLICIT_CONTENT_LOCKS", String.valueOf(project.getUseServerLockForDataset()), false, "explicit_content_locks"));
        }
        // getUser goes through the host's user service; a null user would make this line throw.
        subSections.add(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_User"), "USER", getUser().getLoginName(), false, "user"));
        ReportSection projectGroups = new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_Groups"), "GRUPPEN", false, "groups");
        subSections.add(projectGroups);
        projectGroups.addSubSection(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_Groups"), "PROJECT", getGroups(), false, "project_groups"));
        projectGroups.addSubSection(new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_External"), "EXTERNAL", getExternalGroups(), false, "external"));
        return new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ProjectUserSection"), subSections, "SUBSECTION", true, "project_user");
    }

    /**
     * Client user settings, each shown by getProperty as "key: value" or "key: N/A (default: ...)"
     * when the user bindings have no entry for the key.
     */
    private ReportSection getClientConfigData() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();

        subSections.add(new DefaultXmlReportSection("Show-tree-info", "SHOW_TREE_INFO", getProperty("show-tree-info", "yes"), false));
        subSections.add(new DefaultXmlReportSection("JC Use local for form", "JC_USE_LOCAL_FOR_FORM", getProperty("jc.useLocalForForm", "no"), false));
        subSections.add(new DefaultXmlReportSection("JC open tabs in background", "JC_OPEN_TABS_IN_BACKGROUND", getProperty("jc.openTabsInBackground", "no"), false));
        subSections.add(new DefaultXmlReportSection("JC initial sync new tabs", "JC_INITIAL_SYNC_NEW_TABS", getProperty("jc.initialSyncNewTabs", "yes"), false));
        subSections.add(new DefaultXmlReportSection("JC save tabs on exit", "JC_SAVE_TABS_ON_EXIT", getProperty("jc.saveTabsOnExit", "yes"), false));
        subSections.add(new DefaultXmlReportSection("Inline contents preview user setting", "INLINE_PREVIEW_USER_SETTING", getProperty("showInlinePreview", "yes"), false));
        subSections.add(new DefaultXmlReportSection("Inline media preview user setting", "INLINE_MEDIA_PREVIEW_USER_SETTING", getProperty("showMediaInlinePreview", "yes"), false));
        subSections.add(new DefaultXmlReportSection("Applications in additional frame", "APPLICATIONS_IN_ADDITIONAL_FRAME", getProperty("inlinePreviewInAdditionalFrame", "no"), false));
        subSections.add(new DefaultXmlReportSection("Inline preview follow control", "INLINE_PREVIEW_FOLLOW_CONTROL", getProperty("inlinePreviewFollowControl", "BOTH"), false));
        subSections.add(new DefaultXmlReportSection("Follow extern browser user setting", "FOLLOW_EXTERN_BROWSER_USER_SETTING", getProperty("followBrowser", "no"), false));
        subSections.add(new DefaultXmlReportSection("JC save reuse frame bounds", "JC_SAVE_REUSE_FRAME_BOUNDS", getProperty("jc.save_reuse_frame_bounds", "yes"), false));
        subSections.add(new DefaultXmlReportSection("JC save reuse divider locations", "JC_SAVE_REUSE_DIVIDER_LOCATIONS", getProperty("jc.save_reuse_divider_locations", "yes"), false));
        subSections.add(new DefaultXmlReportSection("JC restore saved tabs on start", "JC_RESTORE_SAVED_TABS_ON_START", getProperty("jc.restoreTabsOnStart", "yes"), false));
        subSections.add(new DefaultXmlReportSection("Application Zoom level", "APP_ZOOM_LEVEL", getProperty("jc.browserScaleFactor", ""), false));

        // These are the client's own modified feature switches, whereas getCommonData reports
        // those of the server.
        subSections.add(new DefaultXmlReportSection("Modified Feature Switches", "FEATURESWITCHES", TsFeatures.featureSwitchesToString(TsFeatures.modifiedFeatureSwitches()), false, "modified_feature_switches"));

        return new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ClientConfigSection"), subSections, "SUBSECTION", true, "client_config");
    }

    /**
     * For each application setting, the project-level value from ClientUtil is shown next to the
     * value UserSettingsModel evaluates from project and user bindings, so differences between
     * them are visible.
     */
    private ReportSection getProjectApplicationSettings() {
        List<ReportSection> subSections = new ArrayList<ReportSection>();
        Project project = _host.getProject();

        // The model is built from the current user's bindings, so the "evaluated" entries reflect
        // that user's settings.
        final UserSettingsModel userSettingsModel =  new UserSettingsModel(getUserBindings());

        subSections.add(new DefaultXmlReportSection("content inline preview project:active", "CONTENT_INLINE_PREVIEW_ACTIVE_PROJECT", String.valueOf(ClientUtil.isContentsInlinePreviewActivated(project)), false));
        subSections.add(new DefaultXmlReportSection("content inline preview evaluated:active (project,user)", "CONTENT_INLINE_PREVIEW_EVALUATED", String.valueOf(userSettingsModel.isInlineContentsPreviewActive(project)), false));
        subSections.add(new DefaultXmlReportSection("content highlighting control project:adjustable", "CONTENT_HIGHLIGHTING_ADJUSTABLE_PROJECT", String.valueOf(ClientUtil.isInlinePreviewControlAdjustable(project)), false));
        subSections.add(new DefaultXmlReportSection("content highlighting control project", "CONTENT_HIGHLIGHTING_PROJECT", String.valueOf(ClientUtil.getInlinePreviewControlOption(project)), false));
        subSections.add(new DefaultXmlReportSection("content highlighting control evaluated (project,user)", "CONTENT_HIGHLIGHTING_EVALUATED", String.valueOf(userSettingsModel.getInlinePreviewControlOption(project)), false));

        subSections.add(new DefaultXmlReportSection("media inline preview project:active", "MEDIA_INLINE_PREVIEW_ACTIVE_PROJECT", String.valueOf(ClientUtil.isMediaInlinePreviewActivated(project)), false));
        subSections.add(new DefaultXmlReportSection("media inline preview evaluated:active (project,user)", "MEDIA_INLINE_PREVIEW_EVALUATED", String.valueOf(userSettingsModel.isInlineMediaPreviewActive(project)), false));
        subSections.add(new DefaultXmlReportSection("media inline preview - browser engine file extensions", "BROWSER_ENGINE_FILE_EXTENSIONS", String.valueOf(ClientUtil.getBrowserEngineFileExtensions(project)), false));
        subSections.add(new DefaultXmlReportSection("media inline preview - text editor file extensions", "TEXT_EDITOR_FILE_EXTENSIONS", String.valueOf(ClientUtil.getTextEditorFileExtensions(project)), false));
        subSections.add(new DefaultXmlReportSection("media inline preview - graphics engine file extensions", "GRAPHICS_ENGINE_FILE_EXTENSIONS", String.valueOf(ClientUtil.getGraphicsEngineFileExtensions(project)), false));
        subSections.add(new DefaultXmlReportSection("media inline preview - media player file extensions", "MEDIA_PLAYER_FILE_EXTENSIONS", String.valueOf(ClientUtil.getMediaPlayerFileExtensions(project)), false));

        // A negative width, for example -1, is shown as "no restriction"; 0 or more is shown as
        // the number.
        final int appWidth = project.getMaximumApplicationWidth();
        subSections.add(new DefaultXmlReportSection("maximum app center width", "APPLICATION_WIDTH_PROJECT", appWidth > -1 ? String.valueOf(appWidth) : "no restriction", false));

        subSections.add(new DefaultXmlReportSection("zoom level project:adjustable", "APP_ZOOM_LEVEL_ADJUSTABLE_PROJECT", String.valueOf(ClientUtil.isZoomLevelAdjustable(project)), false));
        subSections.add(new DefaultXmlReportSection("zoom level project", "APP_ZOOM_LEVEL_PROJECT", String.valueOf(ClientUtil.getDefaultZoomLevel(project)), false));

        subSections.add(new DefaultXmlReportSection("graphics engine project:active", "GRAPHICS_ENGINE_ACTIVE_PROJECT", String.valueOf(ClientUtil.isGraphicsEngineActive(project)), false));

        return new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ApplicationIntegrationProjectSetting"), subSections, "SUBSECTION", true, "application_project_settings");
    }

    /**
     * One entry per application tab, for example "type=Foo, selected=true,
     * licenseState[identifier=x, registered=true, demo=false, extraTab=false, url-count=2]"; a
     * missing type gives "unknown" and a missing status gives "unknown license state" inside the
     * brackets.
     */
    private ReportSection getApplicationTabData(final ApplicationTabsModelProvider appTabModelProvider) {
        final List<ReportSection> subSections = new ArrayList<ReportSection>();
        final List<ApplicationTabInfo> applicationTabsModel = appTabModelProvider.getApplicationTabsModel();
        for (ApplicationTabInfo applicationTabInfo : applicationTabsModel) {
            final ClientApplicationManager.AppTabRegisterStatus status = applicationTabInfo.getRegisterStatus();
            final StringBuilder content = new StringBuilder();
            content.append("type=");
            final ApplicationType<?, ?> applicationType = applicationTabInfo.getApplicationType();
            // Only the part after the last dot of the type name is shown, so "a.b.Foo" gives
            // "Foo"; a name without a dot is shown whole.
            if (applicationType != null) {
                final String name = applicationType.name();
                final int lastDot = name.lastIndexOf('.');
                if (lastDot > -1 && lastDot < name.length()) {
                    content.append(name.substring(lastDot + 1));
                } else {
                    content.append(name);
                }
            } else {
                content.append("unknown");
            }
            content.append(", selected=").append(applicationTabInfo.isSelected());
            content.append(", licenseState[");
            if (status != null) {
                content.append("identifier=").append(status.getIdentifier());
                content.append(", registered=").append(status.isRegistered());
                content.append(", demo=").append(status.isDemo());
                content.append(", extraTab=").append(status.isExtra());

                // The URL count is added only when it is positive and only when a register status
                // exists.
                final int urlCount = applicationTabInfo.getRegisteredUrlsCount();
                if (urlCount > 0) {
                    content.append(", url-count=").append(urlCount);
                }
            } else {
                content.append("unknown license state");
            }

            content.append(']');
            subSections.add(new DefaultXmlReportSection(applicationTabInfo.getName(), "APPLICATION_TAB", content.toString(), false));
        }

        return new DefaultXmlReportSection(getI18n("fs-resource.fs.client.report.SystemReport_ApplicationTabDataSection"), subSections, "SUBSECTION", true, "application_tabs");
    }

    /**
     * Formats the server address as "host:port (HTTP)" or "host:port (Socket)" according to the
     * connection mode.
     */
    private String getConnectionParams() {
        final Connection connection = getConnection();
        // Only the HTTP and socket modes are known here; any other mode is shown with the
        // host alone and no port.
        switch(connection.getMode()) {
            case ConnectionManager.HTTP_MODE:
                return connection.getHost() + ':' + connection.getPort() + " (HTTP)";
            case ConnectionManager.SOCKET_MODE:
                return connection.getHost() + ':' + connection.getPort() + " (Socket)";
            default:
                return connection.getHost() + " (unknown)";
        }
    }

    /**
     * Lists every group of the current user in the current project as "name (ID=id)", joined by ",
     * "; a user with no groups gives an empty string.
     */
    private String getGroups() {
        StringBuilder buf = new StringBuilder();
        List<Group> list = getProject().getGroups(getUser());
        for (Group group : list) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(group.getName()).append(" (ID=").append(group.getId()).append(')');
        }
        return buf.toString();
    }

    /**
     * Same format as getGroups, but only groups flagged as external are kept; the separator is
     * added only once the buffer already holds a group.
     */
    private String getExternalGroups() {
        StringBuilder buf = new StringBuilder();
        List<Group> list = getProject().getGroups(getUser());
        for (Group group : list) {
            if (group.isExternal()) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(group.getName()).append(" (ID=").append(group.getId()).append(')');
            }
        }
        return buf.toString();
    }

    /**
     * Returns "property: value" from the user bindings; for example a missing "show-tree-info"
     * with default "yes" gives "show-tree-info: N/A (default: yes)", while a missing key with a
     * null default gives "property: null".
     */
    public String getProperty(final String property, String defaultValue) {
        final StringBuilder buf = new StringBuilder();
        String value = getUserBindings().get(property);
        if (defaultValue != null && value == null) {
            value = "N/A (default: " + defaultValue + ')';
        }
        return buf.append(property).append(": ").append(value).toString();
    }

    private Project getProject() {
        return getHost().getProject();
    }

    /**
     * Both branches fetch the ServerManager from the host's connection; the cast depends on
     * whether the connection is a ConnectionImpl or otherwise a ServerConnection.
     */
    private ServerManager getServerManager() {
        final Connection connection = getConnection();
        if (connection instanceof ConnectionImpl) {
            return ((ConnectionImpl) connection).getManager(ServerManager.class);
        } else {
            return ((ServerConnection) connection).getManager(ServerManager.class);
        }
    }

    private Connection getConnection() {
        return getHost().getConnection();
    }

    private Map<String, String> getUserBindings() {
        return getUser().getUserBindings();
    }

    /**
     * Gives the user's real name in parentheses, or the localized "unknown" text when there is no
     * user.
     */
    @findbugs.SuppressWarnings("UPM_UNCALLED_PRIVATE_METHOD")
    private String getAuthor() {
        User user = getUser();
        return '(' + (user != null ? user.getRealname() : getResourceBundle().getString("fs-resource.global_Unknown")) + ')';
    }

    private User getUser() {
        return getHost().getUserService().getUser();
    }

    /**
     * Each call runs createData again, adding a new top-level section to _sections, and then
     * returns that collection.
     */
    @Override
    public List<ReportSection> get() {
        createData();
        return _sections;
    }

    /**
     * Static, so the value applies to every later report in this JVM until it is set again.
     */
    public static void setProjectLoadDuration(double projectLoadDuration) {
        SystemData._projectLoadDuration = projectLoadDuration;
    }

    /**
     * Static like the project load duration; the report shows it with the unit "kbyte/s".
     */
    public static void setConnectionSpeed(double connectionSpeed) {
        SystemData._connectionSpeed = connectionSpeed;
    }

    /**
     * Supplies the list of application tabs for the report; it is consulted only when createData
     * runs.
     */
    public interface ApplicationTabsModelProvider {
        List<ApplicationTabInfo> getApplicationTabsModel();
    }

    /**
     * Registers the provider for all instances; passing null turns the application tab section off
     * again.
     */
    public static void setApplicatonTabModelProvider(final ApplicationTabsModelProvider provider) {
        APP_TAB_MODEL_PROVIDER = provider;
    }

    /**
     * Address of the local host as InetAddress resolves it; any failure, such as a host name that
     * cannot be resolved, gives "(undetermined)".
     */
    private static String getIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ignore) {
            return "(undetermined)";
        }
    }

    /**
     * Host name of the local machine, with the same "(undetermined)" fallback as getIp on any
     * exception.
     */
    private static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignore) {
            return "(undetermined)";
        }
    }
}
