/*
 * Supplies the launcher entry for the server administration client, built as a webstart URL of
 * type admin. Visibility depends only on the user-group configuration for its component name.
 * Enablement requires the connected user to be a server administrator or an administrator of at
 * least one project. The context comes from setUp and must be set before any other call.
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
import de.galbevo.firstspirit.client.root.RootResourceBundle;

/**
 * The ServerManagerApplicationPlugin provides the entry
 * for the ServerManager application.
 *
 *
 * @see UserGroupConfiguration
 */
public class ServerManagerApplicationPlugin implements ApplicationPlugin {
    /**
     * Null until setUp; tearDown leaves it set.
     */
    private BaseContext _context;

    @Override
    public Image<?> getIcon(final IconType type) {
        if (type == IconType.WHITE_BACKGROUND) {
            return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/server-manager.svg");
        }
        return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/server-manager-white.svg");
    }

    @Override
    public String getLabel() {
        return RootResourceBundle.getString(_context, "fs-resource.fs4root.ServerManagerTitle", "ServerManager");
    }

    @Override
    public String getDescription() {
        return RootResourceBundle.getString(_context, "fs-resource.fs4root.ServerManagerDescription", null);
    }

    @Override
    public String getUrl() {
        WebstartApplicationUrl webstartApplicationUrl = new WebstartApplicationUrl(_context);
        webstartApplicationUrl.setType("admin");
        return webstartApplicationUrl.create();
    }

    @Override
    public boolean isVisible() {
        // Unlike the project-aware plugins, no project check applies here; the component name
        // passed is ServerManagerApplicationPlugin.
        return UserGroupConfiguration.checkVisibility(_context, "System", DefaultApplicationPlugins.SERVER_MANAGER.getComponentName());
    }

    @Override
    public boolean isEnabled() {
        ServicesBroker servicesBroker = _context.requireSpecialist(ServicesBroker.TYPE);
        AdminService adminService = servicesBroker.getService(AdminService.class);
        Connection connection = adminService.getConnection();
        User user = connection.getUser();

        // Server administrators are enabled without scanning the projects.
        if (user.isAdmin()) {
            return true;
        }

        // Stops at the first project the user administers; a user with no projects, or with only
        // non-admin roles in them, ends with false.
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
