package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DefaultApplicationPlugins enumeration allows
 * the declaration of meta-data for the default {@link ApplicationPlugin} instances.
 *
 * @see de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer
 *
 */
public enum DefaultApplicationPlugins {

    /**
     * The second argument marks whether availability can be limited per project; only
     * SITE_ARCHITECT and CONTENT_CREATOR set it.
     */
    SERVER_MONITOR("ServerMonitorApplicationPlugin", false),

    SITE_ARCHITECT("SiteArchitectApplicationPlugin", true),

    SERVER_MANAGER("ServerManagerApplicationPlugin", false),

    CONTENT_CREATOR("ContentCreatorApplicationPlugin", true),

    HELP("HelpApplicationPlugin", false);

    private final String _componentName;
    private final boolean _restrictable;

    DefaultApplicationPlugins(final String componentName, final boolean restrictable) {
        _componentName = componentName;
        _restrictable = restrictable;
    }

    /**
     * Returns the component-name of the application plugin.
     *
     * @return the component-name of the application plugin
     */
    public String getComponentName() {
        return _componentName;
    }

    /**
     * Returns a unique identifier to enable, disable or restrict this
     * DefaultApplicationPlugin on a project level.
     *
     * @return the component-identifier for this built-in ApplicationPlugin
     */
    public String getComponentIdentifier() {
        // Example: CONTENT_CREATOR gives "System.ContentCreatorApplicationPlugin", the key checked
        // by ApplicationConfigContainer.isAllowedApplication.
        return "System." + getComponentName();
    }

    /**
     * Checks if this application plugin is "restrictable", i.e. it is possible to limit
     * its availability for a
     * {@link de.galbevo.firstspirit.access.project.Project}.
     *
     * @return true, if this application plugin is "restrictable"
     */
    public boolean isRestrictable() {
        return _restrictable;
    }

    /**
     * Returns the list of {@link Project} instances for which the
     * plugin is available.
     *
     * @param broker the broker used to obtain the admin service
     * @return the list of Project instances for which this application plugin is available
     */
    public List<Project> getAllowedProjects(SpecialistsBroker broker) {
        ServicesBroker servicesBroker = broker.requireSpecialist(ServicesBroker.TYPE);
        AdminService service = servicesBroker.getService(AdminService.class);
        ServerConnection connection = (ServerConnection) service.getConnection();
        // Filled only on the restrictable path; the other path returns the connection's projects
        // directly.
        List<Project> projectList = new ArrayList<>();
        if (!this.isRestrictable()) {
            // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from this
            // result.
            return Arrays.asList(connection.getProjects());
        } else {
            for (Project project : connection.getProjects()) {
                //the content-creator plugin must only be visible if the web-edit is used.
                if (this == CONTENT_CREATOR && !project.useWebEdit()) {
                    continue;
                }

                // A project that cannot hold an application configuration is left out, the same
                // rule the plugins use in isVisible.
                if (!(project instanceof ApplicationConfigContainer)) {
                    continue;
                }

                ApplicationConfigContainer container = (ApplicationConfigContainer) project;
                if (container.isAllowedApplication(this.getComponentIdentifier())) {
                    projectList.add(project);
                }
            }
        }

        return projectList;
    }
}
