/*
 * Undeploys and/or deploys one web application as a server action, running as its own Callable.
 * Before call() runs, setUndeployWebServer and setDeployWebServer decide which steps happen.
 * call() works out the app name, context name, target path and a config-changed flag, from server
 * properties for global apps or from project data otherwise. Progress objects are swapped under a
 * lock so each reader keeps its own snapshot, and the finished flag is set in the current one.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.util.concurrent.Callable;

class ServerDeployWebAppAction implements ServerAction<ServerDeployWebAppProgress, Boolean>, Callable<Boolean> {

	/**
	 * Pause in milliseconds before deploying the FS5ROOT type only.
	 */
	private static final long DELAY = 2000;

	private final ManagerProvider _managerProvider;

	private final WebAppType _webAppType;

	/**
	 * Guards the swap of _progress between call() and getProgress().
	 */
	private final Object _progressSync;

	private boolean _running;
	private long _start;
	private long _finish;
	private ServerDeployWebAppProgress _progress;
	private WebServerHandler _undeployWebServer;
	private WebServerHandler _deployWebServer;


	ServerDeployWebAppAction(final ManagerProvider managerProvider, final WebAppType webAppType) {
		_managerProvider = managerProvider;
		_webAppType = webAppType;
		_progressSync = new Object();
		// Starts with no status, progress -1 and not finished.
		_progress = new ServerDeployWebAppProgress(null, -1, false);
	}

	@Override
	public String getActionName() {
		return "WebAppDeployment";
	}

	@Override
	public Callable<Boolean> getCallable() {
		return this;
	}

	@Override
	public Boolean call() throws Exception {
		// Start time and the running flag are set before any work, so readers see the action as
		// running during the delay.
		_running = true;
		_start = System.currentTimeMillis();
		try {

			if (WebAppType.FS5ROOT.equals(_webAppType)) {
				Thread.sleep(DELAY);
			}
			final WebServerManager webServerManager = _managerProvider.getManager(WebServerManager.class);

			final String fileName = WebAppUtil.getWarFileName(_webAppType);
			// strip the ".war" extension
			final String appName = fileName.substring(0, fileName.length() - 4);

			final String contextName;
			final String targetPath;
			final boolean configChanged;

			if (_webAppType.isGlobal()) {
				final ServerManager serverManager = _managerProvider.getManager(ServerManager.class);
				contextName = serverManager.getProperty(_webAppType.getContextPathPropertyKey(), "");
				targetPath = serverManager.getProperty(_webAppType.getPathPropertyKey(), "");
				// The flag key is "WEBAPP_" + type id + "_CONFIG_CHANGED", defaulting to false.
				configChanged = serverManager.getBooleanProperty("WEBAPP_" + _webAppType.getId() + "_CONFIG_CHANGED", false);
			} else {
				contextName = WebAppUtil.getWebAppContextName(_webAppType.getProjectId(), _webAppType.getWebScope());
				targetPath = webServerManager.getContextPath(_webAppType.getProjectId(), _webAppType.getWebScope());
				final ProjectDTO project = _managerProvider.getManager(ProjectManager.class).getProject(_webAppType.getProjectId());
				// A missing project counts as an unchanged config.
				configChanged = project != null && project.hasWebAppsConfigChanged(_webAppType.getWebScope().toString());
			}

			// Undeploy runs before deploy, so one action can move the app between servers; each
			// step is skipped when its handler was not set.
			if (_undeployWebServer != null) {
				webServerManager.undeployWar(_undeployWebServer, appName, contextName, targetPath);
			}
			if (_deployWebServer != null) {
				webServerManager.deployWar(_webAppType, _deployWebServer, appName, contextName, targetPath, configChanged);
			}
			return true;
		} finally {
			// The finally block records the finish time and marks progress finished even when a
			// step throws, and the exception still reaches the caller.
			_finish = System.currentTimeMillis();
			_running = false;
			synchronized (_progressSync) {
				_progress.setFinished(true);
			}
		}
	}

	@Override
	public ServerDeployWebAppProgress getProgress() {
		final ServerDeployWebAppProgress result;
		synchronized (_progressSync) {
			result = _progress;
			// The caller keeps the returned object, and later changes go to a fresh copy.
			_progress = new ServerDeployWebAppProgress(result);
		}
		return result;
	}

	@Override
	public boolean isRunning() {
		return _running;
	}

	public long getStartTime() {
		return _start;
	}

	@Override
	public long getFinishedTime() {
		return _finish;
	}

	@Override
	public void cleanUp() {
		// do nothing
	}

	/**
	 * Must be set before call() runs to take effect; the same holds for the deploy setter.
	 */
	void setUndeployWebServer(final WebServerHandler undeploy) {
		_undeployWebServer = undeploy;
	}

	void setDeployWebServer(final WebServerHandler deploy) {
		_deployWebServer = deploy;
	}

}
