/*
 * Builds the per-request values and warning texts for the root start page: title, server identity,
 * license data, login timeout, start applications and warnings shown only to server admins. Every
 * getter resolves its managers afresh through getManagerProvider, which reads the provider from
 * the servlet context of the request's session, so nothing is cached between calls. The three
 * warning getters first check that the user is a server admin. The two web app warnings then
 * collect WebAppType entries, turn them into labels through webAppDisplayName, and format a single
 * or multi message from the bundle chosen by RootResourceBundle for this request.
 */
package de.galbevo.firstspirit.client.root;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * RootContext represents the Context for a Request on the FirstSpirit Root Page
 */
public class RootContext {

    /**
     * Request parameter that overrides the configured page title.
     */
    private static final String PARAM_TITLE = "title";
    private final HttpServletRequest _request;

    public RootContext(HttpServletRequest request) {
        this._request = request;
    }


    /**
     * Only null falls through to the server property, so an empty title parameter yields an empty
     * title.
     */
    public String getTitle() {
        String title = _request.getParameter(PARAM_TITLE);
        if (null != title) return title;
        return getServerManager().getProperty("WEBAPP_ROOT_TITLE");
    }

    public String getServerVersion() {
        return getServerManager().getDisplayServerVersionString();
    }

    public String getServerReleaseName() {
        return getServerManager().getServerVersionReleaseName();
    }

    public String getServerUrl() {
        return getManagerProvider().getManager(DiscoveryManager.class).getOwnServerInformation().getUrl();
    }

    public String getGitBranch() {
        return getServerManager().getDevBranch();
    }

    public String getServerName() {
        final ServerManager serverManager = getServerManager();
        String serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
        // trim makes a whitespace-only property count as unset, and then the host name the request
        // was addressed to is used.
        if (serverName.trim().isEmpty()) serverName = _request.getServerName();
        return serverName;
    }

    /**
     * Returns empty for non-admins, for a missing web connection, or when no web app uses the
     * internal server. Project apps are gathered per scope whose active web server is the internal
     * one. Global apps are added unfiltered. Every candidate must then also have the internal
     * server as its configured web server, so a project app needs both to match.
     */
    public Optional<String> getInternalJettyUsages() {
        final UserDTO user = WebAuthentication.getUser(_request);
        if (null == user || !user.isServerAdmin()) {
            // no warning if not a server admin anyway
            return Optional.empty();
        }
        final WebConnection webConnection = WebAuthentication.getConnection(_request);
        if (null == webConnection) {
            return Optional.empty();
        }
        final ManagerProvider managerProvider = getManagerProvider();
        final ServerManager serverManager = getServerManager();
        final ProjectManager projectManager = managerProvider.getManager(ProjectManager.class);
        final WebAppManager webAppManager = managerProvider.getManager(WebAppManager.class);
        final WebServerManager webServerManager = managerProvider.getManager(WebServerManager.class);
        // The localization agent comes from the user's connection, so scope labels follow the
        // client's language rather than the page bundle.
        final LocalizationAgent localizationAgent = webConnection.getBroker().requireSpecialist(LocalizationAgent.TYPE);
        final ExtendedResourceBundle bundle = RootResourceBundle.getCurrentBundle(_request);
        final String internalServerName = "InternalJetty";
        final List<WebAppType> webApps = new ArrayList<>();
        // only warn if web servers not only configured but also enabled
        for (final ProjectDTO project : projectManager.getProjects()) {
            for (final WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values()) {
                if (internalServerName.equals(project.getActiveWebServer(webScope.name()))) {
                    webApps.add(new WebAppType(project.getID(), webScope));
                }
            }
        }
        webApps.addAll(webAppManager.getGlobalWebApps(true));
        final List<String> webAppNames = webApps.stream().filter(w ->
                internalServerName.equals(webServerManager.getConfiguredWebServer(w))
        ).map(
                w -> webAppDisplayName(w, localizationAgent, projectManager, serverManager)
        ).collect(Collectors.toList());
        // The multi message carries only the count and the first name, e.g. three apps give "3"
        // and the first app's label.
        if (webAppNames.isEmpty()) {
            return Optional.empty();
        } else if (webAppNames.size() == 1) {
            return Optional.of(bundle.getMessage("internalJettyWarning.single", webAppNames.get(0)));
        } else {
            return Optional.of(bundle.getMessage("internalJettyWarning.multi", String.valueOf(webAppNames.size()), webAppNames.get(0)));
        }
    }

    /**
     * Returns empty for non-admins, without a connection, or when the feature flag checked below
     * is on. An app counts as legacy when its WEBAPP_WEBEDIT_USECXT setting is false. When a
     * property is absent, the default comes from a second feature flag.
     */
    public Optional<String> getLegacyContentCreatorUsages() {
        final UserDTO user = WebAuthentication.getUser(_request);
        if (null == user || !user.isServerAdmin()) {
            // no warning if not a server admin anyway
            return Optional.empty();
        }
        final WebConnection webConnection = WebAuthentication.getConnection(_request);
        if (null == webConnection) {
            return Optional.empty();
        }
        if (TsFeatures.CORE_11784.isEnabled()) {
            return Optional.empty();
        }
        final ManagerProvider managerProvider = getManagerProvider();
        final ServerManager serverManager = getServerManager();
        final ProjectManager projectManager = managerProvider.getManager(ProjectManager.class);
        final LocalizationAgent localizationAgent = webConnection.getBroker().requireSpecialist(LocalizationAgent.TYPE);
        final ExtendedResourceBundle bundle = RootResourceBundle.getCurrentBundle(_request);
        final List<WebAppType> webApps = new ArrayList<>();
        final boolean enabledByDefault = TsFeatures.CORE_11809.isEnabled();
        // get relevant properties
        if (!serverManager.getBooleanProperty("WEBAPP_WEBEDIT_USECXT", enabledByDefault)) {
            webApps.add(WebAppType.FS5WEBEDIT);
        }
        for (final ProjectDTO project : projectManager.getProjects()) {
            // Only projects with an active web server in the WEBEDIT scope are checked.
            if (null != project.getActiveWebServer(WebEnvironment.WebScope.WEBEDIT.name())) {
                // Per-project key, e.g. project 42 gives "WEBAPP_WEBEDIT_USECXT.42".
                String property = "WEBAPP_WEBEDIT_USECXT" + "." + project.getID();
                if (!serverManager.getBooleanProperty(property, enabledByDefault)) {
                    webApps.add(new WebAppType(project.getID(), WebEnvironment.WebScope.WEBEDIT));
                }
            }
        }
        final List<String> webAppNames = webApps.stream().map(
                w -> webAppDisplayName(w, localizationAgent, projectManager, serverManager)
        ).collect(Collectors.toList());
        if (webAppNames.isEmpty()) {
            return Optional.empty();
        } else if (webAppNames.size() == 1) {
            return Optional.of(bundle.getMessage("legacyContentCreatorWarning.single", webAppNames.get(0)));
        } else {
            return Optional.of(bundle.getMessage("legacyContentCreatorWarning.multi", String.valueOf(webAppNames.size()), webAppNames.get(0)));
        }
    }

    /**
     * Needs no web connection; any admin gets the message unless the server reports the newer
     * repository format.
     */
    public Optional<String> getOldBerkeleyDbUsage() {
        final UserDTO user = WebAuthentication.getUser(_request);
        if (null == user || !user.isServerAdmin()) {
            // no warning if not a server admin anyway
            return Optional.empty();
        }
        final ExtendedResourceBundle bundle = RootResourceBundle.getCurrentBundle(_request);
        if (getServerManager().isUsingBerkeley7Repository()) {
            return Optional.empty();
        } else {
            return Optional.of(bundle.getMessage("oldBerkeleyWarning.single"));
        }
    }

    /**
     * Project apps become "<project name>: <localized scope label>". A project id that no longer
     * resolves gives "Project 42: <label>" for id 42. Global main apps show only their localized
     * label. Other global apps use the server property under their name key, falling back to
     * WebAppUtil's name.
     */
    private static String webAppDisplayName(final WebAppType webAppType,
                                            final LocalizationAgent localizationAgent,
                                            final ProjectManager projectManager,
                                            final ServerManager serverManager) {
        if (!webAppType.isGlobal()) {
            final ProjectDTO project = projectManager.getProject(webAppType.getProjectId());
            if (project == null) {
                // unknown project: fall back to its id
                return "Project " + webAppType.getProjectId() + ": " +
                        localizationAgent.getMessage(webAppType.getBundleKey());
            }
            return project.getName() + ": " +
                    localizationAgent.getMessage(webAppType.getBundleKey());
        }
        if (webAppType.isMainWebAppType()) {
            return localizationAgent.getMessage(webAppType.getBundleKey());
        } else {
            return serverManager.getProperty(
                    webAppType.getNamePropertyKey(),
                    WebAppUtil.getWebAppName(webAppType));
        }
    }

    public long getLoginTimeout() {
        // The property is in seconds with a default of 30, which is returned as 30000
        // milliseconds.
        return TimeUnit.SECONDS.toMillis(getServerManager().getIntProperty("web.login.timeout", 30));
    }

    public String getLicenseType() {
        LicenseManager licenseManager = getManagerProvider().getManager(LicenseManager.class);
        final LicenseManager.LicenseType type = licenseManager.getLicenseType();
        // Keeps the first letter of the enum constant and lowercases the rest, e.g. a constant
        // SAMPLE becomes "Sample".
        return type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT);
    }

    public String getLicenseUser() {
        return getServerManager().getLicenseUser();
    }

    public boolean isJnlpRedirectEnabled() {
        return getServerManager().getBooleanProperty("JNLP_REDIRECT", false);
    }

    public String getWebStartUrl() {
        final String url = getServerManager().getProperty("startpage.webstart.url", null);
        // An empty property is normalized to null, so callers test a single case.
        return url != null && !url.isEmpty() ? url : null;
    }

    public Set<String> getAllowedRedirectHosts() {
        return getServerManager().getAllowedRedirectHosts();
    }

    /**
     * Null signals that the user opted into default applications; otherwise the configured list is
     * returned, or "" when unset.
     */
    public String getPrimaryApplications() {
        if (hasDefaultApplications()) return null;
        return getServerManager().getProperty("startpage.applications.primary", "");
    }

    public String getSecondaryApplications() {
        if (hasDefaultApplications()) return null;
        return getServerManager().getProperty("startpage.applications.secondary", "");
    }

    /**
     * Without a connection the answer is false; a missing binding is also false, because
     * parseBoolean maps null to false.
     */
    private boolean hasDefaultApplications() {
        final WebConnection connection = WebAuthentication.getConnection(_request);
        if (connection != null) {
            final Map<String, String> settings = connection.getUser().getUserBindings();
            if (Boolean.parseBoolean(settings.get("connectionSettings_defaultapplications"))) {
                return true;
            }
        }
        return false;
    }

    private ServerManager getServerManager() {
        return getManagerProvider().getManager(ServerManager.class);
    }

    private ManagerProvider getManagerProvider() {
        // getSession() creates a session when none exists, so every manager lookup ties the
        // request to a session.
        return WebAuthentication.getManagerProvider(_request.getSession().getServletContext());
    }

}
