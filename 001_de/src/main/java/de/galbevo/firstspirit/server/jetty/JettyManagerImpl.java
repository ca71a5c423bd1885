/*
 * Embeds a Jetty server and keeps its set of web application contexts in step with the host
 * server. startXmlConfigServer builds the server from conf/fs-webapp.xml on a daemon "starting"
 * thread. It adds contexts from that file and from a persisted list in
 * data/server/fs-webapp-project.xml, starts Jetty and writes a launch file. Public operations
 * first call joinStartingServer, so they never see a half-built server; add and restart run their
 * work on a worker thread and return its outcome through BooleanResultRunner. Project deletion
 * events remove that project's contexts, and FailSafeWebAppContext records start failures and then
 * refuses requests.
 */
package de.galbevo.firstspirit.server.jetty;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.PostfixFilenameFilter;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.io.NIOSocketServer;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HandlerContainer;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JettyManagerImpl extends AbstractManager implements JettyManager, EventListener<ProjectEvent> {
	/**
	 * Jasper system property key; the static block below sets it to false only when it is unset,
	 * so a value given at JVM launch wins.
	 */
	private static final String STRICT_QUOTE_ESCAPING = "org.apache.jasper.compiler.Parser.STRICT_QUOTE_ESCAPING";
	/**
	 * A class token used as the logging category, not a logger instance.
	 */
	private static final Class<JettyManagerImpl> LOGGER = JettyManagerImpl.class;

	/**
	 * Read from conf/ under the host base dir at every start and migrated and possibly rewritten
	 * before Jetty parses it.
	 */
	public static final String MANUAL_JETTY_FILE = "fs-webapp.xml";
	/**
	 * Lives under data/server/ and holds the server-managed web apps that loadServerWebApps reads
	 * and saveServerWebApps rewrites.
	 */
	public static final String AUTO_JETTY_FILE = "fs-webapp-project.xml";

	/**
	 * Written into the WEB_DIR directory after a successful start by writeLaunchFile.
	 */
	public static final String STARTNOTE_FILE = "localurl_config.js";

	/**
	 * Assigned by the starting thread once XmlConfiguration has produced the server, and cleared
	 * in stopManager; null means no server is configured.
	 */
	private Server _server;
	/**
	 * Either the collection the XML declares with id "Contexts" or one built during startup; every
	 * add, remove and lookup of contexts goes through it.
	 */
	private ContextHandlerCollection _webAppContexts;
	/**
	 * Used as parent of each web app's JettyClassLoader and as context class loader of the
	 * starting and worker threads.
	 */
	private ClassLoader _classLoader;
	/**
	 * Synchronized list, null until loadServerWebApps runs on the starting thread; add, remove and
	 * onEvent skip the list while it is null.
	 */
	private List<JettyWebApplication> _serverManagedWebApps;
	/**
	 * The thread running the last startup; stopManager does not reset it, so later joins return at
	 * once once that thread has ended.
	 */
	private Thread _startingThread;

	static {
		if (System.getProperty(STRICT_QUOTE_ESCAPING) == null) {
			System.setProperty(STRICT_QUOTE_ESCAPING, Boolean.FALSE.toString());
		}
	}

	@Override
	public final void startManager() {
		// _server is set asynchronously by the starting thread, so it stays null until
		// XmlConfiguration has finished.
		if (_server == null) {
			startXmlConfigServer();

			// Subscribes to PROJECT events only; onEvent then acts just on project deletions.
			getManager(EventManager.class).addEventListener(new TypeEventFilter(Event.EventType.PROJECT), this);
		}

		super.startManager();
	}

	@Override
	public final void stopManager() {
		super.stopManager();

		if (_server != null) {
			getManager(EventManager.class).removeEventListener(this);

			// Waits for a startup in progress, so contexts are not stopped while the starting
			// thread is still adding them.
			joinStartingServer();

			// Each started context is stopped on its own, so one failing context is logged as a
			// warning and the rest still stop before the server does.
			for (Handler handler : getContextHandlers()) {
				if (handler.isStarted()) {
					try {
						handler.stop();
					} catch (Exception e) {
						Logging.logWarning("Unable to stop context handler: " + handler, e, LOGGER);
					}
				}
			}

			try {
				_server.stop();
				_server.destroy();
			} catch (InterruptedException e) {
				// ignore
			} catch (Exception e) {
				Logging.logError("JettyManagerImpl.stopManager() - " + e, e, LOGGER);
			} finally {
				// Cleared in finally even when stop or destroy fails, so getContextHandlers then
				// returns an empty array and a later startManager builds a new server.
				_server = null;
				_webAppContexts = null;
			}
		} else {
			Logging.logError("Illegal state: Jetty-Service not running!", LOGGER);
		}

		Logging.logInfo("Jetty stopped", LOGGER);
	}

	/**
	 * Throws when called from the starting thread itself, which would otherwise wait on itself
	 * forever, or before any start was attempted. An interrupt ends the wait silently and the
	 * caller carries on.
	 */
	public void joinStartingServer() {
		if (Thread.currentThread() == _startingThread) {
			throw new IllegalStateException("Resource deadlock detected: necessary resource requested that will be initialized during jetty startup!");
		}

		if (_startingThread == null) {
			throw new IllegalStateException("Manager not started!");
		}

		try {
			_startingThread.join();
		} catch (InterruptedException e) {
			// ignore
		}
	}

	@Override
	public final void restartService() {
		// Runs on its own thread so the caller returns immediately. The order is: wait for
		// startup, stop, pause 2.5 seconds, start; startManager then creates a new starting
		// thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				joinStartingServer();
				stopManager();

				try {
					Thread.sleep(2500L);
				} catch (InterruptedException e) {
					// ignore
				}

				startManager();
			}
		}, "JettyManager.restartService");

		thread.start();
	}

	@Override
	public final String getName() {
		return "JettyManager";
	}

	@Override
	public Class<?> getManagerInterface() {
		return JettyManager.class;
	}

	@Override
	public final ClassLoader getClassLoader() {
		return _classLoader;
	}

	@Override
	public final void setClassLoader(ClassLoader classLoader) {
		_classLoader = classLoader;
	}

	@Override
	public void onEvent(ProjectEvent event) {
		// Only deletions are handled, and only once the server-managed list has been loaded by a
		// startup.
		if (event.getOperation() == ProjectEvent.Operation.PROJECT_DELETED && _serverManagedWebApps != null) {
			final WebServerManager webServerManager = getManager(WebServerManager.class);
			final String previewContextPath = webServerManager.getWebAppContextName(new WebAppType(event.getProjectId(), WebEnvironment.WebScope.PREVIEW));
			final String webedit5ContextPath = webServerManager.getWebAppContextName(new WebAppType(event.getProjectId(), WebEnvironment.WebScope.WEBEDIT));
			// Built directly instead of through WebServerManager; project id 42 gives
			// "/project_42".
			final String generationContextPath = "/project_" + event.getProjectId();
			try {
				// An IOException from one removal skips the later removals and is only logged.
				removeWebApplication(previewContextPath);
				removeWebApplication(webedit5ContextPath);
				removeWebApplication(generationContextPath);
			} catch (IOException e) {
				Logging.logError("couldn't remove web-applications!", e, JettyManager.class);
			}
		}
	}

	/**
	 * Returns a list of all registered contexts in static configuration.
	 *
	 * @param validWebApps list all registered web apps if <code>true</code>, return web apps that failed to start and therefore are not accessible.
	 * @return a list of contexts
	 */
	@Override
	public final List<String> getContexts(boolean validWebApps) {
		// Blocks until startup ends. With true, the result holds fail-safe contexts that recorded
		// no exception plus every plain WebAppContext; with false, only fail-safe contexts holding
		// an exception. Other handler types never appear.
		joinStartingServer();

		List<String> result = new ArrayList<String>();

		for (Handler handler : getContextHandlers()) {
			if (handler instanceof FailSafeWebAppContext) {
				// fail-safe context: valid only if it started without errors
				FailSafeWebAppContext failSafeWebAppContext = (FailSafeWebAppContext) handler;
				if (validWebApps == failSafeWebAppContext.isValid()) {
					result.add(failSafeWebAppContext.getContextPath());
				}
			} else {
				if (validWebApps && handler instanceof WebAppContext) {
					// context initialized, should be working
					result.add(((ContextHandler) handler).getContextPath());
				}
			}
		}

		return result;
	}

	@Override
	public final boolean restartContext(final String contextPath) throws IOException {

		// Result stays false and exception null when no WebAppContext has the given path, so the
		// call then returns false without throwing.
		BooleanResultRunner runner = new BooleanResultRunner() {
			@Override
			public void run() {
				joinStartingServer();

				for (Handler handler : getContextHandlers()) {
					if (handler instanceof WebAppContext) {
						WebAppContext context = (WebAppContext) handler;

						// The old context is stopped and removed, which destroys it and deletes
						// its temp dir. A fresh FailSafeWebAppContext is then built from the same
						// war path and gets a new temp dir.
						if (context.getContextPath().equals(contextPath)) {
							try {
								if (context.isStarted()) {
									context.stop();
								}

								String webAppPath = context.getWar();

								removeHandler(context);

								File webAppFile = new File(webAppPath);
								if (webAppFile.exists()) {
									FailSafeWebAppContext webAppContext = new FailSafeWebAppContext(webAppPath, contextPath);
									webAppContext.init(getHost(), _classLoader);

									// addHandler already tries to start the context and only logs
									// failures; after a failed start isStarted is false, so it is
									// started again below and isValid decides the result.
									addHandler(webAppContext);

									if (!webAppContext.isStarted()) {
										webAppContext.start();

										if (webAppContext.isValid()) {
											_result = true;
										} else {
											_exception = webAppContext.getException();
											_result = false;
										}
									} else {
										_result = true;
									}
								} else {
									Logging.logError("WebApp path not found: " + webAppPath, LOGGER);
									_result = false;
								}
							} catch (Exception e) {
								_exception = e;
								_result = false;
							}
						}
					}
				}
			}
		};

		try {
			// Daemon worker with _classLoader as context class loader; the caller blocks in join
			// until the work is done.
			Thread thread = new Thread(runner, "JettyManager.restartContext." + contextPath);
			thread.setContextClassLoader(_classLoader);
			thread.setDaemon(true);
			thread.start();

			thread.join();

			// A recorded exception takes precedence over the result and is rethrown wrapped in
			// AccessIOException.
			Exception ex = runner.getException();
			if (ex != null) {
				throw new AccessIOException("Error restarting context: " + ex.getMessage(), ex);
			}

			return runner.getResult();
		} catch (InterruptedException e) {
			throw new AccessIOException("Error restarting context: " + e.getMessage(), e);
		}
	}

	private void writeLaunchFile(String url) {
		final String content = "started = true;\nstarturl = \"" + url + "\";";
		final File file = new File(getManager(ServerManager.class).getProperty("WEB_DIR") + File.separator + STARTNOTE_FILE);

		try {
			final File dir = file.getParentFile();
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("Unable to create directory: " + dir);
			}

			final FileOutputStream f = new FileOutputStream(file);
			f.write(content.getBytes());
			f.close();

			Logging.logDebug("Created " + file, LOGGER);
		} catch (IOException ex) {
			Logging.logError("Cannot create " + file, ex, LOGGER);
		}
	}

	/**
	 * Starts a Jetty server based on the fs-webapp.xml configuration file.
	 */
	protected void startXmlConfigServer() {

		// Resolved against the host base dir, e.g. <base>/conf/fs-webapp.xml.
		final File configFile = new File(getHost().getBaseDir(), "conf/" + MANUAL_JETTY_FILE);

		try {
			try {
				// Each logging configuration is migrated first; a missing LoggingManager just
				// skips this step.
				LoggingManager loggingManager = getManager(LoggingManager.class);
				for (String name : loggingManager.getConfigurations()) {
					JettyConfigMigrator.migrateLoggingConfig(loggingManager.getConfigurationFile(name));
				}
			} catch (ManagerNotFoundException e) {
				// ignore
			}

			JettyConfigMigrator.migrateJettyConfig(configFile);
		} catch (IOException e) {
			// A migration failure aborts startup here, before any starting thread exists.
			throw new IllegalStateException(e);
		}

		// Runs before the starting thread parses the file, so the parsed XML no longer holds the
		// removed elements.
		removeWebEdit4(configFile);

		// Copies the listed server properties into JVM system properties, where code reading
		// system properties, such as the Jetty XML, can see them. A property the server does not
		// define leaves any existing system property unchanged.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {

				ServerManager serverManager = getManager(ServerManager.class);

				String [] properties = {
					"HTTP_PORT",
					"WEBAPP_ROOT_PATH",
					"WEBAPP_WEBMON_PATH",
					"WEBAPP_WEBEDIT_PATH",
					"WEBAPP_STAGING_PATH",
					"WEBAPP_PREVIEW_PATH",
					"WEBAPP_WEBEDIT5_PATH",
					"WEBAPP_ROOT_URL",
					"WEBAPP_WEBMON_URL",
					"WEBAPP_WEBEDIT_URL",
					"WEBAPP_STAGING_URL",
					"WEBAPP_PREVIEW_URL",
					"WEBAPP_WEBEDIT5_URL"
				};

				for (String prop : properties) {
					String value = serverManager.getProperty(prop, null);

					if (value != null) {
						Logging.logDebug("setting system property '" + prop + "' to '" + value + '\'', LOGGER);
						System.setProperty(prop, value);
					}
				}

				return null;
			}
		});

		// Runs on the starting thread. Steps: configure, choose the context collection, vet
		// configured contexts, add server-managed apps, drop failed entries, map, start, remove
		// invalid contexts, log, write the launch file. Any exception is logged, leaving _server
		// as far as it got.
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				try {
					XmlConfiguration configuration = new XmlConfiguration(configFile.toURI().toURL());
					_server = (Server) configuration.configure();

					ThreadPool threadPool = _server.getThreadPool();
					// Daemon pool threads do not keep the JVM alive on their own.
					if (threadPool instanceof QueuedThreadPool) {
						((QueuedThreadPool) threadPool).setDaemon(true);
					}

					Map<String, Object> idMap = configuration.getIdMap();
					// A "Contexts" id in the XML must name a ContextHandlerCollection. Without it
					// a new collection plus a DefaultHandler becomes the server's handler and
					// replaces any handler set in the XML.
					if (idMap.containsKey("Contexts")) {
						_webAppContexts = (ContextHandlerCollection) idMap.get("Contexts");
					} else {
						_webAppContexts = new ContextHandlerCollection();
						HandlerCollection handlers = new HandlerCollection();
						handlers.addHandler(_webAppContexts);
						handlers.addHandler(new DefaultHandler());
						_server.setHandler(handlers);
					}

					// Paths gathered here are removed only after both loops, because
					// removeWebApplicationIgnoringStartup edits _serverManagedWebApps, which the
					// second loop is iterating.
					List<String> tmpWebAppContextsToRemove = new LinkedList<String>();

					for (Handler handler : getContextHandlers()) {
						if (handler instanceof FailSafeWebAppContext) {
							FailSafeWebAppContext webAppContext = (FailSafeWebAppContext) handler;

							// Contexts from the XML: one without a path or under /fs4webedit is
							// removed at once, one whose war is a directory gets initialized, and
							// any other is queued for removal.
							if (webAppContext.getContextPath() == null) {
								Logging.logWarning("WebApp without context path: " + webAppContext.getWar(), LOGGER);
								removeHandler(webAppContext);
							} else if (((WebAppContext) handler).getContextPath().startsWith("/fs4webedit")) {
								Logging.logWarning("Skip WebEdit4 WebApp '" + webAppContext.getContextPath() + "' in path '" + webAppContext.getWar() + "'!", LOGGER);
								removeHandler(webAppContext);
							} else if (Files.isDirectory(Paths.get(webAppContext.getWar()))) {
								webAppContext.init(getHost(), _classLoader);
							} else {
								Logging.logDebug("WebApp path not found: " + webAppContext.getWar(), LOGGER);
								tmpWebAppContextsToRemove.add(webAppContext.getContextPath());
							}
						}
					}

					// Replaces _serverManagedWebApps with the persisted entries; a load failure
					// aborts startup through the catch below.
					loadServerWebApps();

					for (JettyWebApplication webApp : _serverManagedWebApps) {
						File webAppFile = new File(webApp.getWebAppPath());
						if (webApp.getContextPath() == null) {
							Logging.logWarning("WebApp without context path: " + webApp.getWebAppPath(), LOGGER);
							tmpWebAppContextsToRemove.add(webApp.getContextPath());
						} else if (webApp.getContextPath().startsWith("/fs4webedit")) {
							Logging.logWarning("Disable WebEdit4 WebApp '" + webApp.getContextPath() + "' in path '" + webApp.getWebAppPath() + "'!", LOGGER);
							tmpWebAppContextsToRemove.add(webApp.getContextPath());
						} else if (webAppFile.exists()) {
							// createFailSafeWebAppContext first removes any XML context with the
							// same path, so the persisted entry replaces it. Here exists() accepts
							// a file or a directory, while the loop above required a directory.
							FailSafeWebAppContext failSafeWebAppContext = createFailSafeWebAppContext(webApp.getWebAppPath(), webApp.getContextPath());
							failSafeWebAppContext.init(getHost(), _classLoader);
							_webAppContexts.addHandler(failSafeWebAppContext);
						} else {
							Logging.logWarning("WebApp path not found: " + webApp.getWebAppPath(), LOGGER);
							tmpWebAppContextsToRemove.add(webApp.getContextPath());
						}
					}

					for (String webAppContext : tmpWebAppContextsToRemove) {
						// Also drops matching entries from the persisted list and rewrites
						// fs-webapp-project.xml, so an app whose path has gone is forgotten for
						// good.
						removeWebApplicationIgnoringStartup(webAppContext);
					}

					Logging.logDebug("mapping webapplications...", LOGGER);
					// Rebuilds the collection's path-to-context mapping after the handler set
					// changed.
					_webAppContexts.mapContexts();

					Logging.logDebug("starting jetty...", LOGGER);
					_server.start();

					StringBuilder sb = new StringBuilder();
					// Lists each connector's class name, plus the port for network connectors,
					// e.g. "org.eclipse.jetty.server.ServerConnector:8000", joined by ", ".
					for (Connector listener : _server.getConnectors()) {
						if (sb.length() > 0) {
							sb.append(", ");
						}

						sb.append(listener.getClass().getName());
						if (listener instanceof AbstractNetworkConnector) {
							sb.append(':');
							sb.append(((AbstractNetworkConnector) listener).getPort());
						}
					}
					Logging.logInfo("Jetty listeners: " + sb, LOGGER);

					// After start, any context whose base resource is missing or not a directory
					// is removed.
					for (Handler handler : getContextHandlers()) {
						if (handler instanceof WebAppContext) {
							final WebAppContext context = (WebAppContext) handler;
							if (!isValid(context)) {
								Logging.logError("invalid web-application removed: " + context.getContextPath() + " (" + toString(handler) + ')', JettyManagerImpl.class);
								removeHandler(context);
							}
						}
					}

					Logging.logInfo("Jetty started with " + _server.getConnectors().length + " connectors and " + getContextHandlers().length + " handlers", LOGGER);

					sb = new StringBuilder();
					for (Handler handler : getContextHandlers()) {
						if (sb.length() > 0) {
							sb.append(", ");
						}

						sb.append(toString(handler));
					}
					Logging.logInfo("Jetty contexts: " + sb, LOGGER);

					// The launch URL is built from the HTTP_PORT server property, not from a
					// connector's actual port.
					final int port = getManager(ServerManager.class).getIntProperty("HTTP_PORT");
					writeLaunchFile("http://localhost:" + port + '/');
				} catch (Exception e) {
					String message = e.getMessage();
					// Since && binds tighter than ||, this is true when the message mentions
					// "configuration" in any case, or the exception is ClassNotFoundException or
					// NoSuchMethodException; those get the hint to check fs-webapp.xml.
					boolean configError = message != null && message.toLowerCase(Locale.ENGLISH).contains("configuration") ||
						e instanceof ClassNotFoundException || e instanceof NoSuchMethodException;

					if (configError) {
						Logging.logError("Jetty configuration problem, please check the configuration in '" + MANUAL_JETTY_FILE + "'!", e, LOGGER);
					} else {
						Logging.logError("Unable to start jetty!", e, LOGGER);
					}

					// Each nested throwable of a MultiException is logged with its index.
					if (e instanceof MultiException) {
						MultiException me = (MultiException) e;
						List<?> throwables = me.getThrowables();
						if (throwables != null) {
							for (int i = 0; i < throwables.size(); i++) {
								Throwable throwable = (Throwable) throwables.get(i);
								Logging.logError("Jetty-Exception " + i + ": " + throwable.getMessage(), throwable, LOGGER);
							}
						}
					}
				}
			}

			private String toString(Handler handler) {
				try {
					if (handler instanceof WebAppContext) {
						final WebAppContext context = (WebAppContext) handler;
						String resource = context.getWar();

						if (resource.startsWith("file://localhost/")) {
							resource = resource.substring(17);
						} else if (resource.startsWith("file:/")) {
							resource = resource.substring(6);
						}

						return resource;
					}
				} catch (Exception e) {
					// ignore
				}

				return handler.toString();
			}

			// A context counts as valid only when its base resource exists and is a directory.
			private boolean isValid(WebAppContext context) {
				final Resource baseDir = context.getBaseResource();
				return baseDir != null && baseDir.isDirectory();
			}
		};

		// startXmlConfigServer returns as soon as this thread starts; callers reach the finished
		// state through joinStartingServer.
		_startingThread = new Thread(runner, "JettyManager.start");
		_startingThread.setDaemon(true);
		_startingThread.setContextClassLoader(_classLoader);
		_startingThread.start();
	}

	/**
	 * Removes any context already mapped to the path so two contexts never share it; a failed
	 * removal is only logged and the new context is still returned.
	 */
	private FailSafeWebAppContext createFailSafeWebAppContext(String webAppPath, String contextPath) {
		try {
			removeHandler(contextPath);
		} catch (AccessIOException e) {
			Logging.logError("Unable to remove context '" + contextPath + "' - " + e, e, LOGGER);
		}

		return new FailSafeWebAppContext(webAppPath, contextPath);
	}

	/**
	 * Reads the file in its declared encoding and deletes <New> elements mentioning both
	 * WEBAPP_WEBEDIT_PATH and WEBAPP_WEBEDIT_URL. The result is saved as UTF-8, and only when
	 * matches() accepts the whole text. Read errors are only logged.
	 */
	private void removeWebEdit4(File configFile) {
		try {
			final String encoding = XmlUtilities.getEncoding(configFile);

			String configXml = FileUtilities.fileToString(configFile, encoding);

			Pattern pattern = Pattern.compile("<New.*?WEBAPP_WEBEDIT_PATH.*?WEBAPP_WEBEDIT_URL.*?</New>");
			Matcher matcher = pattern.matcher(configXml);
			if (matcher.matches()) {
				String newConfigXml = matcher.replaceAll("");
				FileUtilities.saveStringToFile(configFile, newConfigXml, "UTF-8");
			}

		} catch (IOException e) {
			Logging.logError("Couldn't read configuration file - " + e, LOGGER);
		}
	}

	/**
	 * Stops the context if running, registers it, remaps paths and starts it. Failures are only
	 * logged and the context stays registered, so callers check isStarted and isValid themselves.
	 */
	private void addHandler(WebAppContext handler) {
		try {
			if (handler.isStarted()) {
				handler.stop();
			}

			_webAppContexts.addHandler(handler);
			_webAppContexts.mapContexts();

			handler.start();
		} catch (Exception e) {
			Logging.logError("Unable to add WebAppContext '" + handler.getContextPath() + "' - " + e, e, LOGGER);
		}
	}

	/**
	 * Stop, destroy (a FailSafeWebAppContext also deletes its temp dir), then unregister; if stop
	 * or destroy throws, the context stays in the collection and the error is only logged.
	 */
	private void removeHandler(WebAppContext handler) {
		try {
			if (handler.isStarted()) {
				handler.stop();
			}

			handler.destroy();

			_webAppContexts.removeHandler(handler);
		} catch (Exception e) {
			Logging.logError("Unable to remove WebAppContext '" + handler.getContextPath() + "' - " + e, e, LOGGER);
		}
	}

	/**
	 * Never returns null: an empty array before startup has chosen a collection, after
	 * stopManager, or when the collection holds no handlers.
	 */
	Handler[] getContextHandlers() {
		if (_webAppContexts == null) {
			return new Handler[0];
		}

		Handler[] registeredHandlers = _webAppContexts.getHandlers();
		if (registeredHandlers != null) {
			return registeredHandlers;
		}

		return new Handler[0];
	}

	@Override
	public void addWebApplication(final String contextPath, final String webAppPath) throws IOException {

		BooleanResultRunner runner = new BooleanResultRunner() {
			@Override
			public void run() {
				// Does nothing, with result false and no exception, when the list is not loaded or
				// already holds an equal entry.
				joinStartingServer();

				JettyWebApplication app = new JettyWebApplication(contextPath, webAppPath);
				if (_serverManagedWebApps != null && !_serverManagedWebApps.contains(app)) {

					try {
						File webAppFile = new File(webAppPath);
						if (webAppFile.exists()) {
							FailSafeWebAppContext context = createFailSafeWebAppContext(webAppPath, contextPath);
							context.init(getHost(), _classLoader);

							// The entry is persisted before the handler is added, so it stays on
							// disk even if the context fails to start; it is then only marked as
							// failed.
							_serverManagedWebApps.add(app);
							saveServerWebApps();

							addHandler(context);

							// With the server not yet started, the context is left for the
							// server's own start and the call reports true.
							if (_server.isStarted() && !context.isStarted()) {
								context.start();

								if (context.isValid()) {
									_result = true;
								} else {
									app.setFailed(true);
									_exception = context.getException();
									_result = false;
								}
							} else {
								_result = true;
							}
						} else {
							Logging.logError("WebApp path not found: " + webAppPath, LOGGER);
							_result = false;
						}
					} catch (Exception e) {
						// The result keeps its default false; the exception is rethrown to the
						// caller after the join.
						Logging.logError("failure adding web app " + app.getWebAppPath(), e, LOGGER);
						_exception = e;
					}
				}
			}
		};

		try {
			// Runs with _classLoader as context class loader, while the caller waits in join.
			Thread thread = new Thread(runner);
			thread.setContextClassLoader(_classLoader);
			thread.start();
			thread.join();

			Exception ex = runner.getException();
			if (ex != null) {
				throw new AccessIOException("Error restarting context: " + ex.getMessage(), ex);
			}
		} catch (InterruptedException e) {
			throw new AccessIOException("Error restarting context: " + e.getMessage(), e);
		}
	}

	@Override
	public final void removeWebApplication(String contextPath) throws IOException {
		// Waits for startup; the IgnoringStartup variant exists for the starting thread, where
		// joinStartingServer would throw.
		joinStartingServer();

		removeWebApplicationIgnoringStartup(contextPath);
	}

	/**
	 * Drops every entry with the path and rewrites the file whenever the list is loaded, even if
	 * nothing matched, then removes the matching handler.
	 */
	private void removeWebApplicationIgnoringStartup(String contextPath) throws IOException {
		if (_serverManagedWebApps != null) {
			Iterator<JettyWebApplication> iterator = _serverManagedWebApps.iterator();

			while (iterator.hasNext()) {
				JettyWebApplication application = iterator.next();

				if (application.getContextPath().equals(contextPath)) {
					iterator.remove();
				}
			}

			saveServerWebApps();
		}

		removeHandler(contextPath);
	}

	/**
	 * Only the first context with an equal path is stopped and removed. If none matches, nothing
	 * happens, and a failure is wrapped in AccessIOException.
	 */
	private void removeHandler(String contextPath) throws AccessIOException {
		for (Handler handler : getContextHandlers()) {
			if (handler instanceof WebAppContext) {
				WebAppContext context = (WebAppContext) handler;

				if (context.getContextPath().equals(contextPath)) {
					try {
						context.stop();

						removeHandler(context);
						return;
					} catch (Exception e) {
						throw new AccessIOException("Error removing WebApp: " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Each WEBAPP element gives one entry from its "context" and "path" attributes; any parse or
	 * read error is wrapped in AccessIOException naming the file.
	 */
	private void loadServerWebApps() throws IOException {
		final File configFile = new File(getHost().getBaseDir(), "data/server/" + AUTO_JETTY_FILE);
		_serverManagedWebApps = Collections.synchronizedList(new ArrayList<JettyWebApplication>());

		if (configFile.exists()) {
			try {
				final String configStr = FileUtilities.fileToString(configFile, true);
				final Element element = XmlUtilities.parse(configStr).getDocumentElement();
				NodeList nl = element.getElementsByTagName("WEBAPP");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);

					_serverManagedWebApps.add(new JettyWebApplication(e.getAttribute("context"), e.getAttribute("path")));
				}
			} catch (Exception e) {
				throw new AccessIOException("Error loading WebApp config from '" + configFile.getPath() + "': " + e.getMessage(), e);
			}
		} else {
			_serverManagedWebApps = Collections.synchronizedList(new ArrayList<JettyWebApplication>());
		}
	}

	/**
	 * Sorts the list in place, then writes one line per entry, e.g. <WEBAPP context="/a"
	 * path="/srv/a"/>, inside a WEBAPPS root after the XML prolog.
	 */
	private void saveServerWebApps() throws IOException {
		Collections.sort(_serverManagedWebApps);

		File configFile = new File(getHost().getBaseDir(), "data/server/" + AUTO_JETTY_FILE);
		Writer writer = new StringWriter();

		writer.write(XmlUtilities.getProlog());
		writer.write("<WEBAPPS>\n");

		for (JettyWebApplication webapp : _serverManagedWebApps) {
			writer.write("\t<WEBAPP context=\"");
			writer.write(escapeXmlAttribute(webapp.getContextPath()));
			writer.write("\" path=\"");
			writer.write(escapeXmlAttribute(webapp.getWebAppPath()));
			writer.write("\"/>\n");
		}

		writer.write("</WEBAPPS>\n");

		writer.close();

		FileUtilities.stringToFile(configFile, writer.toString());
	}

	// escapes the characters that would break a double-quoted XML attribute value
	private static String escapeXmlAttribute(String value) {
		// "&" must be replaced first, or the ampersands of the entities produced next would be
		// escaped again; a"b becomes a&quot;b.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler() {
		return null;
	}

	@Override
	public ManagerCallHandler _getServerHandler() {
		return null;
	}

	/**
	 * Carries a result and an exception from a worker thread to the caller; Thread.join makes the
	 * worker's writes visible, and the defaults are false and null.
	 */
	private abstract static class BooleanResultRunner implements Runnable {
		protected boolean _result;
		protected Exception _exception;

		public abstract void run();

		public final boolean getResult() {
			return _result;
		}

		public final Exception getException() {
			return _exception;
		}
	}

	/**
	 * A handler which encapsulates exceptions while initializing and starting 
	 * web application contexts.
	 */
	public static class FailSafeWebAppContext extends WebAppContext {
		/**
		 * First failure seen in loadConfigurations, doStart or startContext; once set, doHandle
		 * serves nothing and isValid returns false.
		 */
		private Exception _exception;
		private ClassLoader _parent;
		/**
		 * init and preConfigure may run in either order: each records its part, and whichever runs
		 * second builds the class loader.
		 */
		private boolean _preConfigured;

		public FailSafeWebAppContext(HandlerContainer parent, String webApp, String contextPath) {
			super(parent, webApp, contextPath);
			// Replaces Jetty's servlet context so the getRealPath override below is used.
			_scontext = new MyContext();
			resolveTempDirectory();
		}

		public FailSafeWebAppContext(String webApp, String contextPath) {
			super(webApp, contextPath);
			_scontext = new MyContext();
			resolveTempDirectory();
		}

		/**
		 * The name is Jetty's canonical temp name plus the current time in milliseconds, so a
		 * context rebuilt for the same war gets a new directory.
		 */
		private void resolveTempDirectory() {
			// webapp temp directory

			File base = getBaseTempDirectory();

			// Work out webapp specific temp directory name
			String name = WebInfConfiguration.getCanonicalNameForWebAppTmpDir(this) + System.currentTimeMillis();

			File temp = new File(base, name);

			Logging.logDebug("Setting temp directory for webapp '" + getContextPath() + "' to '" + temp.getAbsolutePath() + "'...", LOGGER);
			setTempDirectory(temp);
		}

		/**
		 * The basetempdir attribute may be a File or a String path; otherwise the FileUtilities
		 * temp dir is used.
		 */
		private File getBaseTempDirectory() {
			// Check for an explicit temp directory
			Object attribute = getAttribute("org.eclipse.jetty.webapp.basetempdir");

			if (attribute instanceof File) {
				return (File) attribute;
			}

			if (attribute instanceof String) {
				return new File((String) attribute);
			}

			return FileUtilities.getTempDir();
		}

		/**
		 * Makes the war copy WEB-INF and uses its own WEB-INF/webdefault.xml, or else
		 * server/jetty/webdefault.xml under the host base dir, as the defaults descriptor. It also
		 * exposes the server host and socket port as context attributes.
		 */
		public void init(ManagerHost host, ClassLoader parent) throws IOException {
			_parent = parent;

			setCopyWebInf(true);

			File webdefault = new File(getWar(), "WEB-INF/webdefault.xml");

			if (!webdefault.exists()) {
				webdefault = new File(host.getBaseDir(), "server/jetty/webdefault.xml");
			}

			if (webdefault.exists()) {
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("set default descriptor for '" + getContextPath() + "' to " + webdefault, LOGGER);
				}

				setDefaultsDescriptor(webdefault.toURI().toURL().toString());
			} else {
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logInfo("no default descriptor for '" + getContextPath() + "' found!", LOGGER);
				}
			}

			if (_preConfigured) {
				initClassLoader();
			}

			_scontext.setAttribute("FS_SERVER_HOST", host.getManager(ServerManager.class).getProperty(ServerManager.PROP_HOST));
			_scontext.setAttribute("FS_SERVER_PORT", host.getManager(NIOSocketServer.class).getPort());
		}

		@Override
		public void preConfigure() throws Exception {
			super.preConfigure();

			_preConfigured = true;

			if (_parent != null) {
				initClassLoader();
			}
		}

		/**
		 * URLs are every .jar in WEB-INF/lib followed by WEB-INF/classes, with _parent as parent
		 * loader. Without a WEB-INF resource it falls back to war/WEB-INF and logs an error.
		 */
		private void initClassLoader() throws IOException {
			File webInfDir;
			final Resource webInfResource = getWebInf();
			if (webInfResource != null) {
				webInfDir = webInfResource.getFile();
			} else {
				webInfDir = new File(getWar(), "WEB-INF");
				Logging.logError("No WEB-INF resource available! The web application is probably defective.", LOGGER);
			}

			final List<URL> urlList = new ArrayList<URL>();

			File webInfLibDir = new File(webInfDir, "lib");

			if (webInfLibDir.exists()) {
				for (File file : webInfLibDir.listFiles(new PostfixFilenameFilter(".jar"))) {
					urlList.add(file.toURI().toURL());
				}
			}

			File webInfClassesDir = new File(webInfDir, "classes");

			if (webInfClassesDir.exists())
				urlList.add(webInfClassesDir.toURI().toURL());

			URL[] urlArray = urlList.toArray(new URL[urlList.size()]);

			final JettyClassLoader classLoader = new JettyClassLoader(urlArray, _parent);

			setClassLoader(classLoader);
		}

		@Override
		public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			// After a recorded failure this context leaves every request unhandled.
			if (_exception == null) {
				super.doHandle(target, baseRequest, request, response);
			}
		}

		@Override
		protected void loadConfigurations() throws Exception {
			try {
				// The exception is recorded and then rethrown, so Jetty still sees the failure.
				super.loadConfigurations();
			} catch (Exception e) {
				_exception = e;
				Logging.logError("could not load configuration for context '" + getContextPath() + "' in path '" + getWar() + '\'', LOGGER);

				throw e;
			}
		}

		@Override
		protected void doStart() throws Exception {
			try {
				super.doStart();
			} catch (Exception e) {
				_exception = e;
				Logging.logError("could not start '" + getContextPath() + "' in path '" + getWar() + '\'', LOGGER);

				throw e;
			}
		}

		@Override
		protected void startContext() throws Exception {
			try {
				super.startContext();
			} catch (ZipException e) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl instanceof URLClassLoader) {
					URLClassLoader ucl = (URLClassLoader) cl;

					for (URL url : ucl.getURLs()) {
						if (url.toString().toLowerCase(Locale.ENGLISH).endsWith(".jar")) {
							JarFile file = null;
							try {
								file = new JarFile(url.getFile());
							} catch (IOException ioex) {
								Logging.logError("couldn't open classloader-url '" + url + "': " + ioex, LOGGER);
							} finally {
								if (file != null) {
									try {
										file.close();
									} catch (Throwable ignored) {
										// ignore
									}
								}
							}
						}
					}
				}

				_exception = e;
				Logging.logError("could not start context '" + getContextPath() + "' in path '" + getWar() + '\'', LOGGER);
				throw e;
			} catch (Exception e) {
				_exception = e;
				Logging.logError("could not start context '" + getContextPath() + "' in path '" + getWar() + '\'', LOGGER);

				throw e;
			}
		}

		@Override
		public void destroy() {
			// After Jetty's destroy the per-context temp dir is deleted; if that fails it is
			// logged and marked for deletion at JVM exit.
			super.destroy();

			final File temp = getTempDirectory();
			if (temp.isDirectory() && !FileUtilities.deleteTree(temp, Logger.LogLevel.DEBUG)) {
				Logging.logError("Cannot delete '" + temp.getAbsolutePath(), LOGGER);
				temp.deleteOnExit();
			}
		}

		public Exception getException() {
			return _exception;
		}

		/**
		 * A context that was never started also counts as valid.
		 */
		public boolean isValid() {
			return getException() == null;
		}

		public class MyContext extends WebAppContext.Context {
			public MyContext() {
				super();
			}

			@Override
			public String getRealPath(String path) {
				try {
					if (path != null) {
						// "WEB-INF", "/WEB-INF", "WEB-INF/" and "/WEB-INF/" map to the canonical
						// WEB-INF directory when it exists; "" and "/" return the war string. Any
						// other path, or an IOException, falls back to Jetty.
						if (path.matches("^/?WEB\\-INF/?$")) {
							final File webInf = new File(getWar(), "WEB-INF");
							if (webInf.isDirectory()) {
								return webInf.getCanonicalPath();
							}
						} else if (path.length() == 0 || "/".equals(path)) {
							return getWar();
						}
					}
				} catch (IOException e) {
					// ignore
				}

				return super.getRealPath(path);
			}
		}
	}
}
