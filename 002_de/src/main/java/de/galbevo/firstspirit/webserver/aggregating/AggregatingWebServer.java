package de.galbevo.firstspirit.webserver.aggregating;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerWebServerManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebServerNotFoundException;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * A web server module that acts as an aggregator for an arbitrary number of other web servers.
 * <p>
 * All non-readonly operations (which effectively is {@link #deploy(String, String, String, String)}
 * and {@link #undeploy(String, String, String)}) will be invoked on all addressed web servers.
 * For readonly operations, one of the web servers will be chosen as a default.
 */
public class AggregatingWebServer implements de.galbevo.firstspirit.module.WebServer {

	/**
	 * The list of web servers associated with this instance.
	 */
	private final List<de.galbevo.firstspirit.module.WebServer> _delegates = new LinkedList<>();

	/**
	 * The default web server, used for read-only operations.
	 */
	private de.galbevo.firstspirit.module.WebServer _default;


	@Override
	public void init(WebServerDescriptor descriptor, ServerEnvironment serverEnvironment) {
		// load selected web servers
		final ServerConnection conn = (ServerConnection) serverEnvironment.getConnection();
		// The selection is reloaded from the configuration file on every init, so a changed
		// configuration takes effect the next time init runs.
		final AggregatingWebServerSelection selection = new AggregatingWebServerSelection();
		selection.load(serverEnvironment, conn);

		// Both fields are reset before repopulating, so a repeated init never keeps delegates or a
		// default from an earlier run.
		_delegates.clear();
		_default = null;

		final ServerWebServerManager _manager = conn.getManager(ServerWebServerManager.class);
		selection.getWebServerHandlers(conn).forEach(h -> {
			// A handler whose web server cannot be resolved aborts init with an exception;
			// delegates added before it stay in the list.
			final de.galbevo.firstspirit.module.WebServer webServer = _manager.getWebServer(h).orElseThrow(() -> new WebServerNotFoundException(h.getInstanceName()));
			_delegates.add(webServer);

			// set default, if it is configured that way
			if (selection.getDefault().isPresent() && selection.getDefault().get().equals(h.getInstanceName())) {
				// If no selected handler matches the configured default, _default stays null and
				// the read-only getters fall back to null or "".
				_default = webServer;
			}
		});
	}

	@Override
	public void deploy(final String fsProjectName, final String hostName, final String pathElements, final String webAppName) {
		// The parallel stream runs inside the dedicated pool, so deployments to all delegates
		// proceed concurrently and the call returns only after every one has finished.
		runParallel(() -> _delegates.parallelStream().forEach(d -> d.deploy(fsProjectName, hostName, pathElements, webAppName)));
	}

	@Override
	public void undeploy(final String fsProjectName, final String hostName, final String pathElements) {
		runParallel(() -> _delegates.parallelStream().forEach(d -> d.undeploy(fsProjectName, hostName, pathElements)));
	}

	@Override
	public boolean isDeployed(final String fsProjectName, final String hostName, final String pathElements) {
		// return true only if all web servers are deployed
		return !_delegates.stream().anyMatch(d -> !d.isDeployed(fsProjectName, hostName, pathElements));
	}

	@Override
	public boolean supportsDeployState() {
		// This feature is only supported if all of the associated web servers support it.
		return _delegates.stream().allMatch(d -> d.supportsDeployState());
	}

	@Override
	public boolean supportsDeploy() {
		// This feature is only supported if all of the associated web servers support it.
		return _delegates.stream().allMatch(d -> d.supportsDeploy());
	}

	@Override
	public boolean supportsUndeploy() {
		// This feature is only supported if all of the associated web servers support it.
		return _delegates.stream().allMatch(d -> d.supportsUndeploy());
	}

	@Override
	public boolean isHidden() {
		// This web server is never hidden.
		return false;
	}

	@Override
	public String getURL() {
		return _default == null ? null : _default.getURL();
	}

	@Override
	public String getInternalURL() {
		return _default == null ? null : _default.getInternalURL();
	}

	@Override
	public String getWebAppDir() {
		return _default == null ? "" : _default.getWebAppDir();
	}

	@Override
	public String getContextPath(String host, String contextPath) {
		return _default == null ? "" : _default.getContextPath(host, contextPath);
	}

	@Override
	public void installed() {
		// Lifecycle callbacks use a sequential forEach; the pool only moves the work off the
		// caller thread and blocks until it ends.
		runParallel(() -> _delegates.forEach(d -> d.installed()));
	}

	@Override
	public void uninstalling() {
		runParallel(() -> _delegates.forEach(d -> d.uninstalling()));
	}

	@Override
	public void updated(String oldVersionString) {
		runParallel(() -> _delegates.forEach(d -> d.updated(oldVersionString)));
	}

	/**
	 * Runs a (bulk setup or shutdown) operation in parallel.
	 */
	private void runParallel(Runnable runnable) {

		// A fresh pool is built per call and never shut down here; its size equals the number of
		// available processors.
		final ForkJoinPool.ForkJoinWorkerThreadFactory workerThreadFactory = pool -> new ForkJoinWorkerThread(pool) {};
		final ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors(),
			workerThreadFactory, null, false);

		try {
			// Exceptions thrown by a delegate arrive wrapped in ExecutionException and are
			// rethrown unchecked, so a failing delegate fails the whole call.
			pool.submit(runnable).get(); // waits until the task has finished
		} catch (InterruptedException e) {

			// interrupt flag is cleared now, so set it again
			Thread.currentThread().interrupt();
			// On interrupt the call returns normally after logging, so callers cannot tell whether
			// all delegates completed.
			Logging.logWarning("Web server action has been interrupted", e, AggregatingWebServer.class);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}

	}
}
