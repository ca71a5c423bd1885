/*
 * Authentication filter for the staging web app: it always reports the STAGING session type and
 * lets version requests through unchecked. Every other request needs a connection, and a non-admin
 * user is refused for project paths of a known project they are not a member of. getStagingUrl
 * builds a project's staging URL, asking for the full form when compareWebServer reports a
 * difference.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.io.ServletUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StagingAuthentication extends WebAuthentication {

    /**
     * Regular expression pattern which matches the id of a project.
     */
    private static final Pattern PROJECT_DIR = Pattern.compile("^/projects/(\\d+)(?:\\D.*)?$", Pattern.DOTALL);

    public static String getStagingUrl(final HttpServletRequest request, final Project project) {
        ManagerProvider mp = WebAuthentication.getManagerProvider(WebAuthentication.getSession(request).getServletContext());
        WebServerManager wsm = mp.getManager(WebServerManager.class);
        ServerManager sm = mp.getManager(ServerManager.class);

        WebAppType type = new WebAppType(project.getId(), WebEnvironment.WebScope.STAGING);
        // full is true when compareWebServer returns false for the generic staging app type and
        // this project's staging type.
        boolean full = !compareWebServer(request, WebAppType.FS5STAGING, type);
        return AccessImplUtil.getStagingUrl(wsm, sm, project, full);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link Session.Type#STAGING} regardless of the request parameters.
     */
    @Override
    protected Session.Type getSessionType(final HttpServletRequest request) {
        return Session.Type.STAGING;
    }

    @Override
    protected void _logout(final HttpServletRequest request) {
        super._logout(request);
    }

    @Override
    protected void doChain(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Version requests skip the connection and membership checks.
        if (isVersionRequest(request)) {
            super.doChain(request, response, chain);
            return;
        }

        // positive authentication required
        WebConnection connection = getConnection(request);
        // Without a connection the request ends with 403 and the chain is not called.
        if (connection == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        final User user = connection.getUser();

        // Server admins skip the project membership check.
        if (!user.isServerAdmin()) {
            String fullPath = ServletUtil.getFullPath(request);
            Matcher matcher = PROJECT_DIR.matcher(fullPath);
            if (matcher.find()) {
                //url pointing to contents of a project folder encountered

                try {
                    // A digit run too large for a long makes parseLong throw; this is swallowed,
                    // and the request continues like a non-project path.
                    long projectId = Long.parseLong(matcher.group(1));
                    Project project = connection.getService(AdminService.class)
                        .getProjectStorage().getProject(projectId);
                    // An unknown id (null project) passes; only a known project whose members
                    // exclude the user is refused.
                    if (project != null && !project.isMember(user)) {
                        //known Project(Id) and user is not member of the contained project
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                } catch (NumberFormatException ignored) {
                    // not a valid project id
                }
            }

        }

        // Reached by admins, non-project paths, project members and unknown or unparsable project
        // ids.
        super.doChain(request, response, chain);
    }

}
