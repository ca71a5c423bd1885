/*
 * Supplies the launcher entry for the desktop client, launched through a webstart URL of type
 * client. With an ApplicationPluginContext that holds a project, the label, description, URL and
 * checks narrow to that project; otherwise they are server-wide. Quickstarts are supported: a
 * JavaClientQuickstart adds its webstart configuration to the URL. As in the other plugins, setUp
 * must store the context before any other method is called.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.JavaClientQuickstart;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.root.RootResourceBundle;
import de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer;

/**
 * The SiteArchitectApplicationPlugin provides the entry
 * for the SiteArchitect application.
 *
 *
 * @see de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer
 *
 */
public class SiteArchitectApplicationPlugin implements ApplicationPlugin, QuickstartSupporting {
    /**
     * Null until setUp; tearDown leaves it set.
     */
    private BaseContext _context;

    @Override
    public Image<?> getIcon(final IconType type) {
        if (type == IconType.WHITE_BACKGROUND) {
            return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/site-architect.svg");
        }
        return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/site-architect-white.svg");
    }

    @Override
    public String getLabel() {
        // Null unless the context is an ApplicationPluginContext created with a project; in that
        // case the project name replaces the generic title.
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            return project.getName();
        }

        return RootResourceBundle.getString(_context, "fs-resource.fs4root.JavaClientTitle", "SiteArchitect");
    }

    @Override
    public String getDescription() {
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            String label = RootResourceBundle.getString(_context, "fs-resource.fs4root.JavaClientTitle", "SiteArchitect");
            // For a project named Demo this gives the localized title, a colon, a line break and
            // Demo.
            return label + ":\n" + project.getName();
        }

        return RootResourceBundle.getString(_context, "fs-resource.fs4root.JavaClientDescription", null);
    }

    @Override
    public String getUrl() {
        WebstartApplicationUrl webstartApplicationUrl = new WebstartApplicationUrl(_context);
        // The project may be null when the context carries none.
        Project project = ApplicationPluginContext.getProject(_context);
        webstartApplicationUrl.setProject(project);
        webstartApplicationUrl.setType("client");
        return webstartApplicationUrl.create();
    }

    @Override
    public String getUrl(final Quickstart quickstart) {
        WebstartApplicationUrl url = new WebstartApplicationUrl(_context);
        Project project = ApplicationPluginContext.getProject(_context);
        url.setProject(project);
        url.setType("client");

        // Any other quickstart type, or null, produces the same URL as getUrl().
        if (quickstart instanceof JavaClientQuickstart) {
            url.setConfiguration(((JavaClientQuickstart) quickstart).getWebstartConfiguration());
        }

        return url.create();
    }

    @Override
    public boolean isVisible() {
        Project project = ApplicationPluginContext.getProject(_context);

        if (project != null) {
            // Unlike ContentCreatorApplicationPlugin, web edit use is not checked here; only the
            // project's allowed-application list can hide the entry before the user-group check.
            if (!(project instanceof ApplicationConfigContainer)) {
                return false;
            } else {
                ApplicationConfigContainer container = (ApplicationConfigContainer) project;
                if (!container.isAllowedApplication(DefaultApplicationPlugins.SITE_ARCHITECT.getComponentIdentifier())) {
                    return false;
                }
            }
        }

        return UserGroupConfiguration.checkVisibility(_context, "System", DefaultApplicationPlugins.SITE_ARCHITECT.getComponentName());
    }

    @Override
    public boolean isEnabled() {
        Project project = ApplicationPluginContext.getProject(_context);

        // In project context the entry is enabled only for members of that project.
        if (project != null) {
            User user = _context.requireSpecialist(UserAgent.TYPE).getUser();
            return project.isMember(user);
        }

        ServicesBroker servicesBroker = _context.requireSpecialist(ServicesBroker.TYPE);
        AdminService adminService = servicesBroker.getService(AdminService.class);
        Connection connection = adminService.getConnection();

        // Server-wide, any project on the connection enables the entry, and an empty array
        // disables it; unlike ContentCreatorApplicationPlugin, web edit use does not matter.
        Project[] projects = connection.getProjects();
        return projects.length > 0;
    }

    @Override
    public void setUp(final BaseContext context) {
        _context = context;
    }

    @Override
    public void tearDown() {
    }
}
