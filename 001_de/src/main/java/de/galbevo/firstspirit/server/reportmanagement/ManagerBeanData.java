/*
 * Builds a "Server Manager Information" report section that lists, for a fixed set of server
 * manager MBean interfaces, the current value of every parameterless get-method attribute. get()
 * calls createData(), which calls getManagerMBeanData once per manager class. getManagerMBeanData
 * finds getters by reflection, and createMBeanSection reads each value from the ServerManager by
 * JMX name and formats it with ServerInformationData.mapValue. Each call to get() builds the data
 * again and appends a new section to the inherited _sections list.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.firstspirit.content.ContentManagerImpl;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.Data;
import de.galbevo.firstspirit.report.DefaultXmlReportSection;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.server.ExecutionManagerImpl;
import de.galbevo.firstspirit.server.LockManagerImpl;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerManagerImpl;
import de.galbevo.firstspirit.server.action.ServerActionManagerImpl;
import de.galbevo.firstspirit.server.event.EventManagerImpl;
import de.galbevo.firstspirit.server.io.DiscoveryManagerImpl;
import de.galbevo.firstspirit.server.io.NIOSocketServer;
import de.galbevo.firstspirit.server.mediamanagement.MediaManagerImpl;
import de.galbevo.firstspirit.server.module.ModuleManagerImpl;
import de.galbevo.firstspirit.server.module.ServiceManagerImpl;
import de.galbevo.firstspirit.server.reference.ReferenceManagerImpl;
import de.galbevo.firstspirit.server.search.SearchManagerImpl;
import de.galbevo.firstspirit.server.sessionmanagement.SessionManagerImpl;
import de.galbevo.firstspirit.storage.CacheSizeManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Server manager information.
 */
public class ManagerBeanData extends Data {

  private final ServerInformation _serverInformation;
  private final ManagerHost _managerHost;

  public ManagerBeanData(ManagerHost managerHost, ServerInformation serverInformation) {
    super(null);
    _serverInformation = serverInformation;
    _managerHost = managerHost;
  }

  /**
   * Sixteen managers in a fixed order; each name string is both the subsection title and the type
   * key of the JMX name, so it has to match the name the manager's MBean is registered under.
   */
  private void createData() {
    final List<ReportSection> subSections = new ArrayList<ReportSection>();
    subSections.add(getManagerMBeanData("SessionManager", SessionManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ExecutionManager", ExecutionManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("EventManager", EventManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("CacheSizeManager", CacheSizeManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ContentManager", ContentManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("DiscoveryManager", DiscoveryManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("LockManager", LockManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("MediaManager", MediaManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ModuleManager", ModuleManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("NIOSocketServer", NIOSocketServer.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ReferenceManager", ReferenceManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ReportingManager", ReportingManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("SearchManager", SearchManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ServerActionManager", ServerActionManagerImpl.ManagerMBean.class));
    subSections.add(getManagerMBeanData("ServerManager", ServerManagerImpl.ServerManagerMBean.class));
    subSections.add(getManagerMBeanData("ServiceManager", ServiceManagerImpl.ManagerMBean.class));
    // Wraps all manager subsections in one top-level section with the id "servermanagerinfo".
    final ReportSection section = new DefaultXmlReportSection("Server Manager Information", subSections, "SECTION", true, "servermanagerinfo");
    _sections.add(section);
  }

  private ReportSection getManagerMBeanData(String name, Class<?> managerMBeanClass) {
    final List<ReportSection> subSections = new ArrayList<ReportSection>();
    // For example, "SessionManager" becomes "de.galbevo.firstspirit.manager:type=SessionManager".
    final String jmxName = "de.galbevo.firstspirit.manager:type=" + name;
    // getDeclaredMethods returns only the methods declared by this interface, not inherited ones,
    // in no guaranteed order, so attribute order may vary between runs.
    final Method[] methods = managerMBeanClass.getDeclaredMethods();
    for (final Method method : methods) {
      final String methodName = method.getName();
      // "getUptime" maps to "Uptime"; a method named just "get", or one without the prefix such as
      // an "is" getter, maps to "" and is skipped.
      final String mbeanMethodName = methodName.startsWith("get") ? methodName.substring(3) : "";
      if (mbeanMethodName.length() > 0 && method.getParameterTypes().length == 0) {
        subSections.add(createMBeanSection(mbeanMethodName, jmxName));
      }
    }
    return new DefaultXmlReportSection(name, subSections, "SUBSECTION", true, name);
  }

  private DefaultXmlReportSection createMBeanSection(String attrName, String jmxName) {
    try {
      // When the lookup or the formatting throws, the exception message, which may be null, is
      // shown as the attribute value instead.
      final Object serverInfo = getServerManager().getServerInfo(jmxName, attrName);
      final String value = ServerInformationData.mapValue(attrName, serverInfo);
      return new DefaultXmlReportSection(attrName, attrName, value, false, attrName, true);
    } catch (Exception e) {
      return new DefaultXmlReportSection(attrName, attrName, e.getMessage(), false, attrName, true);
    }
  }

  @Override
  public List<ReportSection> get() {
    createData();
    return _sections;
  }

  private ServerManager getServerManager() {
    return _managerHost.getManager(ServerManager.class);
  }
}
