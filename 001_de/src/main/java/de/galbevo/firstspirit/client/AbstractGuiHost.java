/*
 * Base GUI host that sends uncaught client exceptions to logs, a client exception collector or a
 * message dialog, and also supplies localized text and help links. A root host installs itself as
 * exception handler and registers itself and a resource bundle in LookUp when it is built, so
 * later bundle lookups succeed. handleException first passes I/O and session errors, searched
 * along the cause chain, to the connection's own exception handler. Other throwables are
 * classified on the event dispatch thread, and an atomic counter lets only one such handling be
 * pending at a time. Localizable errors are rendered through the template parser, and a small
 * record suppresses showing the same dialog again within a second.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.LocalizableError;
import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.locale.CombinedLocalization;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollector;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.locale.Localizations;
import de.galbevo.firstspirit.generate.NullWriter;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.functions.ReflectionFunctionFactory;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.Window;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractGuiHost implements GuiHost, EnvironmentProvider {

	private static final Class<?> LOGGER = AbstractGuiHost.class;

	/**
	 * Counts exception handlings that are queued or running on the event dispatch thread; a value
	 * above 1 after incrementing means one is already pending, so the new throwable is only
	 * logged.
	 */
	private final AtomicInteger _errorCounter = new AtomicInteger();
	private boolean _isDestroyed;
	/**
	 * Holds the texts of the last dialog shown and the time of the last comparison; mustShowDialog
	 * uses it to drop repeats.
	 */
	private final LastHandledException _lastHandledException = new LastHandledException();
	private final BaseContext.Env _environment;
	private GuiHostDelegatingSpecialistsBroker _broker;

	protected AbstractGuiHost(final BaseContext.Env environment) {
		this(true, environment);
	}

	/**
	 * Only a root host installs the exception handler and registers itself and the default
	 * resource bundle in LookUp; a host created with isRootHost false relies on what a root host
	 * has already registered.
	 */
	AbstractGuiHost(final boolean isRootHost, final BaseContext.Env environment) {
		_environment = environment;
		if (isRootHost) {
			ExceptionHandler.installExceptionHandler(AbstractGuiHost.this);

			LookUp.register(this);

			// Registered after the host itself, so that getResourceBundle, which reads the bundle
			// from LookUp, works from here on.
			setResourceBundle(CMSResourceBundle.getResourceBundle());
		}
	}

	@Override
	public BaseContext.Env getEnvironment() {
		return _environment;
	}

	public ActionProcessor getActionProcessor() {
		return LookUp.get(ActionProcessor.class);
	}

	public final GuiHostDelegatingSpecialistsBroker getSpecialistsBroker() {
		return _broker;
	}

	/**
	 * Synchronized so that concurrent callers agree on one broker: the first non-null argument
	 * wins and each later caller gets that instance back, whatever it passed; a null argument
	 * while none is set leaves the field null.
	 */
	public final synchronized GuiHostDelegatingSpecialistsBroker setSpecialistsBrokerIfAbsent(GuiHostDelegatingSpecialistsBroker broker) {
		if (_broker == null) {
			_broker = broker;
		}
		return _broker;
	}

	@Override
	public ExtendedResourceBundle getResourceBundle() {
		// Each call wraps the bundle currently registered in LookUp in a new wrapper, so a bundle
		// replaced by setResourceBundle is picked up on the next call.
		return new LocalizationWrappingExtendedResourcecBundle(LookUp.getNotNull(ExtendedResourceBundle.class));
	}

	protected void setResourceBundle(ExtendedResourceBundle value) {
		// The previous bundle is unregistered first, so lookups return the new bundle rather than
		// the one it replaces.
		ExtendedResourceBundle oldValue = LookUp.get(ExtendedResourceBundle.class);
		if (oldValue != null) {
			LookUp.unregister(oldValue);
		}
		LookUp.register(value);
	}

	/**
	 * Resource bundle whose own messages and keys come from a combined localization created for
	 * each instance; it is constructed with the wrapped bundle and that bundle's locale.
	 */
	private static class LocalizationWrappingExtendedResourcecBundle extends ExtendedResourceBundle {
		private final CombinedLocalization _localization = Localizations.createCombinedLocalization(true);

		LocalizationWrappingExtendedResourcecBundle(final ExtendedResourceBundle extendedResourceBundle) {
			super(extendedResourceBundle, extendedResourceBundle.getLocale());
		}

		@Override
		protected Object handleGetObject(final String key) {
			return _localization.getMessage(key);
		}

		@Override
		public Enumeration<String> getKeys() {
			return Collections.enumeration(_localization.getKeys());
		}
	}


	/**
	 * Can be used to collect exceptions missed by the regular exception handling process.
	 *
	 * @param message   the short description of the exception
	 * @param throwable the throwable that caused the exception
	 */
	void collectException(String message, Throwable throwable) {
		final ClientExceptionCollector clientExceptionCollector = LookUp.get(ClientExceptionCollector.class);
		// Without a registered collector the exception is only logged as a warning.
		if (clientExceptionCollector != null) {
			clientExceptionCollector.collectException(message, throwable);
		} else {
			Logging.logWarning("Exception collected: " + message, throwable, LOGGER);
		}
	}


	@Override
	public void handleException(final Throwable throwable) {
		// I/O and invalid-session errors, including ones nested as a cause, go to the connection's
		// handler even when disconnected, so this check must come before the connection test.
		if (handleIOError(throwable)) {
			return;
		}

		final Connection con = getConnection();
		// With no live connection, no dialog or localization is attempted; the stack trace is only
		// printed to standard error.
		if (con == null || !con.isConnected()) {
			printTrace(throwable);
			return;
		}

		// Example: a second throwable that arrives while the first is still queued raises the
		// counter to 2, so the counter is set back to 1 and the throwable is only logged,
		// localized if possible, without a dialog.
		if (_errorCounter.incrementAndGet() > 1) {
			_errorCounter.decrementAndGet();
			if (throwable instanceof LocalizableError) {
				final LocalizableError localizableError = (LocalizableError) throwable;
				final String message = getLocalizedMessage(localizableError, con);
				Logging.log(localizableError.isInfoOnly() ? Logger.LogLevel.INFO : Logger.LogLevel.WARN, message, throwable, LOGGER);
			} else {
				Logging.logError("ignoring recursive error condition (uncaught exception) - " + throwable, throwable, LOGGER);
			}
			return;
		}

		try {
			// Classification and any dialog run on the event dispatch thread; the counter is
			// released in the finally block once this runnable has run.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// Branches are checked in order, so a throwable matching several types
						// takes the first. Interrupts are only logged. Localizable errors are
						// logged and shown in a dialog, as info or error according to isInfoOnly.
						// Other Localizable throwables are logged through the localization agent.
						// Rejected uploads and the known channel-closed error are logged. All
						// remaining throwables are logged as errors and collected.
						if ((throwable instanceof InterruptedError) || (throwable instanceof InterruptedException)) {
							Logging.logWarning("thread interrupt detected", throwable, LOGGER);

						} else if (throwable instanceof LocalizableError) {
							final LocalizableError localizableError = (LocalizableError) throwable;
							final String message = getLocalizedMessage(localizableError, con);
							final boolean isInfo = localizableError.isInfoOnly();
                            Logging.log(isInfo ? Logger.LogLevel.INFO : Logger.LogLevel.WARN, message, throwable, LOGGER);
							showDialog(isInfo ? CMSDialog.MessageType.INFO : CMSDialog.MessageType.ERROR,
									GuiUtil.getActiveWindow(getMasterFrame()), message, throwable);

						} else if (throwable instanceof Localizable) {
							final Localizable exception = (Localizable) throwable;
							GuiHostDelegatingSpecialistsBroker specialistsBroker = getSpecialistsBroker();
							// Before a broker is set the message cannot be localized, so a generic
							// warning is logged instead.
							if (specialistsBroker != null) {
								Logging.logWarning(specialistsBroker.requireSpecialist(LocalizationAgent.TYPE).getLocalizedMessage(exception), throwable, LOGGER);
							} else {
								Logging.logWarning("uncaught exception - ", throwable, LOGGER);
							}

						} else if (throwable instanceof UploadRejectedException) {
							Logging.logWarning(throwable.getMessage(), throwable, LOGGER);

						} else if (isIgnoredJxBrowserException(throwable)) {
							Logging.logDebug(throwable.getMessage(), throwable, LOGGER);

						} else {
							Logging.logError("ExceptionHandler.uncaughtException() - " + throwable, throwable, LOGGER);
							collectException(throwable.getMessage(), throwable);
						}

					} finally {
						_errorCounter.decrementAndGet();
					}
				}
			});

		} catch (final Exception | Error e) {
			Logging.logError("uncaught exception - " + throwable, throwable, LOGGER);
			Logging.logError("error in handling uncaught exception - " + e, e, LOGGER);
			collectException(e.toString(), throwable);
		}
	}

	/**
	 * Checks whether the given exception is a known JxBrowser exception
	 * that is not reported to the user.
	 *
	 * @param throwable the exception they are to be checked against
	 * @return true if the exception must not be considered worth wile reporting to the user
	 */
	private static boolean isIgnoredJxBrowserException(final Throwable throwable) {
		// True only for an IllegalStateException whose message is exactly the ignored text and
		// whose cause's top stack frame belongs to the ignored class; a missing cause or an empty
		// stack trace gives false.
		if (throwable instanceof IllegalStateException) {
			final String thrownMessage = throwable.getMessage();
			final String ignoredMessage = "Channel is already closed.";
			final String ignoredClass = "com.teamdev.jxbrowser.chromium.internal.ipc.SocketChannelWriter";
			if (ignoredMessage.equals(thrownMessage)) {
				final Throwable cause = throwable.getCause();
				if (cause != null) {
					final StackTraceElement[] elements = cause.getStackTrace();
					if (elements != null) {
						if (elements.length > 0 && elements[0] != null) {
							return ignoredClass.equals(elements[0].getClassName());
						}
					}
				}
			}
		}
		return false;
	}

	protected static void printTrace(final Throwable throwable) {
		throwable.printStackTrace();
	}

	/**
	 * The suppressed warning covers the cast of getConnection() to ServerConnection below.
	 */
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	protected boolean handleIOError(final Throwable e) {
		// Returns true when the throwable or any cause in its chain is an IOError or
		// InvalidSessionException. True means handled, even when nothing was done because there is
		// no connection or no handler.
		if (e instanceof IOError || e instanceof InvalidSessionException) {
			Logging.logError("uncaught IOError - " + e, e, LOGGER, false);
			final ServerConnection con = (ServerConnection) getConnection();
			if (con == null || con.getExceptionHandler() == null) {
				return true;
			}
			// A session error carrying a different session id from the live connection's is
			// dropped without calling the handler.
			if (e instanceof InvalidSessionException && con.isConnected() && ((InvalidSessionException) e).getSessionId() != con.getSessionId()) {
				return true;
			}

			con.getExceptionHandler().handleException(con, (RuntimeException) e);
			return true;
		}

		// Walks the cause chain recursively; a chain with no match gives false, leaving the
		// throwable to handleException's other paths.
		final Throwable cause = e.getCause();
		return (cause != null) && handleIOError(cause);
	}

	/**
	 * Unsupported here; a subclass must override it before callers use it.
	 */
	@Override
	public boolean isFeatureLicensed(final String featureCode) {
		throw new UnsupportedOperationException();
	}

	public void destroy() {
		_isDestroyed = true;
	}

	public boolean isValid() {
		return !_isDestroyed;
	}

	@Override
	public String getLocalizedMessage(final LocalizableError localizableError) {
		return getLocalizedMessage(localizableError, getConnection());
	}

	/**
	 * Renders the error's localized message as a simple template. The error's context map is
	 * pushed as the root context, and the given connection backs the getUser and printUser
	 * template functions. Evaluator errors are discarded and null expressions print <NULL>.
	 */
	private String getLocalizedMessage(final LocalizableError localizableError, Connection connection) {
		try {
			final Map<String, Object> context = localizableError.getContext();
			final TemplateDocument doc = Parser.parseSimpleTemplate(localizableError.getLocalizedMessage(getResourceBundle()), new LocalizableErrorFunctionFactory(connection));
			final StringWriter stringWriter = new StringWriter();
			final Evaluator evaluator = new EvaluatorImpl();
			evaluator.setErrorOut(NullWriter.INSTANCE);
			evaluator.setDefaultExpression("<NULL>");
			evaluator.setOut(stringWriter);
			evaluator.pushContext(new ContextImpl(context, "root"));
			try {
				evaluator.print(doc);
			} finally {
				evaluator.popContext();
				evaluator.setOut(null);
			}
			return stringWriter.toString();
		} catch (IOException e) {
			throw new IOError(e);
		}
	}

	/**
	 * Example with the one-second window: message A is shown at 0 ms. A at 500 ms is dropped and
	 * moves the stamp to 500. A at 1400 ms is also dropped, because 500+1000 > 1400. A at 2600 ms
	 * is shown. A different message or throwable text always shows.
	 */
	protected boolean mustShowDialog(final String message, final String throwableMessage) {
		return !_lastHandledException.equals(new LastHandledException(message, throwableMessage));
	}

	protected void showDialog(final CMSDialog.MessageType dialogType, final Window masterFrame, final String message, final Throwable throwable) {
		// A missing throwable compares as empty text; the record is updated only after a dialog
		// has been shown.
		String throwableMessage = throwable != null ? throwable.getMessage() : "";
		if (mustShowDialog(message, throwableMessage)) {
			CMSDialog.showDialog(masterFrame, dialogType, message, throwable);
			_lastHandledException.setThrowableMessage(throwableMessage);
			_lastHandledException.setMessage(message);
		}
	}

	/**
	 * Builds the help link for urlKey in the default locale's language, prefixed with the server's
	 * trimmed base URL and with a login ticket appended; a null key or an unknown help entry falls
	 * back to a fixed default address.
	 */
	protected String getHelpUrl(final ServerManager serverManager, final String urlKey) {
		String helpUrl = null;
		if (urlKey != null) {
			final String relativeHelpUrl = serverManager.getHelpURL(Locale.getDefault().getLanguage(), urlKey);
			if (relativeHelpUrl != null) {
				final String baseUrl = AccessImplUtil.getTrimmedBaseUrl(serverManager);
				helpUrl = AccessImplUtil.appendLoginTicket(getConnection(), baseUrl + relativeHelpUrl);
			}
		}
		if (helpUrl == null) {
			helpUrl = "http://www.cms-vendor.example";
		}
		return helpUrl;
	}

	/**
	 * Unsupported here; a subclass must override it before callers use it.
	 */
	@Override
	public void shutdown() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Helper class that attempts to identify duplicate exception messages appearing in quick succession.
	 */
	private static class LastHandledException {

		private static final int EQUALS_THRESHOLD_IN_MILLIS = 1000;

		private String _message;
		private String _throwableMessage;
		/**
		 * Set at creation and overwritten by every equals call on this instance.
		 */
		private long _timeStamp = System.currentTimeMillis();

		/**
		 * Creates an empty lastHandledException object.
		 */
		private LastHandledException() {
			this("", "");
		}

		/**
		 * Creates a lastHandledException object initialized with a message and a throwable message.
		 *
		 * @param message Message of last exception
		 * @param throwableMessage Throwable message of last exception
		 */
		private LastHandledException(final String message, final String throwableMessage) {
			_message = message;
			_throwableMessage = throwableMessage;
		}

		/**
		 * Sets a new message.
		 *
		 * @param message New message
		 */
		public void setMessage(final String message) {
			_message = message;
		}

		/**
		 * Sets a new throwable message.
		 *
		 * @param throwableMessage New throwable message
		 */
		public void setThrowableMessage(String throwableMessage) {
			_throwableMessage = throwableMessage;
		}

		@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof LastHandledException)) {
				return false;
			}

			final LastHandledException that = (LastHandledException) o;

			final boolean result = Objects.equal(_throwableMessage, that._throwableMessage)
					&& Objects.equal(_message, that._message)
					&& (_timeStamp + EQUALS_THRESHOLD_IN_MILLIS) > that._timeStamp;
			_timeStamp = System.currentTimeMillis();
			return result;
		}

		@Override
		public int hashCode() {
			int result = _message.hashCode();
			result = 31 * result + _throwableMessage.hashCode();
			result = 31 * result + (int) (_timeStamp ^ (_timeStamp >>> 32));
			return result;
		}
	}

	/**
	 * Offers its own public methods to the template parser through getMethodProvider, so message
	 * templates can resolve user ids through the given connection.
	 */
	private static class LocalizableErrorFunctionFactory extends ReflectionFunctionFactory {

		private final Connection _connection;

		private LocalizableErrorFunctionFactory(Connection connection) {
			_connection = connection;
		}

		protected Object getMethodProvider() {
			return this;
		}

		@SuppressWarnings("unused")
		public User getUser(Long id) {
			return _connection.getService(AdminService.class).getUserStorage().getUserByID(id);
		}

		@SuppressWarnings("unused")
		public String printUser(Long id) {
			return print(getUser(id));
		}

		@SuppressWarnings("WeakerAccess")
		public static String print(User user) {
			return user.getName() + " (id=" + user.getId() + ')';
		}
	}
}
