package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.Writer;
import java.util.Map;

/**
 * Registry for JavaClient AppTabs, either using the scripting API or the UI-Gadget-API. It provides default titles for
 * UI components inside AppTabs and handles security by detecting potential callers and their trust level.
 */
public class ApplicationTabRegistry {

	private static final String APPTAB_DISPLAY_NAME = "JavaClient AppTab: ";
	/**
	 * This is an index into getClassContext() of the inspector. Entry 0 is CallerInspector itself,
	 * then the registry method, then its public entry point, then that method's external caller.
	 * Adding or removing a call level between the public methods and the inspector shifts these
	 * indexes.
	 */
	private static final int CLASS_CALLER_STACK_INDEX = 4;
	/**
	 * This is used from the IdentifiableExecutable constructor, where the class that called new
	 * sits two frames above the inspector.
	 */
	private static final int SCRIPT_CALLER_STACK_INDEX = 2;
	/**
	 * This is inheritable, so threads started while a script runs are also attributed to that
	 * script.
	 */
	private static final InheritableThreadLocal<String> THREAD_LOCAL_IDENTIFIER = new InheritableThreadLocal<String>();
	private static final CallerInspector INSPECTOR = new CallerInspector();

	private final ClientApplicationManager _clientApplicationManager;

	/**
	 * Constructor
	 *
	 * @param managerProvider The {@link ManagerProvider} needed to get the {@link ClientApplicationManager}
	 */
	public ApplicationTabRegistry(final ManagerProvider managerProvider) {
		this._clientApplicationManager = managerProvider.getManager(ClientApplicationManager.class);
	}

	/**
	 * Register a AppTab, returns a request which must be confirmed by the client.
	 *
	 * @return {@link ClientApplicationManager.AppTabRegisterStatus} request
	 */
	public ClientApplicationManager.AppTabRegisterStatus registerTabSlot() {
		final String identifier = getIdentifier();

		// Trusted callers get a status that is confirmed right away and never go through the
		// manager. Untrusted callers need client confirmation.
		if (INSPECTOR.isTrusted(CLASS_CALLER_STACK_INDEX)) {
			// Default confirmed and shown for trusted callers
			return new ClientApplicationManager.AppTabRegisterStatus(identifier, true, false, false);
		}

		// Use default with dynamic target name for potentially untrusted callers
		final int sep = identifier.lastIndexOf('.');
		return this._clientApplicationManager.registerAppTabSlot(identifier,
				APPTAB_DISPLAY_NAME + identifier.substring(sep + 1));
	}

	/**
	 * Register a URL that will be the new title of the AppTab specified by the AppTab ID. For automatic confirmation by
	 * the client, the identifiers of older registerTabSlot() requests have to match.
	 *
	 * @param url The desired URL
	 */
	public void registerTabUrl(final String url) {
		// Trusted callers have no pending slot request, so only untrusted URLs are forwarded for
		// matching.
		if (!INSPECTOR.isTrusted(CLASS_CALLER_STACK_INDEX)) {
			_clientApplicationManager.registerAppTabUrl(getIdentifier(), url);
		}
	}

	/**
	 * Get a identifier for the current Java class caller or script caller.
	 * @return The caller identifier
	 */
	private String getIdentifier() {
		// A script identifier bound by IdentifiableExecutable takes priority over the Java class
		// on the stack.
		String identifier = THREAD_LOCAL_IDENTIFIER.get();
		
		if (identifier == null) {
			// One extra frame is added because this private helper sits between the public method
			// and the inspector.
			identifier = "Class-" + INSPECTOR.getCaller(CLASS_CALLER_STACK_INDEX + 1).getName();
		}
		
		return identifier;
	}
	
	/**
	 * Internal security manager for stack trace analysis on client code execution.
	 */
	private static class CallerInspector extends SecurityManager {
		
		/**
		 * Get the trust state of the class on the stack trace specified by <code>index</code>. This method will usually
		 * be called with {@link #CLASS_CALLER_STACK_INDEX} for Java classes or {@link #SCRIPT_CALLER_STACK_INDEX} for
		 * potential scripting context wrappers
		 * @param index The offset of the stack trace to inspect
		 * @return The trust state of the specified class, see {@link CryptoUtilities#canTrust(Class)}
		 */
		boolean isTrusted(final int index) {
			return CryptoUtilities.canTrust(getClassContext()[index]);
		}

		/**
		 * Get the caller on the stack trace specified by <code>index</code>. This method will usually
		 * be called with {@link #CLASS_CALLER_STACK_INDEX} for Java classes or {@link #SCRIPT_CALLER_STACK_INDEX} for
		 * the calling script context.
		 * @param index The offset of the stack trace to inspect
		 * @return The caller on the specified offset
		 */
		Class<?> getCaller(final int index) {
			return getClassContext()[index];
		}
	}

	/**
	 * A special executable used instead of normal {@link de.galbevo.firstspirit.access.script.Executable} elements,
	 * which contains a generated script identifier. While executing, the identifier is bound to the current thread
	 * so that registrations can be assigned to the calling script.
	 */
	public static class IdentifiableExecutable implements Executable {

		private final Executable _executable;
		private final String _identifier;

		/**
		 * Create a new identifiable executable, wrapping a normal executable with an additional identifier.
		 *
		 * @param executable The external executable
		 * @param identifier The generated identifier for the script
		 */
		public IdentifiableExecutable(final Executable executable, final String identifier) {
			// The creator must itself be trusted, or any code could choose the identifier a script
			// is attributed to.
			if (!INSPECTOR.isTrusted(SCRIPT_CALLER_STACK_INDEX)) {
				throw new SecurityException("Caller not trusted: " + INSPECTOR.getCaller(SCRIPT_CALLER_STACK_INDEX).getName());
			}
			_executable = executable;
			_identifier = identifier;
		}

		@Override
		public Object execute(final Map<String, Object> context) throws ExecutionException {
			// The identifier is bound only for the duration of the call. The finally block clears
			// it even when the script throws, so later calls on this pooled thread are not
			// misattributed.
			THREAD_LOCAL_IDENTIFIER.set("Script-" + _identifier);
			try {
				return _executable.execute(context);
			} finally {
				THREAD_LOCAL_IDENTIFIER.remove();
			}
		}


		@Override
		public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
			// This has the same binding and cleanup as the context-only variant.
			THREAD_LOCAL_IDENTIFIER.set("Script-" + _identifier);
			try {
				return _executable.execute(context, out, err);
			} finally {
				THREAD_LOCAL_IDENTIFIER.remove();
			}
		}

		public String getIdentifier() {
			return _identifier;
		}
	}
}
