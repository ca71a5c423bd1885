/*
 * Enumerates the built-in application plugins with their component names and whether each can be
 * limited per project. getAllowedProjects reaches the server connection through the broker's
 * AdminService. For unrestrictable plugins it returns all of that connection's projects, and for
 * restrictable ones a filtered list.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum DefaultApplicationPlugins {
    /**
     * Only SITE_ARCHITECT and CONTENT_CREATOR are restrictable.
     */
    SERVER_MONITOR("ServerMonitorApplicationPlugin", false), SITE_ARCHITECT("SiteArchitectApplicationPlugin", true), SERVER_MANAGER("ServerManagerApplicationPlugin", false), CONTENT_CREATOR("ContentCreatorApplicationPlugin", true), HELP("HelpApplicationPlugin", false);

    private final String _componentName;
    private final boolean _restrictable;

    DefaultApplicationPlugins(String componentName, boolean restrictable) {
        _componentName = componentName;
        _restrictable = restrictable;
    }

    public String getComponentName() {
        return _componentName;
    }

    /**
     * For example SITE_ARCHITECT yields System.SiteArchitectApplicationPlugin, the key checked by
     * isAllowedApplication below.
     */
    public String getComponentIdentifier() {
        return "System." + getComponentName();
    }

    public boolean isRestrictable() {
        return _restrictable;
    }

    public List<Project> getAllowedProjects(SpecialistsBroker specialistsBroker) {
        AdminService adminService = specialistsBroker.requireSpecialist(ServicesBroker.TYPE).getService(AdminService.class);
        ServerConnection serverConnection = (ServerConnection) adminService.getConnection();
        List<Project> projects = new ArrayList<>();
        if (!isRestrictable()) {
            // Returns a fixed-size list backed by the project array, whereas the restricted branch
            // returns a new ArrayList.
            return Arrays.asList(serverConnection.getProjects());
        }
        for (Project project : serverConnection.getProjects()) {
            // CONTENT_CREATOR additionally skips projects where useWebEdit() is false, before any
            // other check.
            if (this == DefaultApplicationPlugins.CONTENT_CREATOR && !project.useWebEdit()) {
                continue;
            }
            // Since && binds tighter than ||, a project is kept when TS_206299 reports disabled,
            // or else only if it is an ApplicationConfigContainer allowing this identifier.
            if (TsFeatures.TS_206299.isDisabled() ||
                (project instanceof ApplicationConfigContainer)
                    && ((ApplicationConfigContainer) project).isAllowedApplication(getComponentIdentifier())) {
                projects.add(project);
            }
        }
        return projects;
    }
}
