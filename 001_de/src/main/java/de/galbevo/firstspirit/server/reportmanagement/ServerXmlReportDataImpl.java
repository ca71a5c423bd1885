/*
 * Gathers the report sections that describe the running server for an XML report. collect builds a
 * fresh list on each call and appends sections in a fixed order: server information and modules,
 * manager beans, collected trace entries, server configuration, server logs, and finally tracking
 * data. The tracking step looks up services at call time and may fail; the earlier sections are
 * then still returned.
 */
package de.galbevo.firstspirit.server.reportmanagement;

import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.report.ExceptionCollectorEntry;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.report.XmlReportData;
import de.galbevo.firstspirit.report.tracking.TrackingData;
import de.galbevo.firstspirit.report.tracking.TrackingService;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal implementation of XmlReportData, collecting server data.
 *
 */
class ServerXmlReportDataImpl implements XmlReportData {

  private final ManagerHost _host;
  private final ServerInformation _serverInformation;
  private final List<ModuleInformation> _modulesInformation;
  private final List<ExceptionCollectorEntry> _logEntries;

  /**
   * Stores the given references without checks; none of them is read until collect runs.
   */
  ServerXmlReportDataImpl(final ManagerHost host, final ServerInformation serverInformation, final List<ModuleInformation> moduleInfos, final List<ExceptionCollectorEntry> entries) {
    _host = host;
    _logEntries = entries;
    _serverInformation = serverInformation;
    _modulesInformation = moduleInfos;
  }

  public List<ReportSection> collect() {
    final List<ReportSection> sections = new ArrayList<ReportSection>();

    sections.addAll(new ServerInformationData(_host, _serverInformation, _modulesInformation).get());
    sections.addAll(new ManagerBeanData(_host, _serverInformation).get());
    sections.addAll(new ServerTraceData(_logEntries).get());
    sections.addAll(new ServerConfigData(_host).get());
    sections.addAll(new ServerLogData(_host).get());
    final TrackingService trackingService;

    // Getting the ServiceManager, the service locator or the tracking service can fail. Each of
    // the three caught exceptions only prints a line to standard output and leaves out the
    // tracking section.
    try {
      final ServiceManager serviceManager = _host.getManager(ServiceManager.class);
      trackingService = serviceManager.getServiceLocator().getService(TrackingService.class);
      sections.addAll(new TrackingData(trackingService).get());
    } catch (final IllegalStateException ise) {
      System.out.println("Could not get tracking service - fs-server is shutting down?");
    } catch (final ServiceNotFoundException snfe) {
      System.out.println("Could not get tracking service - fs-server is shutting down?");
    } catch (final ManagerNotFoundException mnfe) {
      System.out.println("Could not get tracking service - fs-server is shutting down?");
    }

    return sections;
  }

  /**
   * Rebuilds every section on each call instead of caching them.
   */
  @Override
  public List<ReportSection> getSections() {
    return collect();
  }

  @Override
  public boolean isServerData() {
    return true;
  }
}
