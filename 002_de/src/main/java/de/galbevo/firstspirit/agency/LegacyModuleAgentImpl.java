/*
 * Implements the legacy module queries on top of one user connection. Web app URLs combine a
 * manager-supplied prefix or base URL with an optional login ticket query; project lookups go
 * through the admin service and turn a missing project into a SecurityException. Configuration
 * access is handed to the ModuleAdminAgent specialist obtained from the connection's broker.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LegacyModuleAgentImpl implements LegacyModuleAgent {

	private Connection _connection;

	public LegacyModuleAgentImpl(final Connection userConnection) {
		_connection = userConnection;
	}

	@Override
	public String getGlobalWebAppUrl(final String webAppId) throws IllegalArgumentException {
		return getGlobalWebAppUrl(webAppId, false);
	}

	@Override
	public String getGlobalWebAppUrl(final String webAppId, final boolean createTicket) throws IllegalArgumentException {
		// The ticket is created before any URL work, so it is issued even if a later step throws;
		// with createTicket false the suffix is empty.
		final String ticket = createTicket ? "?login.ticket=" + _connection.createTicket() : "";

		final WebServerManager mgr = getManager(WebServerManager.class);

		final ServerManager serverManager = getManager(ServerManager.class);

		final String baseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);
		final WebAppType webAppType = WebAppType.fromId(webAppId);
		return mgr.getUrlPrefix(webAppType, baseUrl) + ticket;
	}

	@Override
	public String getProjectWebAppUrl(final WebEnvironment.WebScope scope, final long projectId, final boolean createTicket) {
		final Project project = getProject(projectId);
		final UserService userService = project.getUserService();
		// Here the ticket comes from the project's user service connection rather than the agent's
		// own connection.
		final String ticket = createTicket ? "?login.ticket=" + userService.getConnection().createTicket() : "";
		// PREVIEW and WEBEDIT share the preview base URL, differing only in the final flag;
		// STAGING uses the staging URL, and any other scope, null included, throws
		// IllegalArgumentException.
		if (scope == WebEnvironment.WebScope.PREVIEW || scope == WebEnvironment.WebScope.WEBEDIT) {
			return AccessImplUtil.getPreviewBaseUrl(userService, true, scope == WebEnvironment.WebScope.WEBEDIT) + ticket;
		} else if (scope == WebEnvironment.WebScope.STAGING) {
			return AccessImplUtil.getStagingUrl(getManager(WebServerManager.class), getManager(ServerManager.class), project, true) + ticket;
		} else {
			throw new IllegalArgumentException("unsupported web-scope " + scope);
		}
	}

	private Project getProject(final long projectId) {
		final User localUser = _connection.getUser();
		// A null project from the project storage is reported as missing access for the
		// connection's user, who is named in the message.
		final Project project = _connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
		if (project == null) {
			throw new SecurityException("access not allowed to project with id '" + projectId + "' for user '" + localUser + '\'');
		}
		return project;
	}

	private <T> T getManager(final Class<T> intf) {
		// Managers are available only when the connection itself is a ManagerProvider; otherwise
		// ManagerNotFoundException names the requested interface.
		if (_connection instanceof ManagerProvider) {
			return ((ManagerProvider) _connection).getManager(intf);
		} else {
			throw new ManagerNotFoundException(intf.getName());
		}
	}

	@Override
	public FileSystem<?> getProjectAppConfig(final String moduleName, final String projectAppName, final long projectId) {
		// The project is resolved by id through getProject, so an inaccessible id ends in a
		// SecurityException.
		final ModuleAdminAgent moduleAdminAgent = _connection.getBroker().requireSpecialist(ModuleAdminAgent.TYPE);
		return moduleAdminAgent.getProjectAppConfig(moduleName, projectAppName, getProject(projectId));
	}

	@Override
	public Properties getProjectAppConfigProperties(final String configFileName, final String moduleName, final String projectAppName,
			final long projectId) throws IOException {
		final FileSystem<?> projectAppConfig = getProjectAppConfig(moduleName, projectAppName, projectId);
		final FileHandle iniFile = projectAppConfig.obtain(configFileName);
		final Properties properties = new Properties();
		// try-with-resources closes the stream even when Properties.load fails; the IOException
		// then propagates to the caller.
		try (InputStream in = iniFile.load()) {
			properties.load(in);
		}
		return properties;
	}

}
