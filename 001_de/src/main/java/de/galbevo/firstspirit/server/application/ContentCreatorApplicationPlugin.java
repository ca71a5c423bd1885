/*
 * Supplies the launcher entry for the web-based editing client: icon, label, description, jump
 * URL, and the visibility and enablement checks, all read through the context stored by setUp.
 * When that context is an ApplicationPluginContext holding a project, each answer narrows to that
 * project: its name as label, its id in the URL, and membership for enablement. Otherwise the
 * entry is server-wide. setUp must run before any other method, since each one dereferences the
 * context.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.root.RootResourceBundle;
import de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer;

/**
 * The ContentCreatorApplicationPlugin provides the entry
 * for the ContentCreator application.
 *
 */
public class ContentCreatorApplicationPlugin implements ApplicationPlugin, QuickstartSupporting {
    /**
     * Set by setUp and left in place by tearDown; it is null before setUp, so earlier calls throw
     * NullPointerException.
     */
    private BaseContext _context;

    @Override
    public Image<?> getIcon(final IconType type) {
        if (type == IconType.WHITE_BACKGROUND) {
            return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/content-creator.svg");
        }
        return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/content-creator-white.svg");
    }

    @Override
    public String getLabel() {
        // Null unless the context is an ApplicationPluginContext created with a project.
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            return project.getName();
        }

        return RootResourceBundle.getString(_context, "fs-resource.fs4root.WebClientTitle", "ContentCreator");
    }

    @Override
    public String getDescription() {
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            String label = RootResourceBundle.getString(_context, "fs-resource.fs4root.WebClientTitle", "ContentCreator");
            // For a project named Demo this yields the localized title, a colon, a line break and
            // Demo.
            return label + ":\n" + project.getName();
        }

        return RootResourceBundle.getString(_context, "fs-resource.fs4root.WebClientDescription", null);
    }

    @Override
    public String getUrl() {
        // The context serves as the broker here; a null project leaves the project parameter out
        // of the encoded jump URL.
        ContentCreatorApplicationUrl contentCreatorApplicationUrl = new ContentCreatorApplicationUrl(_context);
        contentCreatorApplicationUrl.setProject(ApplicationPluginContext.getProject(_context));
        return contentCreatorApplicationUrl.create();
    }

    @Override
    public String getUrl(final Quickstart quickstart) {
        // ok - quickstarts do not have any meaning here!
        // so just return the normal URL
        return getUrl();
    }

    @Override
    public boolean isVisible() {
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            // Each project-level check can only hide the entry; the user-group check is reached
            // only when all of them pass or when no project is set.
            if (!project.useWebEdit()) {
                return false;
            }

            if (!(project instanceof ApplicationConfigContainer)) {
                return false;
            } else {
                ApplicationConfigContainer container = (ApplicationConfigContainer) project;
                // The identifier is System.ContentCreatorApplicationPlugin, the same one
                // DefaultApplicationPlugins.getAllowedProjects tests.
                if (!container.isAllowedApplication(DefaultApplicationPlugins.CONTENT_CREATOR.getComponentIdentifier())) {
                    return false;
                }
            }
        }

        return UserGroupConfiguration.checkVisibility(_context, "System", DefaultApplicationPlugins.CONTENT_CREATOR.getComponentName());
    }

    @Override
    public boolean isEnabled() {
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            // In project context only membership counts; web edit use is left to isVisible.
            User user = _context.requireSpecialist(UserAgent.TYPE).getUser();
            return project.isMember(user);
        }

        ServicesBroker servicesBroker = _context.requireSpecialist(ServicesBroker.TYPE);
        AdminService adminService = servicesBroker.getService(AdminService.class);
        Connection connection = adminService.getConnection();

        // Server-wide, the first project using web edit enables the entry; no projects, or none
        // using it, gives false.
        for (Project available : connection.getProjects()) {
            if (available.useWebEdit()) {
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
