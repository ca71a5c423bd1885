package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.PushMessageManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.communication.notification.MessageFilter;
import de.galbevo.firstspirit.server.communication.notification.MessageReceiver;

import java.io.Closeable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * <p>Listener for {@link Message messages} which is responsible for passing
 * the messages to the last known {@link HttpSession}.</p>
 */
public class WebMessageHandler implements HttpSessionBindingListener, MessageReceiver, Closeable {
	public static final Class<?>  LOGGER               = WebMessageHandler.class;
	public static final String   WEB_MESSAGE_HANDLER = "WebMessageHandler";
	public static final String LAST_MESSAGE = "lastMessage";
	private final ManagerProvider _managerProvider;
	private final long _sessionId;

	private volatile boolean _registered;
	private HttpSession _session;

	/**
	 * <p>Creates a new instance of {@link WebMessageHandler} for the
	 * provided {@link ManagerProvider} and session id.</p>
	 *
	 * @param managerProvider The manager provider to receive messages from.
	 * @param sessionId The id of the session to receive messages for.
	 */
	public WebMessageHandler(final ManagerProvider managerProvider, final long sessionId) {
		_managerProvider = managerProvider;
		_sessionId = sessionId;
	}

	@Override
	public void received(final Message message) {
		// Messages that arrive before binding are dropped.
		if (_session != null) {
			_session.setAttribute("lastMessage", message);
		}
	}

	@Override
	public void valueBound(final HttpSessionBindingEvent event) {
		// The flag makes binding twice, or unbinding twice, do nothing.
		if (!_registered) {
			_registered = true;

			if (Logging.isDebugEnabled(LOGGER))
				Logging.logDebug("Web message handler added to session", LOGGER);

			_session = event.getSession();

			// Registration uses the MessageManager, while unregistering goes through the
			// PushMessageManager.
			_managerProvider.getManager(MessageManager.class).registerReceiver(new MessageFilter(_sessionId, false), this);
		}
	}

	@Override
	public void valueUnbound(final HttpSessionBindingEvent event) {
		// The event is not used, so close() may pass null.
		if (_registered) {
			_registered = false;

			_managerProvider.getManager(PushMessageManager.class).unregister(this);

			if (Logging.isDebugEnabled(LOGGER))
				Logging.logDebug("Web message handler removed from session", LOGGER);
		}
	}

	@Override
	public void close() {
		valueUnbound(null);
	}
}
