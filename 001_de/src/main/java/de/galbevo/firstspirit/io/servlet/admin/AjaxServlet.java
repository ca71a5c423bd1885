package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.management.openmbean.CompositeData;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dieses Servlet stellt eine XML-Datenschnittstelle für den Abruf von Informationen über den aktuellen Status des FirstSpirit-Servers bereit.
 */
public class AjaxServlet extends AdminServlet {
    private static final long serialVersionUID = 1247423449831814628L;

    /**
     * gibt an, dass die Übersichtsseite aktualisiert werden soll.
     */
    protected static final String OVERVIEW_STATUS = "overviewStatus";

    /**
     * gibt an, dass die Tabelle mit den Aktivitäten (Übersichtsseite) aktualisiert werden soll.
     */
    protected static final String OVERVIEW_ACTIVITIES = "overviewActivities";

    /**
     * gibt an, dass die Tabelle mit den aktuellen Sessions aktualisiert werden soll.
     */
    protected static final String OVERVIEW_SESSIONS = "overviewSessions";

    /**
     * gibt an, dass die Statistik über Zugriffe (Projecte) aktualisiert werden soll.
     */
    protected static final String PROJECTS_STATISTIC_ACCESS = "projectsStatisticAccess";

    /**
     * gibt an, dass die Statistik über Releases (Projecte) aktualisiert werden soll.
     */
    protected static final String PROJECTS_STATISTIC_RELEASE = "projectsStatisticRelease";

    /**
     * gibt an, dass die Statistik über ressourcenintensive Aktionen (Projecte) aktualisiert werden soll.
     */
    protected static final String PROJECTS_STATISTIC_RESSOURCE = "projectsStatisticRessource";

    /**
     * gibt an, dass das globale Serverlog aktualisiert werden soll.
     */
    protected static final String LOG_GLOBAL = "logGlobal";

    /**
     * gibt an, dass das Serverlog für das aktuelle Projekt aktualisiert werden soll.
     */
    protected static final String LOG_PROJECT = "logProject";

    /**
     * gibt an, dass das Serverlog für den Scheduler aktualisiert werden soll.
     */
    protected static final String LOG_SCHEDULE = "logSchedule";

    /**
     * gibt an, dass die Tabelle mit allen Deployments (inkl. den vergangenen) aktualisiert werden soll.
     */
    protected static final String SCHEDULE_OVERVIEW = "scheduleOverview";

    /**
     * gibt an, dass die Tabelle mit allen geplanten Deployments aktualisiert werden soll.
     */
    protected static final String SCHEDULE_PLANNED = "schedulePlanned";

    /**
     * gibt an, dass die Tabelle mit allen vordefinierten Deployments aktualisiert werden soll.
     */
    protected static final String SCHEDULE_ARRANGED = "scheduleArranged";

    /**
     * gibt an, dass Thread-Statistiken aktualisiert werden sollen.
     */
    protected static final String FIRSTSPIRIT_STATISTIC_THREADS = "firstspiritStatisticThreads";

    /**
     * gibt an, dass die Grafik mit dem VM-Speicher aktualisiert werden soll.
     */
    protected static final String FIRSTSPIRIT_STATISTIC_VMMEMEMORY = "firstspiritStatisticVMMemory";

    /**
     * gibt an, dass die Tabelle mit dem FirstSpirit-Clustering-Status aktualisiert werden soll.
     */
    protected static final String FIRSTSPIRIT_CLUSTERING = "firstspiritClustering";

    /**
     * Die Implementierung generiert ausschließlich die benötigten XML-Daten und überläßt das Styling der clientseitigen Applikation.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Output is produced only when isProjectAdmin returns true and a web connection exists.
        // Otherwise this method writes nothing.
        if (isProjectAdmin(req, res)) {
            final WebConnection connection = WebAuthentication.getConnection(req);
            if (connection != null) {
                doCheckInit(req, res, connection);
            }
        }
    }

    /**
     * Schreibt die gemeinsamen und die angeforderten Monitoring-Daten als XML in die Antwort.
     *
     * @throws ServletException falls ein Fehler auftritt
     * @throws IOException falls ein Ein- oder Ausgabefehler auftritt
     */
    public void doCheckInit(HttpServletRequest req, HttpServletResponse res, ServerConnection connection) throws IOException, ServletException {
        // The heap figures are read once here and passed to both the common block and the overview
        // block, so every memory value in one response comes from the same snapshot.
        final AdminService adminService = connection.getService(AdminService.class);
        final CompositeData memoryUsage = (CompositeData) adminService.getServerInfo("java.lang:type=Memory", "HeapMemoryUsage", true);

        // The parameter is forwarded as the query string of several included servlets, so it is
        // URL-decoded once here.
        String contentParameter = getParameter(req, "parameter");
        if (contentParameter != null) {
            // This runs before setContentType, so it decodes with whatever encoding the response
            // had before charset=UTF-8 is set. Moving it below changes how the parameter is
            // decoded.
            contentParameter = URLDecoder.decode(contentParameter, res.getCharacterEncoding());
        } else {
            // A missing parameter becomes "" rather than null, so concatenation yields
            // "do.SessionInfoServlet?" instead of "do.SessionInfoServlet?null".
            contentParameter = "";
        }

        // Content type and headers must be set before getWriter is called, because a charset set
        // after that has no effect on the writer.
        res.setContentType("text/xml; charset=UTF-8");
        setNoCacheHeader(res);
        // This may be null or unknown. equalsIgnoreCase then matches nothing, and the response
        // holds only timestamp and common data.
        final String content = getParameter(req, "content");

        final PrintWriter buffer = res.getWriter();
        buffer.print("<webmonitor>\n");
        buffer.print("<timestamp>");
        // Server time in milliseconds since the epoch.
        buffer.print(System.currentTimeMillis());
        buffer.print("</timestamp>\n");

        // Common-Daten
        doCommonXML(memoryUsage, buffer, adminService);

        // angeforderte Daten
        if (OVERVIEW_STATUS.equalsIgnoreCase(content)) {
            // Names match case-insensitively, and at most one section follows the common block.
            doOverviewStatusXML(memoryUsage, buffer, adminService);
        } else if (OVERVIEW_ACTIVITIES.equalsIgnoreCase(content)) {
            doOverviewActivitiesXML(req, res, buffer);
        } else if (OVERVIEW_SESSIONS.equalsIgnoreCase(content)) {
            doOverviewSessionsXML(req, res, contentParameter, buffer);
        } else if (PROJECTS_STATISTIC_ACCESS.equalsIgnoreCase(content)) {
            doProjectsStatisticAccessXML(req, res, contentParameter, buffer);
        } else if (PROJECTS_STATISTIC_RELEASE.equalsIgnoreCase(content)) {
            doProjectsStatisticReleaseXML(req, res, contentParameter, buffer);
        } else if (PROJECTS_STATISTIC_RESSOURCE.equalsIgnoreCase(content)) {
            doProjectsStatisticRessourceXML(req, res, contentParameter, buffer);
        } else if (LOG_GLOBAL.equalsIgnoreCase(content)) {
            doLogGlobalXML(req, res, buffer);
        } else if (LOG_PROJECT.equalsIgnoreCase(content)) {
            doLogProjectXML(req, res, buffer);
        } else if (LOG_SCHEDULE.equalsIgnoreCase(content)) {
            doLogScheduleXML(req, res, buffer);
        } else if (SCHEDULE_OVERVIEW.equalsIgnoreCase(content)) {
            doScheduleOverviewXML(req, res, buffer);
        } else if (SCHEDULE_PLANNED.equalsIgnoreCase(content)) {
            doSchedulePlannedXML(req, res, buffer);
        } else if (SCHEDULE_ARRANGED.equalsIgnoreCase(content)) {
            doScheduleArrangedXML(req, res, buffer);
        } else if (FIRSTSPIRIT_STATISTIC_THREADS.equalsIgnoreCase(content)) {
            doFirstspiritStatisticThreadsXML(req, res, contentParameter, buffer);
        } else if (FIRSTSPIRIT_CLUSTERING.equalsIgnoreCase(content)) {
            doFirstspiritClusteringXML(req, res, contentParameter, buffer);
        } else if (FIRSTSPIRIT_STATISTIC_VMMEMEMORY.equalsIgnoreCase(content)) {
            doFirstspiritStatisticVMMemoryXML(req, res, buffer);
        }

        // Included servlets write into this same writer, so the root element may only be closed
        // after the selected section has finished.
        buffer.print("</webmonitor>\n");
        buffer.flush();
        buffer.close();
    }

    /**
     * Erzeugt die benötigten XML-Daten für die "Common"-Daten, die immer angezeigt werden.
     *
     * @throws ServletException falls ein Ausnahmefehler auftritt
     */
    private void doCommonXML(CompositeData memoryUsage, PrintWriter buffer, AdminService adminService) throws ServletException {
        // Sent with every response, whatever content was requested.
        buffer.print("<common>\n");

        buffer.print("<memory>");
        buffer.print(getMemoryLoadIndex(memoryUsage));
        buffer.print("</memory>\n");

        buffer.print("<cpu>");
        buffer.print(getCPULoadIndex());
        buffer.print("</cpu>\n");

        buffer.print("<projects>");
        buffer.print(getProjectCount(adminService));
        buffer.print("</projects>\n");

        buffer.print("<actions>");
        buffer.print(getActionCount(adminService));
        buffer.print("</actions>\n");

        buffer.print("<sessions>");
        buffer.print(getSessionCount(adminService));
        buffer.print("</sessions>\n");

        // Always 0, because no preview count is read here.
        buffer.print("<previews>0</previews>\n");

        buffer.print("</common>\n");
    }

    /**
     * Konstruiert die Grunddaten für die Übersichtsseite.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doOverviewStatusXML(CompositeData memoryUsage, PrintWriter buffer, AdminService adminService) throws ServletException {
        buffer.print("<overviewStatus>\n");
        buffer.print("<currentProjects>");
        buffer.print(getCurrentProjectCount(adminService));
        buffer.print("</currentProjects>\n");

        buffer.print("<currentUsers>");
        buffer.print(getCurrentUserCount(adminService));
        buffer.print("</currentUsers>\n");

        buffer.print("<currentSessions>");
        buffer.print(getSessionCount(adminService));
        buffer.print("</currentSessions>\n");

        // Always 0, like previews in the common block.
        buffer.print("<previewQueue>0</previewQueue>\n");

        buffer.print("<generatedProjects>");
        buffer.print(getGeneratedProjectsCount(adminService));
        buffer.print("</generatedProjects>\n");

        buffer.print("<runningReleases>");
        buffer.print(getRunningScheduleEntriesCount(adminService));
        buffer.print("</runningReleases>\n");

        buffer.print("<cpuLoad>");
        buffer.print(getCPULoad());
        buffer.print("</cpuLoad>\n");

        buffer.print("<threadCount>");
        buffer.print(getThreadCount(adminService));
        buffer.print("</threadCount>\n");

        buffer.print("<freeSpace>");
        buffer.print(getFreeSpaceBytes());
        buffer.print("</freeSpace>\n");

        buffer.print("<memoryLoad>");
        buffer.print(getMemoryLoad(memoryUsage));
        buffer.print("</memoryLoad>\n");

        buffer.print("<memoryFree>");
        buffer.print(getMemoryFree(memoryUsage));
        buffer.print("</memoryFree>\n");

        buffer.print("<memoryTotal>");
        buffer.print(getMemoryUsed(memoryUsage));
        buffer.print("</memoryTotal>\n");

        buffer.print("<memoryMax>");
        buffer.print(getMemoryMax(memoryUsage));
        buffer.print("</memoryMax>\n");

        buffer.print("</overviewStatus>\n");
    }

    /**
     * Liefert ein Request-Dispatcher-Objekt, das auf den gewünschten Kontext auf
     * der gleichen Ebene wie das aktuelle Servlet zeigt.
     *
     * @param req    der eingehende Request
     * @param target das Ziel des Dispatchers
     * @return RequestDispatcher-Instanz
     */
    private RequestDispatcher getRequestDispatcher(HttpServletRequest req, String target) {
        final String servletPath = req.getServletPath();
        // Keeps the servlet path up to and including its last '/', for example
        // "/admin/do.AjaxServlet" gives "/admin/". With no '/' at all, lastIndexOf is -1 and the
        // prefix is empty.
        final String path = servletPath.substring(0, servletPath.lastIndexOf('/') + 1);
        // Drops one trailing '?', left when an empty contentParameter is appended, so
        // "do.ThreadsServlet?" becomes "do.ThreadsServlet".
        if (target.length() > 0 && target.charAt(target.length() - 1) == '?') {
            target = target.substring(0, target.length() - 1);
        }
        // The dispatcher path is relative to the context root: servlet path "/admin/do.AjaxServlet"
        // and target "do.InfoServlet?use=projects" give "/admin/do.InfoServlet?use=projects".
        return req.getRequestDispatcher(path + target);
    }

    /**
     * Bindet die Übersichten über Projekte, Deployments und Schedule-Einträge ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doOverviewActivitiesXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<overviewActivities>\n");
        // The opening CDATA marker must be printed before include, because the included servlet
        // writes its output straight into this response between the markers.
        buffer.print("<projectsCode><![CDATA[");
        getRequestDispatcher(req, "do.InfoServlet?use=projects").include(req, res);
        buffer.print("]]></projectsCode>\n");

        buffer.print("<tasksCode><![CDATA[");
        getRequestDispatcher(req, "do.InfoServlet?use=deployment").include(req, res);
        buffer.print("]]></tasksCode>\n");

        buffer.print("<scheduleCode><![CDATA[");
        getRequestDispatcher(req, "do.InfoServlet?use=schedule").include(req, res);
        buffer.print("]]></scheduleCode>\n");
        buffer.print("</overviewActivities>\n");
    }

    /**
     * Bindet die Tabelle mit den aktuellen Sessions ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doOverviewSessionsXML(HttpServletRequest req, HttpServletResponse res, String contentParameter, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<overviewSessions>\n");
        buffer.print("<code><![CDATA[");
        // contentParameter becomes the whole query string of the target servlet.
        getRequestDispatcher(req, "do.SessionInfoServlet?" + contentParameter).include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</overviewSessions>\n");
    }

    /**
     * Bindet die Statistik über Zugriffe ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doProjectsStatisticAccessXML(HttpServletRequest req, HttpServletResponse res, String contentParameter, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<projectsStatisticAccess>\n");
        buffer.print("<code><![CDATA[");
        // With an empty contentParameter the target ends in '&'. Only a trailing '?' is stripped,
        // so that '&' stays.
        getRequestDispatcher(req, "do.ProjectStatisticServlet?mode=access&" + contentParameter).include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</projectsStatisticAccess>\n");
    }

    /**
     * Bindet die Statistik über Releases ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doProjectsStatisticReleaseXML(HttpServletRequest req, HttpServletResponse res, String contentParameter, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<projectsStatisticRelease>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ProjectStatisticServlet?mode=release&" + contentParameter).include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</projectsStatisticRelease>\n");
    }

    /**
     * Bindet die Statistik über ressourcenintensive Aktionen ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doProjectsStatisticRessourceXML(HttpServletRequest req, HttpServletResponse res, String contentParameter, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<projectsStatisticRessource>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ProjectStatisticServlet?mode=ressource&" + contentParameter).include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</projectsStatisticRessource>\n");
    }

    /**
     * Bindet das globale Serverlog ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doLogGlobalXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        // The global, project and scheduler logs all use the element name logData. The client
        // tells them apart only by what it requested.
        buffer.print("<logData>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.TailServerLogServlet?ajaxSync=true").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</logData>\n");
    }

    /**
     * Bindet das Projektlog ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doLogProjectXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<logData>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.TailProjectLogServlet?ajaxSync=true").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</logData>\n");
    }

    /**
     * Bindet das Scheduler-Log ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doLogScheduleXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<logData>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.TailScheduleLogServlet?ajaxSync=true").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</logData>\n");
    }

    /**
     * Bindet die Tabelle mit allen Deployments ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doScheduleOverviewXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<scheduleOverview>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ShowDeploymentsServlet").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</scheduleOverview>\n");
    }

    /**
     * Bindet die Tabelle mit den geplanten Deployments ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doSchedulePlannedXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<schedulePlanned>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ShowDeploymentsServlet?filter=planned").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</schedulePlanned>\n");
    }

    /**
     * Bindet die Tabelle mit den vordefinierten Deployments ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doScheduleArrangedXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws ServletException, IOException {
        buffer.print("<scheduleArranged>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ShowDeploymentsServlet?filter=arranged").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</scheduleArranged>\n");
    }

    /**
     * Bindet die Thread-Statistik ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doFirstspiritStatisticThreadsXML(HttpServletRequest req, HttpServletResponse res, String contentParameter, PrintWriter buffer) throws IOException, ServletException {
        buffer.print("<firstspiritStatisticThreads>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ThreadsServlet?" + contentParameter).include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</firstspiritStatisticThreads>\n");
    }

    /**
     * Bindet den Clustering-Status ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doFirstspiritClusteringXML(HttpServletRequest req, HttpServletResponse res, String contentParameter, PrintWriter buffer) throws IOException, ServletException {
        buffer.print("<firstspiritClustering>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.ClusteringServlet?" + contentParameter).include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</firstspiritClustering>\n");
    }

    /**
     * Bindet die Grafik mit dem VM-Speicher ein.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private void doFirstspiritStatisticVMMemoryXML(HttpServletRequest req, HttpServletResponse res, PrintWriter buffer) throws IOException, ServletException {
        buffer.print("<firstspiritStatisticVMMemory>\n");
        buffer.print("<code><![CDATA[");
        getRequestDispatcher(req, "do.VMMemoryLoadServlet").include(req, res);
        buffer.print("]]></code>\n");
        buffer.print("</firstspiritStatisticVMMemory>\n");
    }

    /**
     * Ermittelt die Grafik-Kennung der aktuellen Speicherbelegung.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private int getMemoryLoadIndex(CompositeData memoryUsage) throws ServletException {
        // Maps the heap percentage to a graphic index from 0 to 7.
        return getLoadImageIndexFromPercent(getMemoryLoad(memoryUsage));
    }

    /**
     * Ermittelt die aktuelle Speicherbelegung.
     *
     * @return Speicherbelegung in Prozent
     * @throws ServletException facht auf eine Ausnahme
     */
    private byte getMemoryLoad(CompositeData memoryUsage) throws ServletException {
        try {
            long used = (Long) memoryUsage.get("used");
            long max = (Long) memoryUsage.get("max");
            // Integer percentage of used heap against max, for example used 512 MiB and max 1024
            // MiB give 50. Multiplication happens first so the long division does not truncate to
            // 0.
            return (byte) ((used * 100) / max);
        }
        catch (Exception ex) {
            // Any failure is rethrown as ServletException. That includes a missing key, a null
            // value while unboxing, or max 0 causing division by zero.
            throw new ServletException("Error getting memory load: " + ex.getMessage(), ex);
        }
    }

    /**
     * Ermittelt den freien Speicher.
     *
     * @throws ServletException facht auf eine Ausnahme
     */
    private long getMemoryFree(CompositeData memoryUsage) throws ServletException {
        try {
            long used = (Long) memoryUsage.get("used");
            long max = (Long) memoryUsage.get("max");
            // Free here means max minus used, not committed minus used.
            return max - used;
        }
        catch (Exception ex) {
            throw new ServletException("Error getting memory load: " + ex.getMessage(), ex);
        }
    }

    /**
     * Ermittelt die aktuelle Speicherbelegung in Byte.
     *
     * @return Speicherbelegung in Byte
     * @throws ServletException facht auf eine Ausnahme
     */
    private long getMemoryUsed(CompositeData memoryUsage) throws ServletException {
        try {
            return (Long) memoryUsage.get("used");
        }
        catch (Exception ex) {
            throw new ServletException("Error getting memory load: " + ex.getMessage(), ex);
        }
    }

    /**
     * Ermittelt den maximalen Speicher.
     *
     * @return max. Speicher in Byte
     * @throws ServletException facht auf eine Ausnahme
     */
    private long getMemoryMax(CompositeData memoryUsage) throws ServletException {
        try {
            return (Long) memoryUsage.get("max");
        }
        catch (Exception ex) {
            throw new ServletException("Error getting memory load: " + ex.getMessage(), ex);
        }
    }

    /**
     * Ermittelt die Grafik-Kennung der aktuellen CPU-Belastung.
     */
    private byte getCPULoadIndex() {
        // Uses the same percentage-to-index mapping as the memory graphic.
        return getLoadImageIndexFromPercent(getCPULoad());
    }

    /**
     * Ermittelt insgesamt die Anzahl der Projekte.
     */
    private int getProjectCount(AdminService adminService) {
        return adminService.getProjectStorage().getProjects().length;
    }

    /**
     * Ermittelt die Anzahl der (aktuellen) Sessions.
     */
    private int getSessionCount(AdminService adminService) {
        // Read from the LicenseSessionCount attribute. The same value fills both sessions and
        // currentSessions.
        return (Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=SessionManager", "LicenseSessionCount", true);
    }

    /**
     * Ermittelt (insgesamt) die Anzahl laufender Aktionen.
     */
    private int getActionCount(AdminService adminService) {
        // Counts the same running schedule entries as getRunningScheduleEntriesCount, so actions
        // and runningReleases agree.
        return adminService.getScheduleStorage().getRunningEntries().size();
    }

    /**
     * Ermittelt die Anzahl laufender Projekte.
     */
    private int getCurrentProjectCount(AdminService adminService) {
        return (Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=SessionManager", "ActiveProjectsCount", true);
    }

    /**
     * Ermittelt die Anzahl aktiver Benutzer.
     */
    private int getCurrentUserCount(AdminService adminService) {
        return (Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=SessionManager", "ActiveUsersCount", true);
    }

    /**
     * Liefert die Grafik-Kennung für ein übergebenes Prozentverhältnis.
     */
    private byte getLoadImageIndexFromPercent(byte percent) {
        // Fehlerkorrektur (Abfangen >100%)
        percent = (byte) Math.min(percent, 100);
        // Splits 0 to 100 into indexes 0 to 7, for example 100 / 12.6 = 7.9 gives 7, 50 gives 3
        // and 12 gives 0. The upper bound is clamped above, but a negative percent passes through.
        return (byte) (percent / 12.6);
    }

    private int getGeneratedProjectsCount(AdminService adminService) {
        // Delegates to the inherited getCountOfGeneratingProjects.
        return getCountOfGeneratingProjects(adminService);
    }

    /**
     * Liest die Anzahl aktuell laufender Schedule-Einträge aus.
     *
     * @return Anzahl laufender Einträge
     */
    private int getRunningScheduleEntriesCount(AdminService adminService) {
        return adminService.getScheduleStorage().getRunningEntries().size();
    }

    /**
     * Liest die Anzahl aktiver Threads aus.
     *
     * @return Anzahl der aktiven Threads
     */
    private int getThreadCount(AdminService adminService) {
        return (Integer) adminService.getServerInfo("java.lang:type=Threading", "ThreadCount", false);
    }

    /**
     * Liest den freien Speicherplatz auf dem Datenträger aus.
     *
     * @return freier Speicherplatz (in Bytes)
     * @throws ServletException falls ein uninterpretierbarer Fehler auftritt
     */
    private long getFreeSpaceBytes() throws ServletException {
        try {
            // Runtime failures of the manager are wrapped so the caller sees only
            // ServletException.
            return getManagerProvider().getManager(ServerManager.class).getFreeHDSpace();
        }
        catch (RuntimeException e) {
            throw new ServletException("Error getting free HD space: " + e.getMessage(), e);
        }
    }
}
