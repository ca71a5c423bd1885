package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The class ContentCreatorApplicationUrl generates an URL to connect to
 * the Content Creator application via the "jump" URL.
 */
public class ContentCreatorApplicationUrl {
    private final SpecialistsBroker _broker;
    private Project _project;

    /**
     * The broker also supplies the localization agent whose locale goes into the URL.
     */
    public ContentCreatorApplicationUrl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    /**
     * Sets the project addressed.
     *
     * @param project the project or null for no specific project
     */
    public void setProject(final Project project) {
        // May be called with null, which leaves the project out of both the URL and the base URL
        // choice.
        _project = project;
    }

    /**
     * Creates the URL for the given arguments.
     *
     * @return the Content Creator Application URL in an encoded form
     */
    public String create() {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl())
                .append('/');

        LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

        Locale locale = localizationAgent.getLocale();
        // Only the language part is sent, so a locale of de_CH gives "locale=de".
        sb.append('?').append("locale=").append(locale.getLanguage());

        if (_project != null) {
            // The project is given by its id, not its name.
            sb.append('&').append("project=").append(_project.getId());
        }

        try {
            // The whole target, query included, is encoded into the single url parameter, so "/"
            // becomes "%2F", "?" becomes "%3F" and "&" becomes "%26".
            return "jump?url=" + URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this exception does not occur in practice.
            throw new IllegalStateException(e);
        }
    }

    String getBaseUrl() {
        final ServicesBroker services = _broker.requireSpecialist(ServicesBroker.TYPE);
        final AdminService adminService = services.getService(AdminService.class);
        final ServerConnection connection = (ServerConnection) adminService.getConnection();
        final WebServerManager webServerManager =  connection.getManager(WebServerManager.class);
        final ServerManager serverManager = connection.getManager(ServerManager.class);
        final String baseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);

        // With a project, the prefix comes from that project's WEBEDIT web app; otherwise it comes
        // from the shared FS5WEBEDIT web app.
        if (_project != null) {
            // Project specific browser client
            if (webServerManager.compareWebServer(WebAppType.FS5ROOT, _project.getId(), WebEnvironment.WebScope.WEBEDIT)) {
                // same web server as the root web app: no base URL needed
                return webServerManager.getUrlPrefix(_project.getId(), WebEnvironment.WebScope.WEBEDIT, null, false);
            }

            // On a different web server the prefix is built from the trimmed server base URL.
            return webServerManager.getUrlPrefix(_project.getId(), WebEnvironment.WebScope.WEBEDIT, baseUrl);
        } else {
            if (webServerManager.compareWebServer(WebAppType.FS5ROOT, WebAppType.FS5WEBEDIT)) {
                // same web server as the root web app: the context name suffices
                return webServerManager.getWebAppContextName(WebAppType.FS5WEBEDIT);
            }
            return webServerManager.getUrlPrefix(WebAppType.FS5WEBEDIT, baseUrl);
        }
    }
}
