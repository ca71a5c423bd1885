/*
 * Keeps the server told that this web application is running by calling webAppStarted on the
 * ServerManager with the configured web app type. contextInitialized starts a single-thread
 * scheduler that runs this object as the periodic ping, and contextDestroyed stops it. The
 * servlet-context attribute callbacks attach this listener to the manager provider connection
 * stored under "FSMPC", so each connect also sends webAppStarted at once. The scheduled run and
 * onConnect share _lastPing, which lets a connect-time ping make the next scheduled ping
 * unnecessary.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Listener responsible for calling webAppStarted at the {@link ServerManager}.
 * It is registered as a {@link ServletContextListener} and periodically sends a ping
 * to the {@link ServerManager}.
 * <p>
 * It also listens for connects of the manager provider connection and sends
 * a webAppStarted if the connection is established.
 */
public class WebAuthenticationListener implements ServletContextListener, ServletContextAttributeListener, WebAuthentication.ConnectionListener, Runnable {

	private static final Class<?> LOGGER = WebAuthenticationListener.class;

	private static final String THREAD_NAME = LOGGER.getSimpleName();

	/**
	 * Scheduled runs are spaced by this delay, and half of it is both the first delay after
	 * startup and the minimum gap isPingDue requires since the last ping.
	 */
	private static final Duration PING_INTERVAL = Duration.ofSeconds(450L);

	private ServletContext _context;

	private WebAppType _type;

	private ScheduledExecutorService _executor;

	/**
	 * Volatile because run writes it on the executor thread, onConnect writes it on the thread
	 * reporting the connect, and run reads it.
	 */
	private volatile Instant _lastPing;



	@Override
	public void contextInitialized(final ServletContextEvent event) {
		_context = Objects.requireNonNull(event.getServletContext(), "ServletContext is null!");

		_type = FSServlet.getConfigParameterWebAppType( _context );

		// Without a configured web app type no executor is created, so no pings are sent, and
		// onConnect sends nothing either.
		if (_type != null) {
			_executor = Executors.newSingleThreadScheduledExecutor(ConfigurableThreadFactory.create('[' + _context.getServletContextName() + "]-" + THREAD_NAME, true));
			_executor.scheduleWithFixedDelay(this, PING_INTERVAL.toMillis() / 2, PING_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void contextDestroyed(final ServletContextEvent event) {
		if (_executor != null) {
			// The fields are cleared after shutdown, so a run or onConnect arriving afterwards
			// fails its null checks and sends nothing.
			_executor.shutdown();
			_executor = null;
		}

		_type = null;
		_context = null;
		_lastPing = null;
	}

	@Override
	public void run() {
		if (_context != null && _type != null) {
			if (isPingDue(Instant.now(), _lastPing)) {
				try {
					// The timestamp is set before the call, so a failed ping still counts as the
					// last ping.
					_lastPing = Instant.now();
					WebAuthentication.getManagerProvider(_context).getManager(ServerManager.class).webAppStarted(_type);
				}
				catch (Error | RuntimeException e) {
					Logging.logWarning("Ping failed [" + _context.getServletContextName() + "] - " + e, LOGGER);
				}
			}
		}
	}

	@Override
	public void attributeAdded(final ServletContextAttributeEvent event) {
		if ("FSMPC".equals(event.getName()) && event.getValue() instanceof WebAuthentication.ManagerProviderConnection) {
			// We need to listen for connect and disconnect of the Manager Provider Connection
			WebAuthentication.ManagerProviderConnection mpc = (WebAuthentication.ManagerProviderConnection) event.getValue();

			mpc.addConnectionListener(this);
		}
	}

	@Override
	public void attributeReplaced(final ServletContextAttributeEvent event) {
		// For a replaced attribute the event carries the old value, so the previous connection is
		// detached and closed.
		attributeRemoved(event);
	}

	@Override
	public void attributeRemoved(final ServletContextAttributeEvent event) {
		if ("FSMPC".equals(event.getName()) && event.getValue() instanceof WebAuthentication.ManagerProviderConnection) {
			// No further listening is needed
			WebAuthentication.ManagerProviderConnection mpc = (WebAuthentication.ManagerProviderConnection) event.getValue();

			mpc.removeConnectionListener(this);

			IoUtil.safeClose(mpc);
		}
	}

	@Override
	public void onConnect() {
		if (_context != null && _type != null) {
			// The connection is read from the context attribute each time, so if the attribute is
			// gone no ping is sent.
			WebAuthentication.ManagerProviderConnection mpc = (WebAuthentication.ManagerProviderConnection)_context.getAttribute("FSMPC");
			if (mpc != null) {
				_lastPing = Instant.now();
				mpc.getManager(ServerManager.class).webAppStarted(_type);
			}
		}
	}

	@Override
	public void onDisconnect() { }

	private static boolean isPingDue(final Instant now, final Instant lastPing) {
		// With the 450 s interval, if onConnect pinged at t and the scheduled run comes at t+300,
		// then 300 s is not after t+225 s would be false only below 225 s; here it is due, while a
		// run at t+100 is skipped.
		return lastPing == null || now.isAfter(lastPing.plus(PING_INTERVAL.dividedBy(2)));
	}
}
