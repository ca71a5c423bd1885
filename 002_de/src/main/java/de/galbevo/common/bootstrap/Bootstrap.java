package de.galbevo.common.bootstrap;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Util;

import java.awt.AWTError;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executes the bootstrap process.
 * <ul>
 * <li>the given resources are loaded into the factory registry
 * <li>the requested {@link BootstrapEnvironment} gets retrieved from the factory registry
 * <li>the requested {@link Application} gets retrieved from the factory registry
 * <li>the application is started inside the environment
 * </ul>
 * <p/>
 * Application shutdown watches are put on the JVM and the environment to ensure that
 * the environment gets closed gracefully just before the JVM shuts down
 */
public class Bootstrap {
	private static final Class<?> LOGGER = Bootstrap.class;

	/**
	 * Filled once in the constructor and given unchanged to every start, including restarts.
	 */
	private final List<URL> _urls;
	/**
	 * Non-null exactly while an application is registered as running; isRunning depends on this.
	 */
	private volatile AppEnvironment _appEnvironment;
	private volatile int _shutDownCode;
	private volatile boolean _jvmShutdownInProgress;
	/**
	 * Registered JVM shutdown hook; null when none is installed, so at most one hook exists at a
	 * time.
	 */
	private volatile Thread _jvmTerminationWatch;
	private volatile Thread _startThread;
	/**
	 * Saved on start so shutdown can put the start thread's original context class loader back.
	 */
	private volatile ClassLoader _oldStartThreadClassLoader;

	/**
	 * Gets the bootstrap environment.
	 *
	 * @param resourceNamesOrPaths where the bootstrap loads the resources
	 * @return the bootstrap environment
	 */
	public static Bootstrap setup(final String... resourceNamesOrPaths) {
		return new Bootstrap(resourceNamesOrPaths);
	}

	/**
	 * Builds the bootstrap environment.
	 *
	 * @param resourceNamesOrPaths the resource locations
	 */
	private Bootstrap(final String... resourceNamesOrPaths) {
		_urls = new ArrayList<>(resourceNamesOrPaths.length);

		for (final String nameOrPath : resourceNamesOrPaths) {
			// Null or empty entries are skipped silently instead of being logged as missing.
			if (StringUtil.isEmpty(nameOrPath)) {
				continue;
			}

			final File file = new File(nameOrPath);
			// A path on the file system takes precedence over a class path resource of the same
			// name.
			if (file.exists()) {
				try {
					_urls.add(file.toURI().toURL());
				} catch (final MalformedURLException e) {
					Logging.logError("resource not found: " + nameOrPath, e, LOGGER);
				}
			} else {
				final URL url = getClass().getClassLoader().getResource(nameOrPath);
				if (url != null) {
					_urls.add(url);
				} else {
					// Missing resources are only logged; the bootstrap goes on with the remaining
					// URLs.
					Logging.logError("resource not found: " + nameOrPath, LOGGER);
				}
			}
		}
	}

	/**
	 * Starts the bootstrapping, prepares key components like logging and the
	 * factory registry first.
	 */
	public synchronized void start() {
		VersionManager.setRisoMode(true);

		// setup our factory registry..
		final FactoryRegistry factoryRegistry = FactoryRegistry.create(_urls);
		// Installed as the default before logging setup and factory creation, which may rely on
		// the default registry.
		FactoryRegistry.setDefaultInstance(factoryRegistry);

		// setup bootstrap logging...
		setupLogging(factoryRegistry);

		// start the bootstrap environment
		final BootstrapEnvironment environment;
		try {
			environment = factoryRegistry.newFactory(BootstrapEnvironment.class);
		} catch (final Exception e) {
			// we can not determine the exit code here...
			Logging.logFatal("cannot create bootstrap environment: " + e, e, LOGGER);
			// No environment exists yet to receive an exit code, so the failure is only rethrown.
			throw e;
		}

		// load the application...
		final Application app;
		try {
			app = factoryRegistry.newFactory(Application.class);
		} catch (final RuntimeException e) {
			final int exitCode = getExitCode(e);
			Logging.logFatal("Cannot create application: " + e.getMessage() + ", exit code = " + exitCode, e, LOGGER);
			// The environment is shut down with the exception's code before rethrowing, so a
			// failed application load still terminates it.
			environment.shutdown(exitCode);
			throw e;
		}

		start(factoryRegistry, environment, app);
	}

	private void setupLogging(final FactoryRegistry factoryRegistry) {
		LoggingSetup loggingSetup = null;

		// First we try to use the dedicated LoggingSetup instance
		// specified by the bootstrap system property...
		final String bootstrapLog = Util.getSystemProperty("bootstrap.log");
		if (bootstrapLog != null && !bootstrapLog.isEmpty()) {
			try {
				final ClassLoader classLoader = factoryRegistry.getClass().getClassLoader();
				// The class is loaded through the registry's class loader, so it has to be visible
				// there.
				loggingSetup = (LoggingSetup) classLoader.loadClass(bootstrapLog).newInstance();
			} catch (ClassNotFoundException ignored) {
			} catch (LinkageError | InstantiationException | IllegalAccessException e) {
				// A class that fails to link or instantiate is only printed; the registry lookup
				// below is then tried.
				e.printStackTrace();
			}
		}

		// ... otherwise try to find a LoggingSetup implementation in the
		// factory registry
		if (loggingSetup == null) {
			try {
				// An IllegalArgumentException from the registry means no LoggingSetup is
				// configured, and logging is left as it is.
				loggingSetup = factoryRegistry.newFactory(LoggingSetup.class);
			} catch (final IllegalArgumentException ignored) {
			}
		}

		// if a logging setup could be created, apply it
		if (loggingSetup != null) {
			loggingSetup.setupLogging();
		}
	}

	/**
	 * Shuts down the bootstrap environment.
	 *
	 * @param exitCode the exit code
	 */
	public synchronized void shutdown(final int exitCode) {
		final AppEnvironment currentEnvironment = _appEnvironment;
		if (currentEnvironment != null) {
			currentEnvironment.shutdown(exitCode);
		}

		if (_startThread != null) {
			// Restores the start thread's context class loader even when no environment was
			// running.
			setContextClassLoader(_startThread, _oldStartThreadClassLoader);
		}
	}


	/**
	 * Restarts the bootstrap environment.
	 */
	public synchronized void restart() {
		final AppEnvironment currentEnvironment = _appEnvironment;
		if (currentEnvironment != null) {
			// Restart is delegated to the environment, which shuts the application down and calls
			// start again.
			currentEnvironment.restart();
		} else {
			// no older environment found, so just try to start a new one
			start();
		}
	}

	/**
	 * Determines whether the environment is in a running state.
	 * @return whether the environment is running or not
	 */
	public boolean isRunning() {
		return _appEnvironment != null;
	}

	/**
	 * Gets the shutdown code when the environment has shut down.
	 *
	 * @return the shutdown code
	 */
	public int getShutDownCode() {
		return _shutDownCode;
	}

	/**
	 * Creates the application environment and starts the application in it.
	 *
	 * @param factoryRegistry registry related to inject in application
	 * @param environment bootstrapping environment itself
	 * @param application application where the client code resides
	 */
	private void start(final FactoryRegistry factoryRegistry, final BootstrapEnvironment environment, final Application application) {
		// Shared by shutdown and restart of this one environment so the application is shut down
		// at most once.
		final AtomicBoolean shutdownCalled = new AtomicBoolean(false);
		final AppEnvironment appEnvironment = new AppEnvironment() {
			@Override
			public synchronized void shutdown(final int exitCode) {
				// Recorded before any teardown so getShutDownCode reports it even if a later step
				// fails.
				_shutDownCode = exitCode;

				shutDownApplication();

				_appEnvironment = null;

				// Inside the JVM shutdown hook the environment is not shut down, because it may
				// terminate the JVM, which is already exiting.
				if (_jvmShutdownInProgress) {
					Logging.logWarning("skip shut down of environemnt, JVM shutdown in progress (" + environment + ')', LOGGER);
				} else {
					// The hook is removed first so a normal shutdown does not trigger a second
					// shutdown when the JVM exits.
					removeJvmTerminationWatch();

					environment.shutdown(exitCode);
				}
			}

			@Override
			public synchronized void restart() {
				shutDownApplication();

				_appEnvironment = null;

				// Builds a fresh registry and environment; the current bootstrap environment is
				// not shut down.
				Bootstrap.this.start();
			}

			@Override
			public FactoryRegistry getFactoryRegistry() {
				return factoryRegistry;
			}

			private void shutDownApplication() {
				// use compareAndSet() to ensure that this code block is executed only once.
				if (shutdownCalled.compareAndSet(false, true)) {
					// shutdown the application
					try {
						application.shutdown();
					} catch (final RuntimeException e) {
						Logging.logFatal("Application shutdown failed: " + e, e, LOGGER);
					}
				}
			}
		};

		// register the environment as the running one
		_appEnvironment = appEnvironment;

		// start the application
		try {
			_startThread = Thread.currentThread();
			_oldStartThreadClassLoader = getContextClassLoader(_startThread);
			// use the application's class loader as the thread context class loader
			final ClassLoader contextClassLoader = application.getClass().getClassLoader();
			setContextClassLoader(_startThread, contextClassLoader);

			// also set the EventDispatchThread's TCCL to ensure that it is consistent as well
			setEventDispatchThreadClassLoader(contextClassLoader);

			application.start(appEnvironment);

			// The hook is installed only after a successful start; a failed start never registers
			// it.
			watchJvmTermination();
		} catch (final RuntimeException e) {
			final int exitCode = getExitCode(e);
			Logging.logFatal("Application start failed: " + e.getMessage() + ", exit code = " + exitCode, e, LOGGER);

			// shutdown the given environment (which includes the application shutdown)
			appEnvironment.shutdown(exitCode);
		}
	}

	private int getExitCode(final RuntimeException exception) {
		if (exception instanceof ApplicationException) {
			return ((ApplicationException) exception).getExitCode();
		} else {
			return AppEnvironment.ERROR;
		}
	}

	private void watchJvmTermination() {
		if (_jvmTerminationWatch == null) {
			_jvmTerminationWatch = new Thread(() -> {
				// Cleared first so removeJvmTerminationWatch, reached through shutdown, does not
				// try to remove a hook that is already running.
				_jvmTerminationWatch = null;
				final AppEnvironment appEnvironment = _appEnvironment;
				if (appEnvironment != null) {
					_jvmShutdownInProgress = true;
					Logging.logFatal("JVM shutdown in progress... shutting down application", LOGGER);

					// Goes through the synchronized Bootstrap.shutdown with ERROR, because the JVM
					// exits without an orderly stop.
					shutdown(AppEnvironment.ERROR);
				}
			}, getClass().getName() + " [shutdown hook]");

			_jvmTerminationWatch.setDaemon(true);
			Runtime.getRuntime().addShutdownHook(_jvmTerminationWatch);
		}
	}

	private void removeJvmTerminationWatch() {
		final Thread shutdownHook = _jvmTerminationWatch;
		_jvmTerminationWatch = null;
		if (shutdownHook != null) {
			try {
				// Fails with IllegalStateException once JVM shutdown has begun, which is ignored.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (final RuntimeException e) {
				// shutdown already in progress - ignore
			}
		}
	}


	/**
	 * Gets the context class loader within a thread.
	 *
	 * @param thread the thread
	 * @return the class loader
	 */
	private static ClassLoader getContextClassLoader(final Thread thread) {
		// Run as a privileged action so it works under a security manager that restricts class
		// loader access.
		return AccessController.doPrivileged((PrivilegedAction<ClassLoader>) thread::getContextClassLoader);
	}

	/**
	 * Sets the context class loader within a thread.
	 *
	 * @param thread the thread
	 * @param classLoader the loader to set
	 */
	private static void setContextClassLoader(final Thread thread, final ClassLoader classLoader) {
		AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
			thread.setContextClassLoader(classLoader);
			return null;
		});
	}

	/**
	 * Sets the TCCL of the EventDispatchThread; AWT errors are ignored.
	 *
	 * @param classLoader the classloader to set the TCCL to
	 */
	private static void setEventDispatchThreadClassLoader(final ClassLoader classLoader) {
		try {
			// Blocks until the event dispatch thread has applied the class loader.
			EventDispatchThreadHelper.invokeAndWait(() -> setContextClassLoader(Thread.currentThread(), classLoader));
		} catch (AWTError ignored) { /* headless environment */ }
	}


	/**
	 * Starts the bootstrapping process.
	 *
	 * @param args launch arguments
	 */
	public static void main(final String... args) {
		// Leading system property arguments are applied before the remaining arguments are taken
		// as resource names or paths.
		BootstrapSetup.setup(args).start();
	}
}
