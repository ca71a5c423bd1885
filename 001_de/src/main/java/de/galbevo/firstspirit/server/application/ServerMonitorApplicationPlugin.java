/*
 * Supplies the launcher entry for the server monitoring web app. getUrl resolves the app's address
 * from the web server configuration, appends its index page and the locale language, and wraps the
 * result as an encoded jump URL. Visibility comes from the user-group configuration alone.
 * Enablement, as in ServerManagerApplicationPlugin, needs server administration rights or admin
 * rights on some project. setUp must run first.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.root.RootResourceBundle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The ServerMonitorApplicationPlugin provides the entry
 * for the ServerMonitoring application.
 */
public class ServerMonitorApplicationPlugin implements ApplicationPlugin {
    /**
     * Null until setUp; tearDown leaves it set.
     */
    private BaseContext _context;

    @Override
    public Image<?> getIcon(final IconType type) {
        if (type == IconType.WHITE_BACKGROUND) {
            return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/server-monitoring.svg");
        }
        return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/server-monitoring-white.svg");
    }

    @Override
    public String getLabel() {
        return RootResourceBundle.getString(_context, "fs-resource.fs4root.ServerMonitoringTitle", "ServerMonitoring");
    }

    @Override
    public String getDescription() {
        return RootResourceBundle.getString(_context, "fs-resource.fs4root.ServerMonitoringDescription", null);
    }

    @Override
    public String getUrl() {
        LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);

        Locale locale = localizationAgent.getLocale();

        // Only the language code is used, so en_US and en_GB both give locale=en.
        String url = getBaseUrl() + "/index.jsp"
                + "?locale=" + locale.getLanguage();

        try {
            // Encoding the whole target, for a base of ctx and English, gives
            // jump?url=ctx%2Findex.jsp%3Flocale%3Den, so the target's own query stays inside the
            // single url parameter.
            return "jump?url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mirrors the no-project branch of ContentCreatorApplicationUrl.getBaseUrl, but for the
     * monitoring web app.
     */
    private String getBaseUrl() {
        final ServicesBroker services = _context.requireSpecialist(ServicesBroker.TYPE);
        final AdminService adminService = services.getService(AdminService.class);
        final ServerConnection connection = (ServerConnection) adminService.getConnection();
        final WebServerManager webServerManager =  connection.getManager(WebServerManager.class);
        final ServerManager serverManager = connection.getManager(ServerManager.class);
        final String baseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);

        if (webServerManager.compareWebServer(WebAppType.FS5ROOT, WebAppType.FS5WEBMON)) {
            // same web server as the root web app: the context name suffices
            return webServerManager.getWebAppContextName(WebAppType.FS5WEBMON);
        }
        // When served elsewhere, the app needs an address built on the trimmed base URL taken from
        // the server manager.
        return webServerManager.getUrlPrefix(WebAppType.FS5WEBMON, baseUrl);
    }

    @Override
    public boolean isVisible() {
        // The component name passed is ServerMonitorApplicationPlugin; no project check applies.
        return UserGroupConfiguration.checkVisibility(_context, "System", DefaultApplicationPlugins.SERVER_MONITOR.getComponentName());
    }

    @Override
    public boolean isEnabled() {
        ServicesBroker servicesBroker = _context.requireSpecialist(ServicesBroker.TYPE);
        AdminService adminService = servicesBroker.getService(AdminService.class);
        Connection connection = adminService.getConnection();
        User user = connection.getUser();

        if (user.isAdmin()) {
            return true;
        }

        // Same rule as ServerManagerApplicationPlugin: the first project the user administers
        // returns true, and none gives false.
        for (Project project : connection.getProjects()) {
            if (user.isProjectAdmin(project)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setUp(final BaseContext context) {
        _context = context;
    }

    @Override
    public void tearDown() {
    }
}
