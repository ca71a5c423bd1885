/*
 * Serves an admin-only health page in three modes chosen by request parameters. With json it
 * builds a report covering the local server and every server the discovery manager reports,
 * optionally after triggering an update check. With auto it only switches automatic update checks
 * on or off. Otherwise it renders an HTML template. For the report, each server record gets a
 * display name, the records are sorted and the local server is put first. Each record is then
 * flattened into a key/value map that JsonObjects serializes, with license and update status
 * reduced to -1/0/+1 codes by two helpers.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.CombinedServerInformation;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ExtendedServerInformation;
import de.galbevo.firstspirit.manager.HealthManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Administrative servlet that serves multiple functions.
 * <p>
 * When no request parameter is given at all, this servlet prints an overview
 * </p>
 */
public class HealthMonitorServlet extends AdminServlet {

   private static final long serialVersionUID = 1;
   /**
    * Seven days in milliseconds, 604,800,000. getLicenseState adds it to a license end time as a
    * grace period.
    */
   private static final long LICENSE_VALIDITY_TIMEOUT = 7l * 24l * 60l * 60l * 1000l;
   private static final String REQUEST_DOWNLOAD = "download";
   private static final String REQUEST_JSON = "json";
   private static final String REQUEST_CHECK = "check";
   private static final String REQUEST_AUTO = "auto";

   private static final String TEMPLATE = "HealthMonitorServlet";

   /**
    * File name offered to the browser in the Content-Disposition header when the report is
    * downloaded.
    */
   private static final String REPORT_FILENAME = "fs-health-report.json";

   @Override
   public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
      // Nothing is written by doGet itself unless the project-admin check passes.
      if (isProjectAdmin(req, res)) {
         final WebConnection connection = getConnection(req);
         final HealthManager healthManager = connection.getManager(HealthManager.class);
         // json wins over auto: if both are present, auto is ignored. check is only read in json
         // mode, and Boolean.parseBoolean yields false for null or anything but a case-insensitive
         // "true", so the update check runs only for check=true.
         if (getParameter(req, REQUEST_JSON) != null) {
            if (Boolean.parseBoolean(getParameter(req, REQUEST_CHECK))) {
               healthManager.checkForUpdate();
            }
            renderJson(req, res);
         } else if (getParameter(req, REQUEST_AUTO) != null) {
            // Any auto value other than "true" disables automatic checks, and this branch writes
            // no response body.
            healthManager.setCheckAutomatically(Boolean.parseBoolean(getParameter(req, REQUEST_AUTO)));
         } else {
            renderTemplate(req, res);
         }
      }
   }

   private void renderTemplate(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
      // The context stays empty, so the template only gets the resource bundle and the request.
      final Map<String, Object> context = new HashMap<String, Object>();
      initHtmlResponse(res);
      final PrintWriter out = res.getWriter();
      final ExtendedResourceBundle bundle = getResourceBundle(req);
      render(out, TEMPLATE, context, bundle, req);
   }

   private void renderJson(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
      final WebConnection connection = getConnection(req);
      final DiscoveryManager discovery = connection.getManager(DiscoveryManager.class);
      final HealthManager health = connection.getManager(HealthManager.class);

      // fetch server information and keep the server name for later sorting
      final List<CombinedServerInformation> serverList = new ArrayList<CombinedServerInformation>();
      // Copies the discovered entries into a new list, so the sort and the later insert at index 0
      // work on this list and not on the collection discovery returned.
      serverList.addAll(discovery.getExtendedServersInformation());
      // Names are resolved once here so the comparator can look them up instead of re-running the
      // fallback chain on every comparison.
      final Map<CombinedServerInformation, String> serverNames = new HashMap<CombinedServerInformation, String>();
      for (final CombinedServerInformation entry : serverList) {
         serverNames.put(entry, getServerName(req, entry.getServerInfo()));
      }

      // sort servers with extended information first, then by server name
      Collections.sort(serverList, new Comparator<CombinedServerInformation>() {
         @Override
         public int compare(final CombinedServerInformation o1, final CombinedServerInformation o2) {
            // Entries with extended info come before those without, and each group is ordered
            // case-insensitively by name. For example, "beta" (extended), "Alpha" (plain) and
            // "alpha2" (extended) sort to "alpha2", "beta", "Alpha".
            if (o1.getExtendedServerInfo() != null && o2.getExtendedServerInfo() == null) {
               return -1;
            } else if (o1.getExtendedServerInfo() == null && o2.getExtendedServerInfo() != null) {
               return 1;
            }
            return serverNames.get(o1).compareToIgnoreCase(serverNames.get(o2));
         }
      });

      // put user's local server to the front of the table
      final CombinedServerInformation localServer = discovery.getOwnExtendedServerInformation();
      // The local entry is inserted after sorting, so it is always first whatever its name.
      serverList.add(0, localServer);
      // The local entry was not part of the loop that filled serverNames, so its name is added
      // here before the report loop reads the map.
      serverNames.put(localServer, getServerName(req, localServer.getServerInfo()));

      final Map<String, Object> json = new HashMap<String, Object>();
      json.put("checkForUpdateAutomatically", health.isCheckAutomatically());
      final Date lastUpdateTime = health.getLastUpdateTime();
      // 0 stands for "no update check time recorded".
      json.put("checkForUpdateTime", (lastUpdateTime != null) ? lastUpdateTime.getTime() : 0L);
      final List<Map<String, Object>> servers = new ArrayList<Map<String, Object>>();
      for (final CombinedServerInformation information : serverList) {
         final Map<String, Object> map;

         final ServerInformation server = information.getServerInfo();
         map = new HashMap<String, Object>();
         map.put("local", server.isLocal());
         map.put("lastUpdate", server.getTimestamp());
         map.put("serverName", serverNames.get(information));
         // Isolated servers get " (I)" appended, so version "5.2" becomes "5.2 (I)".
         map.put("serverVersion", server.getVersion() + (server.isIsolated() ? " (I)" : ""));
         String serverUrl = server.getUrl();
         if (serverUrl != null) {
            try {
               final URL url = new URL(serverUrl);
               if (StringUtil.isEmpty(url.getHost())) {
                  serverUrl = null;
               }
            } catch (MalformedURLException ignored) {
               serverUrl = null;
            }
         }
         map.put("serverUrl", serverUrl);
         map.put("httpPort", server.getHttpPort());
         // Each server's version is checked against the health manager's update knowledge, giving
         // -1, 0 or 1.
         map.put("updateState", getUpdateState(server));
         map.put("licenseId", server.getLicenseId());
         map.put("licenseType", server.getLicenseType());
         map.put("userSessionCount", server.getUserSessionCount());
         final ExtendedServerInformation extended = information.getExtendedServerInfo();
         // Computed before the null check because getLicenseState maps a missing extended record
         // to 0 itself.
         map.put("licenseState", getLicenseState(extended));
         if (extended != null) {
            map.put("licenseValidTo", extended.getLicenseValidTo());
            map.put("licenseCorporateScope", extended.getLicenseScope() == LicenseManager.LicenseScope.CORPORATE);
            map.put("licenseFeatureClustering", extended.isClusteringLicensed());
            map.put("licenseFeatureWorkflow", extended.isWorkflowLicensed());
            map.put("licenseFeaturePackagepool", extended.isPackagepoolLicensed());
            map.put("licenseFeatureEnterpriseBackup", extended.isEnterpriseBackupLicensed());
            map.put("clusterNodeCount", extended.getClusterNodeCount());
            map.put("clusterNodeCountMax", extended.getClusterNodeCountMax());
            map.put("userSessionCountMax", extended.getSessionCountMax());
            map.put("userSessionLimit", extended.getLicenseMaxSessions());
            map.put("projectCount", extended.getProjectCount());
            map.put("projectCountMax", extended.getProjectCountMax());
            map.put("projectLimit", extended.getLicenseMaxProjects());
            map.put("cpuUsage", extended.getCpuUsageMax());
            map.put("memoryUsage", extended.getMemoryUsageMax());
            map.put("appSlotCount", extended.getAppSlotsUsed());
            map.put("appSlotCountMax", extended.getAppSlotsUsedMax());
            map.put("appSlotLimit", extended.getLicenseMaxAppSlots());
            map.put("errorReportingEnabled", extended.isErrorReportingEnabled());
            map.put("previewServerCount", extended.getPreviewServerCount());
            map.put("previewServerCountMax", extended.getPreviewServerCountMax());
         } else {
            // Without extended info every extended key is set to -1, including the ones that are
            // booleans otherwise, so readers must treat -1 as "unknown" for flags as well as
            // counts.
            map.put("licenseValidTo", -1);
            map.put("licenseCorporateScope", -1);
            map.put("licenseFeatureClustering", -1);
            map.put("licenseFeatureWorkflow", -1);
            map.put("licenseFeaturePackagepool", -1);
            map.put("licenseFeatureEnterpriseBackup", -1);
            map.put("clusterNodeCount", -1);
            map.put("clusterNodeCountMax", -1);
            map.put("userSessionCountMax", -1);
            map.put("userSessionLimit", -1);
            map.put("projectCount", -1);
            map.put("projectCountMax", -1);
            map.put("projectLimit", -1);
            map.put("cpuUsage", -1);
            map.put("memoryUsage", -1);
            map.put("appSlotCount", -1);
            map.put("appSlotCountMax", -1);
            map.put("appSlotLimit", -1);
            map.put("errorReportingEnabled", -1);
            map.put("previewServerCount", -1);
            map.put("previewServerCountMax", -1);
         }
         final List<Map<String, Object>> modules = new ArrayList<Map<String, Object>>();
         final List<ModuleInformation> serverModules = information.getModulesInfo();
         // A null module list still produces an empty "modules" array.
         if (serverModules != null) {
            for (final ModuleInformation entry : serverModules) {
               final Map<String, Object> module = new HashMap<String, Object>();
               module.put("name", entry.getName());
               module.put("version", entry.getVersion());
               modules.add(module);
            }
         }
         map.put("modules", modules);
         servers.add(map);
      }
      json.put("servers", servers);

      try {
         // Headers are all set before getWriter is first called; the writer's encoding follows the
         // character encoding set here.
         res.setContentType("application/json; charset=UTF-8");
         res.setCharacterEncoding("UTF-8");
         setNoCacheHeader(res);
         // Download mode adds an attachment header and pretty-prints with an indent of 2. The cast
         // relies on toJson turning a Map into a JsonObject, whose toString(int) does the
         // indenting. Without download the output is compact.
         if (getParameter(req, REQUEST_DOWNLOAD) != null) {
            res.setHeader("Content-Disposition", "attachment; filename=" + REPORT_FILENAME);
            res.getWriter().write(((JsonObject) JsonObjects.toJson(json)).toString(2));
         } else {
            res.getWriter().write(JsonObjects.toJson(json).toString());
         }
      } catch (JsonException e) {
         // A serialization failure becomes an HTTP 500 carrying the exception message.
         res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
   }

   /**
    * Returns 0 when there is no extended record or the end time is negative. Returns +1 when the
    * end time is 0 or the current time is still within seven days past the end. Returns -1
    * otherwise. A license that ended three days ago gives +1; one that ended eight days ago gives
    * -1.
    */
   private int getLicenseState(final ExtendedServerInformation extended) {
      if (extended == null || extended.getLicenseValidTo() < 0) {
         return 0;
      } else {
         if (extended.getLicenseValidTo() == 0 || (extended.getLicenseValidTo() + LICENSE_VALIDITY_TIMEOUT) > System.currentTimeMillis()) {
            return +1;
         } else {
            return -1;
         }
      }
   }

   /**
    * UPDATE_AVAILABLE maps to -1 and UP_TO_DATE to 1; every other state gives 0. The manager is
    * fetched through the servlet's getManager here, not through the request's WebConnection that
    * renderJson uses.
    */
   private int getUpdateState(final ServerInformation server) {
      final String version = server.getVersion();
      final HealthManager manager = getManager(HealthManager.class);
      final HealthManager.UpdateState updateState = manager.getUpdateState(version);
      switch (updateState) {
         case UPDATE_AVAILABLE:
            return -1;
         case UP_TO_DATE:
            return 1;
         default:
            return 0;
      }
   }

   /**
    * Falls back step by step: configured server name, then hostname, then the address text, then a
    * localized fallback string. An empty string counts as missing at the first two steps.
    */
   protected String getServerName(final HttpServletRequest req, final ServerInformation server) {
      String serverName = server.getServerName();
      if (serverName == null || serverName.isEmpty()) {
         serverName = server.getHostname();
         if (serverName == null || serverName.isEmpty()) {
            final InetAddress address = server.getInetAddress();
            if (address != null) {
               serverName = address.toString();
               if (serverName.startsWith("/")) {
                  serverName = serverName.substring(1);
               }
            } else {
               // Reached only when name, hostname and address are all absent; the text comes from
               // the request's resource bundle.
               serverName = getResourceBundle(req).getString("fs.webmon.HealthMonitor.Overview_ServerNameFallback");
            }
         }
      }
      return serverName;
   }

}
