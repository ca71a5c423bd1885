/*
 * Supports the server side of workflow tasks: finding the element a task works on, turning login
 * and group names into principals, choosing localized names for workflow elements, storing
 * throwables as compressed bytes and reading them back, and sending workflow notification mail.
 * Mail goes through two stages. A public sendMail for a transition or an activity collects
 * recipient addresses from e-mail properties set on that model element. The private sendMail then
 * joins the addresses and starts a thread that expands percent-delimited markers in the body and
 * hands the result to the MailService. Expansion applies the fixed markers in REPLACEMENTS first,
 * then per-language link and preview markers built for the task's element. The remaining helpers
 * pass task, color and revision-comment updates to DatasetImpl when the workflowable is one.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.ClientUrlAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ClassLoaderObjectInputStream;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Holds only static members and keeps no per-instance state.
 */
public class TaskUtil
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	private static final Collection<Replacement> REPLACEMENTS = new ArrayList<>();

	/**
	 * Passed as the last argument of every Logging call in this class.
	 */
	private static final Class<?> LOGGER = TaskUtil.class;

	/**
	 * Long-style date format in the locale from CMSResourceBundle, used for the %DATE% marker and
	 * for each entry in the history text.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG, CMSResourceBundle.getLocale());

	/**
	 * REPLACEMENTS is already initialized above when this runs. The marker constants below are
	 * compile-time constants that get inlined, so declaring them later does not leave them null
	 * inside initReplacements.
	 */
	static
	{
		initReplacements();
	}

	// symbols used to mark replacements
	static final String SYMBOL = "%";
	/**
	 * Each marker wraps its name in SYMBOL on both sides, so WF_NAME is "%WF_NAME%"; a mail body
	 * must contain that text for it to be replaced.
	 */
	static final String WF_NAME = SYMBOL + "WF_NAME" + SYMBOL;
	static final String CREATOR = SYMBOL + "CREATOR" + SYMBOL;
	static final String LAST_USER = SYMBOL + "LAST_USER" + SYMBOL;
	static final String LAST_COMMENT = SYMBOL + "LAST_COMMENT" + SYMBOL;
	static final String NEXT_USER = SYMBOL + "NEXT_USER" + SYMBOL;
	static final String PRIORITY = SYMBOL + "PRIORITY" + SYMBOL;
	static final String DATE = SYMBOL + "DATE" + SYMBOL;
	static final String HISTORY = SYMBOL + "HISTORY" + SYMBOL;


	//~ Methods --------------------------------------------------------------------------------------------------------

	/**
	 * Adding replacement actions
	 */
	private static void initReplacements()
	{
		// The order of this list is the order of substitution. Each callback runs for every mail,
		// whether or not its marker occurs in the body.
		REPLACEMENTS.add(new Replacement(WF_NAME, (localizationAgent, workflow, task) -> workflow.getName()));
		// task is a ServerTask here, so the ServerTask overload is chosen; for a TaskImpl it falls
		// back to the creator name stored in the DTO.
		REPLACEMENTS.add(new Replacement(CREATOR, (localizationAgent, workflow, task) -> getCreatorLoginName(task)));
		// Uses the creator of the current task state rather than the creator of the task, through
		// the TaskState overload.
		REPLACEMENTS.add(new Replacement(LAST_USER, (localizationAgent, workflow, task) -> getCreatorLoginName(task.getTaskState())));
		// The stored comment goes through getRevisionComment of the localization agent before it
		// is inserted.
		REPLACEMENTS.add(new Replacement(LAST_COMMENT, (localizationAgent, workflow, task) -> localizationAgent.getRevisionComment(task.getTaskState().getComment())));
		// A null editor list yields an empty string. Users are shown by login name and other
		// principals by name, joined with ", ", so a user editor1 and a group Editors give
		// "editor1, Editors".
		REPLACEMENTS.add(new Replacement(NEXT_USER, (localizationAgent, workflow, task) -> {
			StringBuilder editors = new StringBuilder();
			String delim = "";
			if (task.getEditors() != null)
			{
				for (Principal principal : task.getEditors())
				{
					editors.append(delim);
					if (principal instanceof User)
					{
						editors.append(((User) principal).getLoginName());
					}
					else
					{
						editors.append(principal.getName());
					}
					delim = ", ";
				}
			}
			return editors.toString();
		}));
		REPLACEMENTS.add(new Replacement(PRIORITY, (localizationAgent, workflow, task) -> {
			// The five messages are fetched on every call and the priority's ordinal picks one, so
			// ordinal 0 gives PriorityLevel1 and ordinal 4 gives PriorityLevel5.
			final String[] priorityStrings = new String[]{
					localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel1"),
					localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel2"),
					localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel3"),
					localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel4"),
					localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel5")
			};
			return priorityStrings[task.getPriority().ordinal()];
		}));
		REPLACEMENTS.add(new Replacement(DATE, (localizationAgent, workflow, task) -> {
			// Without a due date the marker becomes an empty string rather than the literal "null"
			// that Replacement writes for a null value.
			if (task.getDueDate() != null)
			{
				return DATE_FORMAT.format(task.getDueDate());
			}
			return "";
		}));
		// Expands to the multi-line history text built by getHistory.
		REPLACEMENTS.add(new Replacement(HISTORY, (localizationAgent, workflow, task) -> getHistory(task, localizationAgent)));
	}

	/**
	 * Returns the workflowable itself when it is an IDProvider and null otherwise; a null argument
	 * also gives null, since instanceof is false for null.
	 */
	public static IDProvider getStoreElement(Workflowable workflowable)
	{
		if (workflowable instanceof IDProvider)
		{
			return (IDProvider) workflowable;
		}

		return null;
	}

	/**
	 * Only the ENTITY and STORE_ELEMENT modes yield the element; NO_CONTEXT and any other mode
	 * give null. An IllegalStateException from getWorkflowable or getMode also gives null, so
	 * callers must handle null.
	 */
	public static IDProvider getStoreElement(Task task)
	{
		try
		{
			final Workflowable workflowable = task.getWorkflowable();

			final IDProvider element = getStoreElement(workflowable);

			switch (task.getMode())
			{
				case ENTITY:
				case STORE_ELEMENT:
					return element;
				case NO_CONTEXT:
				default:
					break;
			}
		}
		catch (IllegalStateException e)
		{
			// just fall through
		}

		return null;
	}

	/**
	 * Keeps the order of userLogins and skips logins that match no project user, while a login
	 * listed twice adds its user twice. For each login the project's user list is scanned and the
	 * first match is taken. A null list yields an empty list.
	 */
	public static List<User> getUsers(final Project project, final List<String> userLogins)
	{
		final List<User> result = new ArrayList<>();
		if (userLogins != null)
		{
			for (String login : userLogins)
			{
				for (User user : project.getUsers())
				{
					if (user.getLoginName().equals(login))
					{
						result.add(user);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup as getUsers, matching names against the project's groups; unknown names are
	 * dropped.
	 */
	public static List<Group> getGroups(final Project project, final List<String> groupNames)
	{
		final List<Group> result = new ArrayList<>();
		if (groupNames != null)
		{
			for (String name : groupNames)
			{
				for (Group group : project.getGroups())
				{
					if (group.getName().equals(name))
					{
						result.add(group);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Users come first, then groups, in a new modifiable list.
	 */
	public static List<Principal> getPrincipals(final Project project, final List<String> userLogins, final List<String> groupNames)
	{
		List<Principal> result = new ArrayList<Principal>(getUsers(project, userLogins));
		result.addAll(getGroups(project, groupNames));
		return result;
	}

	/**
	 * Collects addresses into a sorted set, so an address reached through several principals
	 * appears once. A principal counts only if it appears in the project's own user or group
	 * lists. A user adds its e-mail only when it is non-empty. A null principals list gives an
	 * empty set.
	 */
	private static Set<String> getEmailReceivers(final Project project, final List<Principal> principals)
	{
		Set<String> result = new TreeSet<String>();
		List<User> projectUsers = project.getUsers();
		List<Group> projectGroups = project.getGroups();

		if (principals != null)
		{
			// user -> email
			for (final User user : projectUsers)
			{
				if (principals.contains(user))
				{
					if (user.getEMail() != null && !user.getEMail().isEmpty())
					{
						result.add(user.getEMail());
					}
				}
			}

			// group -> email
			for (final Group group : projectGroups)
			{
				if (principals.contains(group))
				{
					// A group with its own address adds just that address, and the members are
					// added only when it has none. An empty but non-null group address is kept
					// here; the private sendMail drops it when it trims and skips empty entries.
					if (group.getEmail() != null)
					{
						result.add(group.getEmail());
					}
					else
					{
						for (final User user : group.getUsers())
						{
							if (user.getEMail() != null && !user.getEMail().isEmpty())
							{
								result.add(user.getEMail());
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Converts a throwable in a byte array
	 *
	 * @param throwable the throwable
	 * @return the byte array
	 */
	static byte[] throwableToBytes(final Throwable throwable)
	{
		// Returns null for a null throwable and on any write failure. A NotSerializableException
		// is logged at debug level only, and other failures are logged as warnings.
		if (throwable != null)
		{
			ObjectOutputStream oout = null;
			try
			{
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// The serialized bytes pass through a deflater, so bytesToThrowable must read them
				// through an InflaterInputStream.
				oout = new ObjectOutputStream(new DeflaterOutputStream(bout));
				oout.writeObject(throwable);
				// Closing here finishes the deflater and writes its last compressed block into
				// bout; reading bout before this would give truncated data.
				oout.close();
				return bout.toByteArray();
			}
			catch (NotSerializableException e)
			{
				Logging.logDebug("Not serializable: " + throwable + " - " + e, LOGGER);
			}
			catch (Throwable t)
			{
				Logging.logWarning("Error writing throwable - " + t, t, LOGGER);
			}
			finally
			{
				// Covers the paths where writeObject threw before the explicit close was reached.
				IoUtil.safeClose(oout);
			}
		}
		return null;
	}

	/**
	 * Converts a byte array to a throwable
	 *
	 * @param classLoader the class loader used to resolve the classes
	 * @param bytes the byte array
	 * @return the throwable
	 */
	static Throwable bytesToThrowable(final ClassLoader classLoader, final byte[] bytes)
	{
		// Null bytes give null. Corrupt data, an unresolvable class, or a result that is not a
		// Throwable (a ClassCastException) is logged as a warning and also gives null.
		if (bytes != null)
		{
			ObjectInputStream oin = null;
			try
			{
				// Reverses throwableToBytes by inflating first and then deserializing, with the
				// supplied class loader handed to ClassLoaderObjectInputStream.
				oin = new ClassLoaderObjectInputStream(classLoader, new InflaterInputStream(new ByteArrayInputStream(bytes)));
				return (Throwable) oin.readObject();
			}
			catch (Throwable t)
			{
				Logging.logWarning("Error reading throwable - " + t, t, LOGGER);
			}
			finally
			{
				IoUtil.safeClose(oin);
			}
		}
		return null;
	}

	/**
	 * returns true, if a State is set as error state
	 *
	 * @param task the task whose workflow is checked
	 * @return true, if the workflow model has an error state
	 */
	public static boolean hasErrorState(Task task)
	{
		// The workflow is cast to AbstractStoreElement, so it must be that implementation.
		// Privileged access is requested before the model is read and returned in the finally
		// block, even when getWorkflowModel throws.
		final Workflow workflow = task.getWorkflow();
		((AbstractStoreElement) workflow).requestPrivilegedAccess();
		try
		{
			return workflow.getWorkflowModel().getErrorState() != null;
		}
		finally
		{
			((AbstractStoreElement) workflow).returnPrivilegedAccess();
		}
	}

	/**
	 * A null element returns the fallback; otherwise the call goes to the Host overload below.
	 */
	public static String getName(Host host, WorkflowElement workflowElement, String fallback)
	{
		if (workflowElement == null)
		{
			return fallback;
		}
		else
		{
			return getName(host, workflowElement);
		}
	}

	/**
	 * When the host shows UIDs as tree labels the UID is returned; otherwise the display name in
	 * the host's GUI language, chosen by the Language overload.
	 */
	public static String getName(Host host, WorkflowElement workflowElement)
	{
		if (host.showUidAsTreeLabel())
		{
			return workflowElement.getUid();
		}
		else
		{
			return getName(host.getGuiLanguage(), workflowElement);
		}
	}

	public static String getDescription(Host host, WorkflowElement workflowElement, String fallback)
	{
		if (workflowElement == null)
		{
			return fallback;
		}
		else
		{
			return getDescription(host, workflowElement);
		}
	}

	/**
	 * Unlike getName, UID mode still returns a description: the language-independent one from
	 * getDescription().
	 */
	public static String getDescription(Host host, WorkflowElement workflowElement)
	{
		if (host.showUidAsTreeLabel())
		{
			return workflowElement.getDescription();
		}
		else
		{
			return getDescription(host.getGuiLanguage(), workflowElement);
		}
	}

	public static String getName(Language language, WorkflowElement workflowElement, String fallback)
	{
		if (workflowElement == null)
		{
			return fallback;
		}
		else
		{
			return getName(language, workflowElement);
		}
	}

	/**
	 * Uses the display name for the language when it is present and not blank, else the UID; a
	 * display name of "  " and a null language both give getUid().
	 */
	public static String getName(Language language, WorkflowElement workflowElement)
	{
		String name = null;
		if (language != null)
		{
			name = workflowElement.getDisplayName(language);
		}
		if (name == null || name.trim().isEmpty())
		{
			name = workflowElement.getUid();
		}
		return name;
	}

	public static String getDescription(Language language, WorkflowElement workflowElement, String fallback)
	{
		if (workflowElement == null)
		{
			return fallback;
		}
		else
		{
			return getDescription(language, workflowElement);
		}
	}

	/**
	 * Falls back from the localized description to the language-free one when the localized text
	 * is null or blank; that fallback may itself be null.
	 */
	public static String getDescription(Language language, WorkflowElement workflowElement)
	{
		String description = null;
		if (language != null)
		{
			description = workflowElement.getDescription(language);
		}
		if (description == null || description.trim().isEmpty())
		{
			description = workflowElement.getDescription();
		}
		return description;
	}

	/**
	 * Logs a warning and returns null when getCreator throws IllegalStateException; other
	 * exceptions propagate to the caller.
	 */
	private static String getCreatorEMail(final ServerTask task)
	{
		try
		{
			return task.getCreator().getEMail();
		}
		catch (IllegalStateException e)
		{
			Logging.logWarning(e.getMessage(), LOGGER);
			return null;
		}
	}

	private static String getCreatorEMail(final TaskState state)
	{
		try
		{
			return state.getCreator().getEMail();
		}
		catch (IllegalStateException e)
		{
			Logging.logWarning(e.getMessage(), LOGGER);
			return null;
		}
	}

	/**
	 * On IllegalStateException a TaskImpl still yields the creator name stored in its DTO, while
	 * any other ServerTask gives null.
	 */
	private static String getCreatorLoginName(final ServerTask task)
	{
		try
		{
			return task.getCreator().getLoginName();
		}
		catch (IllegalStateException e)
		{
			Logging.logWarning(e.getMessage(), LOGGER);
			if (task instanceof TaskImpl)
			{
				return ((TaskImpl) task).getDto().getCreatorName();
			}
			return null;
		}
	}

	/**
	 * Same fallback as the task variant, reading the user name from the DTO of a TaskStateImpl.
	 */
	public static String getCreatorLoginName(final TaskState state)
	{
		try
		{
			return state.getCreator().getLoginName();
		}
		catch (IllegalStateException e)
		{
			Logging.logWarning(e.getMessage(), LOGGER);
			if (state instanceof TaskStateImpl)
			{
				return ((TaskStateImpl) state).getDto().getUserName();
			}
			return null;
		}
	}

	/**
	 * Nothing is collected or sent unless e-mail property 1 of the transition is set. Properties
	 * 4, 8, 2, 32 and 16 each add a set of addresses, as the step comments below name them. The
	 * project is taken from the template store, and the result goes to the private sendMail.
	 */
	public static void sendMail(final SpecialistsBroker broker, final ServerTask task, final Transition transition)
	{
		if (!transition.getEmailProperty(1)) return;
		final StoreElement storeElement = getStoreElement(task);
		final Project project = broker.requireSpecialist(StoreAgent.TYPE)
				.getStore(Store.Type.TEMPLATESTORE, false).getProject();
		final Set<String> receivers = new HashSet<>();

		// 1a. transition: creator
		if (transition.getEmailProperty(4))
		{
			final String email = getCreatorEMail(task);
			if (!StringUtil.isEmpty(email))
			{
				receivers.add(email);
			}
		}

		// 1b. transition: last worker
		if (transition.getEmailProperty(8))
		{
			// Reads the last history entry, so the history must hold at least one state whenever
			// property 8 is set.
			final TaskState lastState = task.getHistory().get(task.getHistory().size() - 1);
			final String email = getCreatorEMail(lastState);
			if (!StringUtil.isEmpty(email))
			{
				receivers.add(email);
			}
		}

		// 1c. transition: assigned users of next state
		final WorkflowElement nextTarget = transition.getTarget();
		// With the feature flag disabled, this block runs for any State target and keeps only
		// those next-state transitions that have their own property 2 set. With the flag enabled,
		// property 2 of this transition gates the block, and every transition from
		// getTargetTransitions is considered.
		if (nextTarget instanceof State && (TsFeatures.TS_211747.isDisabled() || transition.getEmailProperty(2)))
		{
			final State nextState = (State) transition.getTarget();
			final List<? extends Transition> nextTransitions = nextState.getTargetTransitions();
			for (Transition nextTransition : nextTransitions)
			{
				if (TsFeatures.TS_211747.isDisabled())
				{
					boolean continueLoop = !nextTransition.getEmailProperty(2);
					if (continueLoop)
					{
						continue;
					}
				}
				try
				{
					// A user is added each time isTransitionAllowed permits them: once per group
					// membership and once as a project user. The duplicates do no harm because
					// getEmailReceivers returns a set. A failure for one transition is logged and
					// the loop moves on to the next.
					final List<Principal> principals = new ArrayList<>();
					for (Group group : project.getGroups())
					{
						for (User user : group.getUsers())
						{
							if (task.isTransitionAllowed(project, storeElement, nextTransition, user)) principals.add(user);
						}
					}

					for (User user : project.getUsers())
					{
						if (task.isTransitionAllowed(project, storeElement, nextTransition, user)) principals.add(user);
					}

					receivers.addAll(getEmailReceivers(project, principals));
				}
				catch (Exception e)
				{
					Logging.logError("Unable to get users: " + e.getMessage(), e, LOGGER);
				}
			}
		}

		// 2nd. transition: assigned users  of the task
		if (transition.getEmailProperty(32)) receivers.addAll(getEmailReceivers(project, task.getEditors()));

		// 3rd. transition: list of users and groups
		if (transition.getEmailProperty(16))
			receivers.addAll(getEmailReceivers(project, getPrincipals(project, transition.getEmailUser(), transition.getEmailGroups())));

		// Only the body goes through marker expansion later; the subject is sent as given.
		sendMail(broker, task, receivers, transition.getEmailSubject(), transition.getEmailBody());
	}

	/**
	 * Follows the same steps as the transition variant, except that the responsible users and
	 * groups come from the state's responsible lists rather than from checking transitions.
	 */
	public static void sendMail(final SpecialistsBroker broker, final ServerTask task, final Activity activity, final State state)
	{
		if (!activity.getEmailProperty(1)) return;
		final Project project = broker.requireSpecialist(StoreAgent.TYPE)
				.getStore(Store.Type.TEMPLATESTORE, false).getProject();
		final Set<String> receivers = new HashSet<>();

		// creator
		if (activity.getEmailProperty(4))
		{
			final String email = getCreatorEMail(task);
			if (!StringUtil.isEmpty(email))
			{
				receivers.add(email);
			}
		}

		// last worker
		if (activity.getEmailProperty(8))
		{
			// Reads the last history entry, so the history must hold at least one state whenever
			// property 8 is set.
			final TaskState lastState = task.getHistory().get(task.getHistory().size() - 1);
			final String email = getCreatorEMail(lastState);
			if (!StringUtil.isEmpty(email))
			{
				receivers.add(email);
			}
		}

		// responsible groups and users
		if (activity.getEmailProperty(2))
		{
			receivers.addAll(getEmailReceivers(project, getPrincipals(project, state.getResponsibleUser(), state.getResponsibleGroups())));
		}

		// assigned editors
		if (activity.getEmailProperty(32)) receivers.addAll(getEmailReceivers(project, task.getEditors()));

		// list of users and groups
		if (activity.getEmailProperty(16))
			receivers.addAll(getEmailReceivers(project, getPrincipals(project, activity.getEmailUser(), activity.getEmailGroups())));

		sendMail(broker, task, receivers, activity.getEmailSubject(), activity.getEmailBody());
	}

	/**
	 * Sends an email to the given receivers in a background thread
	 *
	 * @param broker agent broker
	 * @param task send an email for this task
	 * @param receivers list of email receivers
	 */
	private static void sendMail(final SpecialistsBroker broker, final ServerTask task, final Set<String> receivers,
								 final String subject, final String body)
	{
		// Addresses are trimmed, empty ones are skipped, and the rest are joined with ";". Entries
		// " first " and "" give "first". When no address remains, no thread is started.
		String delim = "";
		final StringBuilder email = new StringBuilder();
		for (String receiver : receivers)
		{
			final String address = receiver.trim();
			if (!address.isEmpty())
			{
				email.append(delim);
				email.append(address);
				delim = ";";
			}
		}

		if (email.length() > 0)
		{
			// Body expansion and delivery happen on a new thread, so the caller returns at once
			// and task data is read only when the thread runs. Any exception is logged there and
			// never reaches the caller.
			new Thread((Runnable) () -> {
				try
				{
					final String message = replaceInMail(broker, task, body);
					broker.requireSpecialist(ServicesBroker.TYPE).getService(MailService.class)
							.sendMail(email.toString(), subject, message);
				}
				catch (Exception e)
				{
					Logging.logError("Unable to send email: " + e.getMessage(), e, LOGGER);
				}
			}).start();
		}
	}

	/**
	 * replaces e-mail variables
	 *
	 * @param broker agent broker
	 * @param task send an email for this task
	 * @param mail the mail
	 * @return the mail
	 */
	static String replaceInMail(final SpecialistsBroker broker, final ServerTask task, final String mail)
	{
		// Works on a copy of mail. The fixed markers from REPLACEMENTS are replaced first, then
		// the link and preview markers generated for the task's element and project.
		final StoreElement storeElement = getStoreElement(task);

		final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

		final StringBuilder builder = new StringBuilder(mail);

		final Workflow workflow = task.getWorkflow();

		for (final Replacement replacement : REPLACEMENTS)
		{
			replacement.replace(builder, localizationAgent, workflow, task);
		}

		for (final Replacement replacement : getLinkReplacements(broker, task.getProject(), storeElement))
		{
			replacement.replace(builder, localizationAgent, workflow, task);
		}

		return builder.toString();
	}

	/**
	 * Produces one block per history state: the date, creator login and the automatic or manual
	 * label; then the activity UID if there is one, the state UID and any non-empty localized
	 * comment. Each block ends with a blank line.
	 */
	private static String getHistory(final Task task, LocalizationAgent localizationAgent)
	{
		final StringBuilder history = new StringBuilder();
		for (final TaskState taskState : task.getHistory())
		{
			history.append(DATE_FORMAT.format(taskState.getCreationDate())).append(" - ").append(getCreatorLoginName(taskState)).append(", ").append(taskState.isAutomatic() ?
					localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Automatic") :
					localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Manual")).append('\n');

			final Activity activity = taskState.getModelActivity();
			if (activity != null)
			{
				history.append(localizationAgent.getMessage("de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.InitName")).append(": ").append(activity.getUid()).append('\n');
			}

			history.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.StateLbl")).append(": ").append(taskState.getModelState().getUid()).append('\n');
			if (taskState.getComment() != null)
			{
				// The comment is trimmed before it is localized and is left out when the localized
				// text is empty.
				String comment = localizationAgent.getRevisionComment(taskState.getComment().trim());
				if (!StringUtil.isEmpty(comment))
				{
					history.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CommentLbl")).append(": ").append(comment).append('\n');
				}
			}

			history.append('\n');
		}
		return history.toString();
	}

	/**
	 * Goes over every project language plus one null entry. A language gets markers with a suffix
	 * such as "_EN%", and the null entry gets plain markers. URLs are created inside the
	 * callbacks, so nothing is built until replace runs.
	 */
	private static Iterable<Replacement> getLinkReplacements(final SpecialistsBroker broker, final Project project, final StoreElement storeElement)
	{
		final ArrayList<Replacement> replacements = new ArrayList<>();

		final ClientUrlAgent urlAgent = broker.requireSpecialist(ClientUrlAgent.TYPE);

		final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
		Stream.concat(languageAgent.getLanguages().stream(), Stream.of((Language) null)).forEach(language -> {
			//apply master language if parameterLanguage is null
			final Language actualLanguage = (language != null) ? language : languageAgent.getMasterLanguage();

			// The suffix comes from language, not actualLanguage, so the null entry gives
			// unsuffixed markers such as "%FIRSTspiritURL%". Its client builders get a null
			// language, while its previews use the master language.
			final String suffix = getSuffix(language);

			// JavaClientURLBuilder
			final ClientUrlAgent.JavaClientUrlBuilder javaClientUrlBuilder = urlAgent.getBuilder(ClientUrlAgent.ClientType.JAVACLIENT).element((storeElement instanceof IDProvider) ? ((IDProvider) storeElement) : null).language(language).project(project);
			// Both replacements share one builder and set the connection mode inside the callback
			// just before createUrl, so each URL carries its own mode.
			replacements.add(new Replacement(getFirstSpiritURL(suffix), (localizationAgent, workflow, task) -> javaClientUrlBuilder.connectionMode(ClientUrlAgent.JavaClientUrlBuilder.ConnectionMode.HTTP).createUrl()));
			replacements.add(new Replacement(getFirstSpiritSocketURL(suffix), (localizationAgent, workflow, task) -> javaClientUrlBuilder.connectionMode(ClientUrlAgent.JavaClientUrlBuilder.ConnectionMode.SOCKET).createUrl()));

			// WebeditURLBuilder
			final ClientUrlAgent.WebeditUrlBuilder webeditUrlBuilder = urlAgent.getBuilder(ClientUrlAgent.ClientType.WEBEDIT).element((storeElement instanceof IDProvider) ? ((IDProvider) storeElement) : null).language(language).project(project);
			replacements.add(new Replacement(getWebeditURL(suffix), (localizationAgent, workflow, task) -> webeditUrlBuilder.createUrl()));

			// With no element, no preview markers are defined, and any preview marker in the body
			// stays as written.
			if (storeElement != null)
			{
				// Previews render with the first template set from the project agent, so get(0)
				// needs at least one to exist.
				final TemplateSet templateSet = broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets().get(0);

				// Content/Media preview servlet URLs
				if (storeElement instanceof Previewable)
				{
					// The marker name is built from the element's own store type.
					replacements.add(new Replacement(getPreviewURL(suffix, storeElement.getStore().getType()), (localizationAgent, workflow, task) -> getPreviewServletUrl((Previewable) storeElement, actualLanguage, templateSet)));
				}

				// A PageRef also gets a page store preview for its page when the page is non-null.
				// Any other element gets the site store preview marker replaced by an empty
				// string.
				if (storeElement instanceof PageRef)
				{
					final Page page = ((PageRef) storeElement).getPage();
					if (page != null)
					{
						// page preview servlet URLs
						replacements.add(new Replacement(getPreviewURL(suffix, Store.Type.PAGESTORE), (localizationAgent, workflow, task) -> getPreviewServletUrl(page, actualLanguage, templateSet)));
					}
				}
				else
				{
					// reset siteStore URL to empty string
					replacements.add(new Replacement(getPreviewURL(suffix, Store.Type.SITESTORE), (localizationAgent, workflow, task) -> ""));
				}
			}
		});

		return replacements;
	}

	private static String getSuffix(final Language language)
	{
		// A language with abbreviation EN gives "_EN%" and null gives just "%". The getters below
		// put the marker name in front, as in "%WEBeditURL_EN%".
		return ((language != null) ? ("_" + language.getAbbreviation() + SYMBOL) : SYMBOL);
	}

	@SuppressWarnings("WeakerAccess")
	static String getFirstSpiritURL(final String suffix)
	{
		return SYMBOL + "FIRSTspiritURL" + suffix;
	}

	@SuppressWarnings("WeakerAccess")
	static String getFirstSpiritSocketURL(final String suffix)
	{
		return SYMBOL + "FIRSTspiritSOCKETURL" + suffix;
	}

	@SuppressWarnings("WeakerAccess")
	static String getWebeditURL(final String suffix)
	{
		return SYMBOL + "WEBeditURL" + suffix;
	}

	@SuppressWarnings("WeakerAccess")
	static String getPreviewURL(final String suffix, final Store.Type storeType)
	{
		// The string form of the store type starts the name, followed by "_PREVIEW_URL" and the
		// suffix.
		return SYMBOL + storeType + "_PREVIEW_URL" + suffix;
	}

	/**
	 * creates a preview URL that links to the preview servlet.
	 *
	 * @param previewable the media or content
	 * @param language the languages
	 * @param templateSet to render
	 * @return the preview URL
	 */
	private static String getPreviewServletUrl(final Previewable previewable, final Language language, final TemplateSet templateSet)
	{
		// The arguments false, PREVIEWMODE_FULL_QUALIFIED and an empty map are passed to getPreviewUrl unchanged.
		return previewable.getPreviewUrl(language, templateSet, false, Previewable.PREVIEWMODE_FULL_QUALIFIED, Collections.emptyMap());
	}

	/**
	 * Closes the task safely
	 */
	public static void safeCloseTask(final UserService userService, final Task task)
	{
		// A null task is ignored. Any Throwable from closeTask is logged together with the project
		// name and is not rethrown.
		if (task != null)
		{
			try
			{
				userService.closeTask(task);
			}
			catch (final Throwable t)
			{
				Logging.logError("Error closing task - " + t + " of project '" + userService.getProject().getName() + '\'', t, LOGGER);
			}
		}
	}

	/**
	 * A DatasetImpl receives the revision comment along with the change; any other workflowable
	 * gets the plain call and the comment is dropped.
	 */
	public static void setTask(final Workflowable workflowable, final Task task, final String revisionComment)
	{
		if (workflowable instanceof DatasetImpl)
		{
			((DatasetImpl) workflowable).setTask(task, revisionComment);
		}
		else
		{
			workflowable.setTask(task);
		}
	}

	/**
	 * As in setTask, only a DatasetImpl receives the revision comment.
	 */
	public static void removeTask(final Workflowable workflowable, final String revisionComment)
	{
		if (workflowable instanceof DatasetImpl)
		{
			((DatasetImpl) workflowable).removeTask(revisionComment);
		}
		else
		{
			workflowable.removeTask();
		}
	}

	/**
	 * As in setTask, only a DatasetImpl receives the revision comment.
	 */
	public static void setColor(final Workflowable workflowable, final Color color, final String revisionComment)
	{
		if (workflowable instanceof DatasetImpl)
		{
			((DatasetImpl) workflowable).setColor(color, revisionComment);
		}
		else
		{
			workflowable.setColor(color);
		}
	}

	/**
	 * A non-blank user comment is joined to the system comment with the section sign, so "Checked"
	 * and "sys" give "Checked§sys". A null or blank user comment returns systemComment alone.
	 */
	public static String getRevisionComment(final String userComment, final String systemComment)
	{
		if (userComment != null && !userComment.trim().isEmpty())
		{
			return userComment + '\u00A7' + systemComment;
		}
		else
		{
			return systemComment;
		}
	}

	/**
	 * Computes the text for one marker from the localization agent, workflow and task; several
	 * callbacks ignore some of these arguments.
	 */
	interface ReplaceCallback
	{
		String invoke(final LocalizationAgent localizationAgent, final Workflow workflow, final ServerTask task);
	}

	static class Replacement
	{
		private final String _pattern;
		private final ReplaceCallback _callback;

		Replacement(final String pattern, final ReplaceCallback callback)
		{
			_pattern = pattern;
			_callback = callback;
		}

		void replace(final StringBuilder builder, final LocalizationAgent localizationAgent, final Workflow workflow, final ServerTask task)
		{
			// The callback runs even when the pattern does not occur in the builder, and a null
			// result is written as the literal text "null".
			final String replacementValue = _callback.invoke(localizationAgent, workflow, task);
			de.galbevo.firstspirit.common.StringUtil.replaceInStringBuilder(builder, _pattern, replacementValue == null ? "null" : replacementValue);
		}
	}
}
