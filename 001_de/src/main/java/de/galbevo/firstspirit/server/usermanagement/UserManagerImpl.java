/*
 * Keeps the server's user accounts in two in-memory maps, one by id and one by lower-cased login
 * name, validates logins and application passwords, and saves changes through delayed background
 * tasks. Methods that change users update both maps while holding the id map's monitor, then call
 * touchUsers, which asks the SaveUsers task to write user.xml later; statistics and the two kinds
 * of per-user bindings work the same way with their own queues and tasks. startManager must run
 * before any lookup, because it loads the users (or creates Admin in memory-only mode) and sets
 * the VM-internal app password; stopManager flushes pending saves and then clears all state. When
 * a lookup meets a user with a pending hash update, a background job rewrites that user's old hash
 * in schedule script tasks and remote project configurations.
 */
package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.common.ServerAdminOnly;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.DelayedOperation;
import de.galbevo.firstspirit.server.event.UserEvent;
import de.galbevo.firstspirit.server.event.UserEventImpl;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScriptTaskDTO;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Server-side user manager; clients get the UserManager interface and remote calls go through
 * UserClientHandler. _userId2dto also serves as the lock for any compound change that touches both
 * login maps.
 */
public class UserManagerImpl extends AbstractManager implements ServerUserManager
{
	/**
	 * Class used as the logging source for every log call in this file, including the nested
	 * classes.
	 */
	private static final Class<?> LOGGER = UserManagerImpl.class;

	/**
	 * Synthetic app password with id -2. It is not loaded from or written to the repository with
	 * the others; validateAppPassword adds it to its candidate set on each call.
	 */
	private static final AppPassword VM_INTERNAL_APP_PASS = new AppPassword(-2, "VM internal", false, null);
	/**
	 * Static, so it is shared by all instances. It is null until the first startManager and
	 * replaced with a new random value on each start.
	 */
	private static char[] VM_INTERNAL_PASSWORD;

	/**
	 * Primary store from user id to the live server-side UserDTO. Public getters hand out clones,
	 * except exportUser, which returns the stored object.
	 */
	private final Map<Long, UserDTO> _userId2dto = new ConcurrentHashMap<>();
	/**
	 * Secondary index keyed by the login lower-cased with Locale.ENGLISH, which makes login
	 * lookups case-insensitive. It must hold the same DTO instances as _userId2dto and be changed
	 * together with it.
	 */
	private final Map<String, UserDTO> _userLogin2dto = new ConcurrentHashMap<>();
	/**
	 * Per-user statistics cache, filled lazily by getUserStatistic from the repository.
	 */
	private final Cache<Long, UserStatisticDTO> _statIdMap = Cache.Factory.create(0);
	/**
	 * System preference maps per user, loaded lazily from system_preferences_<id>.xml in the users
	 * directory.
	 */
	private final Cache<Long, Map<String, String>> _userBindings = Cache.Factory.create(0);
	/**
	 * File type binding maps per user, loaded lazily from preferences_<id>.xml in the users
	 * directory.
	 */
	private final Cache<Long, Map<String, String>> _fileBindings = Cache.Factory.create(0);
	/**
	 * Statistic DTOs waiting for SaveUserStatistic. updateLastLogin appends to it, so two logins
	 * before a save put the same DTO in the queue twice.
	 */
	private final Queue<UserStatisticDTO> _saveStatisticQueue = new ConcurrentLinkedQueue<>();
	/**
	 * User bindings set since the last save. A second set for the same user replaces the first
	 * entry, so only the latest map gets written.
	 */
	private final Map<Long, Map<String, String>> _unsavedUserBindings = new ConcurrentHashMap<>();
	/**
	 * File type bindings set since the last save, replaced per user in the same way as
	 * _unsavedUserBindings.
	 */
	private final Map<Long, Map<String, String>> _unsavedFileBindings = new ConcurrentHashMap<>();
	/**
	 * App passwords by id. loadAppPasswords fills it once per start and saveAppPasswords writes
	 * the whole map back.
	 */
	private final Map<Long, AppPassword> _appPasswords = new ConcurrentHashMap<>();
	/**
	 * When true, no save tasks exist and no users file is read, so every change stays in memory
	 * only.
	 */
	private boolean _memOnly;
	/**
	 * The live Admin DTO, not a clone. getUserByID and checkValidity compare ids against it, so it
	 * must be set before they run.
	 */
	private UserDTO _adminUser;
	/**
	 * Delayed write of user.xml. Like the two tasks below it is created only outside memory-only
	 * mode and set to null again by stopManager, which is why callers check it for null before
	 * requesting a save.
	 */
	private DelayedOperation _saveTask;
	private DelayedOperation _saveStatisticTask;
	private DelayedOperation _saveBindingsTask;
	/**
	 * Makes loadAppPasswords read the repository only once per start; stopManager resets it.
	 */
	private boolean _appPasswordsLoaded = false;

	/**
	 * Must be called before startManager, which reads the flag once to decide whether to create
	 * the save tasks and load users from disk.
	 */
	public void setMemOnlyMode(final boolean memOnly)
	{
		_memOnly = memOnly;
	}

	@Override
	public void startManager()
	{
		// In memory-only mode no file is read: a fresh Admin account with password Admin and the
		// server admin flag is created in the empty maps. _saveTask is null here, so the
		// touchUsers call inside _createUser does nothing.
		if (_memOnly)
		{
			try
			{
				// _createUser returns a clone, so the stored instance is fetched by id to keep
				// _adminUser pointing at the live DTO.
				_adminUser = _getUserByID(_createUser("Admin", "Admin", null, null, true).getId());
			}
			catch (DuplicateUserException e)
			{
				throw new IllegalStateException(e);
			}
		}
		else
		{
			// get save delay from config
			final int saveDelay = getHost().getManager(ServerManager.class).getIntProperty("cyclicSaveTime", 60);

			Logging.logInfo("user save delay is " + saveDelay + " seconds", LOGGER);

			// All three tasks share the cyclicSaveTime delay, with a default of 60 seconds. They
			// are created before loadUsers so that an Admin account created during loading already
			// gets a save request.
			_saveTask = new DelayedOperation(new SaveUsers(), getHost(), saveDelay, TimeUnit.SECONDS);
			_saveStatisticTask = new DelayedOperation(new SaveUserStatistic(), getHost(), saveDelay, TimeUnit.SECONDS);
			_saveBindingsTask = new DelayedOperation(new SaveBindings(), getHost(), saveDelay, TimeUnit.SECONDS);

			// If user.xml lacks Admin, loadUsers creates it, and through touchUsers this schedules
			// the first write of the file.
			loadUsers();
		}

		// Regenerated on each start, so a password value read before a restart no longer validates
		// after it.
		VM_INTERNAL_PASSWORD = PasswordUtil.generateRandomPassword(24);
		VM_INTERNAL_APP_PASS.setPassword(VM_INTERNAL_PASSWORD);

		super.startManager();

		Logging.logInfo("UserManager started, found " + _userId2dto.size() + " users", LOGGER);
	}

	@Override
	public void stopManager()
	{
		Logging.logInfo("Shutting down UserManager!", LOGGER);

		super.stopManager();

		// The superclass is stopped first; pending saves are then flushed while the maps and
		// queues still hold their data, because the save tasks read from them. doNowIfRequested
		// runs each task only if a save is pending.
		if (!_memOnly)
		{
			// flush pending saves
			_saveBindingsTask.doNowIfRequested();
			_saveBindingsTask = null;
			_saveTask.doNowIfRequested();
			_saveTask = null;
			_saveStatisticTask.doNowIfRequested();
			_saveStatisticTask = null;

			// Dropping the app passwords and resetting the flag makes the next start read them
			// from the repository again.
			_appPasswords.clear();
			_appPasswordsLoaded = false;
		}

		// Runs in both modes; in memory-only mode this discards every user for good, since nothing
		// was written.
		_statIdMap.clear();
		_userLogin2dto.clear();
		_userId2dto.clear();
		_userBindings.clear();
		_fileBindings.clear();
		_saveStatisticQueue.clear();
		_unsavedUserBindings.clear();
		_unsavedFileBindings.clear();
		_adminUser = null;
	}

	/**
	 * Gets the directory where all user configurations are saved in the Server
	 *
	 * @return A directory
	 */
	String getUsersDir()
	{
		// Built with forward slashes and a trailing slash so callers can append a file name
		// directly, for example <base>/data/users/user.xml.
		return getHost().getBaseDir().getAbsolutePath() + '/' + "data" + '/' + "users" + '/';
	}

	@Override
	public String getName()
	{
		return "UserManager";
	}

	/**
	 * Gets the public manager interface.
	 *
	 * @return UserManager class
	 */
	@Override
	public Class<?> getManagerInterface()
	{
		return UserManager.class;
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler()
	{
		return UserClientHandler.class;
	}

	@Override
	public UserDTO getUserByLoginName(final String loginName)
	{
		// A null login returns null here, before _getUserByLoginName would call toLowerCase on it.
		if (loginName == null)
		{
			return null;
		}

		// SYSTEM is matched case-sensitively and never read from the maps; each call builds a new
		// system DTO with id 0. A login such as "system" falls through to the normal map lookup.
		if ("SYSTEM".equals(loginName))
		{ // system user
			return getSystemUser();
		}

		UserDTO user = _getUserByLoginName(loginName);
		if (user != null)
		{
			// maybe we have a pending hash update
			if (user.hasPendingHashUpdate())
			{
				// A pending hash update means the DTO carries an old hash as well as the current
				// one. This starts the background rewrite of stored credentials that still use the
				// old hash and schedules a save of user.xml.
				updateOldHashUsages(user);
				touchUsers(); // updated hashes!
			}

			// Callers get a clone and cannot change the stored DTO; changes must come back through
			// updateUserData.
			return user.clone();
		}

		return null;
	}

	/**
	 * Requires a non-null login. Locale.ENGLISH keeps lower-casing free of locale rules, such as
	 * the Turkish dotless i under a Turkish default locale.
	 */
	private UserDTO _getUserByLoginName(final String loginName)
	{
		// login names are stored in lower case
		return _userLogin2dto.get(loginName.toLowerCase(Locale.ENGLISH));
	}

	@Override
	@Deprecated // Can not validate external users!
	public UserDTO validateUserByHash(final String loginName, final String passwordHash) throws InvalidUserException
	{
		// The user is looked up before the try so that the finally block can start the hash
		// rewrite even when validation throws.
		final UserDTO user = _getUserByLoginName(loginName);
		try
		{
			// An unknown user and a missing hash produce the same message as a wrong hash.
			if (user == null || passwordHash == null)
			{
				throw new InvalidUserException("User does not exist or password is invalid!");
			}

			// An external user whose password is present but empty cannot be checked against a
			// hash and gets its own message.
			if (user.isExternal() && user.hasPassword() && user.hasEmptyPassword())
			{
				// password validation is not available for external logins
				throw new InvalidUserException("Password validation for external users not available!");
			}

			// Whether legacy SHA-1 hashes are accepted is read from the allowSha1PasswordHashes
			// server property on every call.
			if (!user.validatePasswordHash(passwordHash, getManager(ServerManager.class).getBooleanProperty("allowSha1PasswordHashes")))
			{
				throw new InvalidUserException("User does not exist or password is invalid!");
			}

			return user.clone();
		}
		finally
		{
			// maybe we have a pending hash update
			if (user != null && user.hasPendingHashUpdate())
			{
				// Runs on success and on every InvalidUserException alike.
				updateOldHashUsages(user);
				touchUsers(); // updated hashes!
			}
		}
	}

	@Override
	public UserDTO validateUser(final String loginName, final String clearPassword) throws InvalidUserException
	{
		// SYSTEM is not special-cased here; it is looked up in the maps like any other login.
		final UserDTO user = _getUserByLoginName(loginName);
		if (user != null)
		{
			// The match needs a non-empty clear password and a non-empty stored password, so an
			// account with an empty password can never log in through this method. clearPassword
			// must not be null, or isEmpty throws.
			try
			{
				// Password is empty? - password validation disabled
				if (!clearPassword.isEmpty() && !user.hasEmptyPassword() && user.validatePassword(clearPassword, getManager(ServerManager.class).getBooleanProperty("allowSha1PasswordHashes")))
				{
					// The finally block below still runs before this clone is returned.
					return user.clone();
				}
			}
			finally
			{
				// maybe we have a pending hash update
				if (user.hasPendingHashUpdate())
				{
					updateOldHashUsages(user);
					touchUsers(); // updated hashes!
				}
			}

			// Reached only after a failed match. External accounts with an empty stored password
			// get their own message; all other failures fall through to the generic one.
			if (user.isExternal() && user.hasPassword() && user.hasEmptyPassword())
			{
				// password validation is not available for external logins
				throw new InvalidUserException("Password validation for external users not available!");
			}
		}

		throw new InvalidUserException("User does not exist or password is invalid!");
	}

	/**
	 * Validate a user with it's user credentials given in the provided RemoteProjectConfiguration
	 *
	 * @param remoteProjectConfiguration The configuration holding login name and password hash
	 * @return A valid user
	 * @throws NullPointerException         If the parameter is null
	 * @throws InvalidUserException         If a user couldn't be found for the credentials given in the
	 *                                      remoteProjectConfiguration
	 */
	public UserDTO validateUser(final RemoteProjectConfiguration remoteProjectConfiguration) throws InvalidUserException
	{
		// Explicit NullPointerException, thrown before any field of the configuration is read.
		if (remoteProjectConfiguration == null)
		{
			throw new NullPointerException();
		}

		final String loginName = remoteProjectConfiguration.getLoginName();
		final String passwordHash = remoteProjectConfiguration.getLoginPassword();
		// The configuration holds a password hash, not a clear password, so the hash-based check
		// is used.
		return validateUserByHash(loginName, passwordHash);
	}

	@Override
	public UserDTO createUser(final String loginName, final String plainPassword) throws DuplicateUserException
	{
		// check attributes
		if (loginName == null || plainPassword == null)
		{
			// A non-null password is masked as ****** in the message, while a missing one is shown
			// as null.
			throw new IllegalArgumentException("could not create user - loginName and password are required attributes " +
					"(loginName:" + loginName + ", pwd:" + (plainPassword == null ? plainPassword : "******"));
		}
		// create user
		final UserDTO user = _createUser(loginName, plainPassword, null, null, false);
		// Public creation never sets the server admin flag. The audit entry is written only when
		// user audit logging is enabled, and try-with-resources closes the logger.
		if (AuditLogging.USER.isLoggingEnabled(getManager(ServerManager.class)))
		{
			try (AuditLogger<Object> logger = AuditLogging.USER.logger())
			{
				logger.setAuditDescription("created");
				logger.setChangedUserInformation(user.getLoginName() + " ( id: " + user.getId() + " )");
				logger.log(user);
			}
		}

		return user;
	}

	/**
	 * The duplicate check, id allocation and insertion into both maps all happen under one lock,
	 * so two concurrent creations of the same login cannot both pass the check.
	 */
	private UserDTO _createUser(String loginName, String plainPassword, String email, String phone, boolean serverAdmin) throws DuplicateUserException
	{
		UserDTO user;
		synchronized (_userId2dto)
		{
			if (_getUserByLoginName(loginName) != null)
			{
				// The exception carries a free alternative name: if "bob" and "bob_1" exist,
				// "bob_2" is suggested.
				throw new DuplicateUserException(loginName, getNextLoginName(loginName));
			}

			// Ids come from the shared IdManager.
			final long id = getHost().getManager(IdManager.class).getNextId();

			// create user
			user = new UserDTO(loginName, plainPassword, id);
			user.setEMail(email);
			user.setPhoneNumber(phone);
			user.setServerAdminFlag(serverAdmin);

			// store user
			_userId2dto.put(user.getId(), user);
			// loginName to lower case
			_userLogin2dto.put(user.getLoginName().toLowerCase(Locale.ENGLISH), user);
			// Only requests the save; the file is written after the configured delay, and never in
			// memory-only mode.
			touchUsers();
		}

		// The log entry and the USER_CREATED event come after the lock is released.
		Logging.logInfo("user '" + loginName + "' created, id = " + user.getId(), LOGGER);

		// fire USER_CREATED
		getHost().getManager(EventManager.class).fireEvent(new UserEventImpl(user.getId(), UserEvent.Operation.USER_CREATED));

		// Returns a clone; the stored instance stays private to the maps.
		return user.clone();
	}

	/**
	 * Tries name_1, name_2 and so on until a login is free, checking case-insensitively. For
	 * example, "Bob" with "bob_1" taken gives "Bob_2".
	 */
	private String getNextLoginName(final String name)
	{
		int i = 1;
		String nextName;
		do
		{
			nextName = name + '_' + i;
			i++;
		}
		while (_getUserByLoginName(nextName) != null);

		return nextName;
	}

	/**
	 * Returns false for an unknown id or a user with open sessions. On success it removes both map
	 * entries, schedules a save, fires USER_DELETED, writes an audit entry and then deletes the
	 * stored statistic.
	 */
	public boolean deleteUser(final long userID)
	{
		synchronized (_userId2dto)
		{
			final UserDTO user = _userId2dto.get(userID);
			if (user == null)
			{
				Logging.logInfo("delete user failed, wrong id", LOGGER);
				return false;
			}
			// A user with any session id is kept, so deleting a logged-in user requires ending all
			// their sessions first.
			final boolean canDelete = getHost().getManager(SessionManager.class).
				                          getSessionIDs(user).isEmpty();
			if (!canDelete)
			{
				Logging.logInfo("user '" + user.getLoginName() + "' cannot be deleted, user is logged in", LOGGER);
				return false;
			}

			Logging.logInfo("deleting user '" + user.getLoginName() + '\'', LOGGER);

			_userId2dto.remove(user.getId());
			_userLogin2dto.remove(user.getLoginName().toLowerCase(Locale.ENGLISH));
			touchUsers();

			// fire USER_DELETED
			getHost().getManager(EventManager.class).fireEvent(new UserEventImpl(userID, UserEvent.Operation.USER_DELETED));

			Logging.logInfo("user '" + user.getLoginName() + "' deleted", LOGGER);

			if (AuditLogging.USER.isLoggingEnabled(getManager(ServerManager.class)))
			{
				try (AuditLogger<Object> logger = AuditLogging.USER.logger())
				{
					logger.setAuditDescription("deleted");
					logger.setChangedUserInformation(user.getLoginName() + " ( id: " + user.getId() + " )");
					logger.log(user);
				}
			}
		}

		// Runs after the lock is released. A repository IOException surfaces as a
		// DataAccessException after the user is already gone from memory.
		deleteUserStatistic(userID);
		return true;
	}

	@Override
	public UserDTO getUserByID(final long userId)
	{
		// special users
		if (userId == 0)
		{
			// Id 0 always yields a freshly built SYSTEM DTO.
			return getSystemUser();
		}

		// The admin id is answered through getAdminUser, which handles its own pending hash
		// update. This needs a started manager, because _adminUser is null otherwise.
		if (userId == getAdminUser().getId())
		{
			return getAdminUser();
		}

		UserDTO user = _getUserByID(userId);
		if (user != null)
		{
			// maybe we have a pending hash update
			if (user.hasPendingHashUpdate())
			{
				updateOldHashUsages(user);
				touchUsers(); // updated hashes!
			}

			return user.clone();
		}

		return null;
	}

	private UserDTO _getUserByID(final long userId)
	{
		// Returns the live stored DTO without cloning it.
		return _userId2dto.get(userId);
	}

	@Override
	public UserDTO exportUser(long userId)
	{
		// Skips the SYSTEM and Admin special cases and returns the stored instance, or null for an
		// unknown id.
		return _userId2dto.get(userId);
	}

	@Override
	public UserDTO importUser(UserDTO user) throws DuplicateUserException
	{
		UserDTO localUser;

		// An existing login, matched case-insensitively, is reused as is. Otherwise an account
		// without a password is created and then given the imported values.
		synchronized (_userId2dto)
		{
			localUser = getUserByLoginName(user.getLoginName());

			if (localUser == null)
			{
				// create the new user locally
				if (user.getPasswordHash() == null)
				{
					Logging.logWarning("User import: User '" + user.getLoginName() + "' has empty password!", LOGGER);
				}

				// setValues copies the imported fields onto the new clone, and the imported admin
				// flag is then dropped. For external users updateUserData may still set it again
				// from group membership.
				localUser = _createUser(user.getLoginName(), null, user.getEMail(), user.getPhoneNumber(), false);
				localUser.setValues(user, false);
				localUser.setServerAdminFlag(false);
			}
		}

		try
		{
			// Writes the values onto the stored instance. For an existing login localUser is an
			// unmodified clone, so this mostly re-runs validation and the external admin check and
			// fires USER_CHANGED.
			updateUserData(localUser);
		}
		catch (InvalidUserException e)
		{
			// should not happen
			throw new IllegalStateException("Invalid user '" + user.getLoginName() + "': " + e, e);
		}
		// Returns the local clone carrying the local id, not the imported DTO.
		return localUser;
	}

	/**
	 * Never stored; each call builds a new DTO with login SYSTEM, no password and id 0.
	 */
	public UserDTO getSystemUser()
	{
		return new UserDTO("SYSTEM", null, 0);
	}

	public List<UserDTO> getUsers()
	{
		// Iterates the login map, so each stored user appears once and SYSTEM is absent. Pending
		// hash rewrites are started per user, but at most one save is requested for the whole
		// pass.
		final List<UserDTO> result = new ArrayList<>(_userId2dto.size() + 1);
		// clone each user
		boolean changed = false;
		for (UserDTO user : _userLogin2dto.values())
		{

			result.add(user.clone());

			// maybe we have a pending hash update
			if (user.hasPendingHashUpdate())
			{
				updateOldHashUsages(user);
				changed = true;
			}
		}

		if (changed)
		{
			touchUsers(); // updated hashes!
		}

		return result;
	}

	@Override
	public Long[] getUserIds()
	{
		// Snapshot of the map keys in the map's unspecified iteration order; the sorted overloads
		// give a stable order.
		return _userId2dto.keySet().toArray(new Long[0]);
	}

	public Long[] getUserIds(UserStorage.Order orderBy, boolean ascending)
	{
		Long[] userIds = getUserIds();
		// Sorts the fresh snapshot in place with the given order field and direction.
		Arrays.sort(userIds, new UserByIdComparator(this, orderBy, ascending));
		return userIds;
	}

	public Long[] getDeactivatedUserIds()
	{
		ArrayList<Long> result = new ArrayList<>();

		// Scans all stored users for the inactive flag; the result is unsorted.
		for (final UserDTO user : _userId2dto.values())
		{
			if (!user.isActive())
			{
				result.add(user.getId());
			}
		}
		return result.toArray(new Long[0]);
	}

	public Long[] getDeactivatedUserIds(UserStorage.Order orderBy, boolean ascending)
	{
		Long[] userIds = getDeactivatedUserIds();
		Arrays.sort(userIds, new UserByIdComparator(this, orderBy, ascending));
		return userIds;
	}


	public Long[] findUsers(final String p)
	{
		// Case-insensitive substring match on display name or login. An empty pattern matches
		// every user, and a null pattern throws NullPointerException.
		final String pattern = p.toLowerCase(Locale.ENGLISH);

		List<Long> userIDs = new LinkedList<>();
		for (final UserDTO user : _userId2dto.values())
		{
			if (user.getName().toLowerCase(Locale.ENGLISH).contains(pattern) || user.getLoginName().toLowerCase(Locale.ENGLISH).contains(pattern))
			{
				userIDs.add(user.getId());
			}
		}
		return userIDs.toArray(new Long[0]);
	}

	public Long[] findUsers(String pattern, UserStorage.Order orderBy, boolean ascending)
	{
		Long[] userIds = findUsers(pattern);
		Arrays.sort(userIds, new UserByIdComparator(this, orderBy, ascending));
		return userIds;
	}

	public UserDTO[] getUsers(Object[] ids)
	{
		UserDTO[] users = new UserDTO[ids.length];
		for (int i = 0; i < users.length; i++)
		{
			// Each element must be a Long. An unknown id leaves null at its index, so the result
			// is always as long as the input.
			users[i] = getUserByID((Long) ids[i]);
		}
		return users;
	}

	private void touchUsers()
	{
		// Does nothing in memory-only mode or after stopManager, when _saveTask is null.
		if (_saveTask != null)
		{
			_saveTask.request();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadUsers()
	{
		// The list is read from user.xml in the users directory.
		List<UserDTO> users = (List<UserDTO>)XmlSerializer.load(getUsersDir() + "user.xml", true);

		// A null result is accepted only on the first start after install, where it becomes an
		// empty list; on any other start the server start is aborted.
		if (users == null)
		{
			if (getHost().isFirstStartAfterInstall())
			{  // just installed -> create empty user file
				Logging.logInfo("No users file found, will create it with default user 'Admin'!", UserManager.class);
				users = new ArrayList<>(1);
			}
			else
			{
				Logging.logFatal("Error while reading user-file!", LOGGER);
				throw new AbortException("Error while reading user-file!");
			}
		}

		// Both maps are reset so that a reload does not keep users missing from the file.
		_userId2dto.clear();
		_userLogin2dto.clear();

		for (final UserDTO user : users)
		{
			String loginName = user.getLoginName();

			// A stored SYSTEM entry is not put into the maps, since getUserByLoginName builds the
			// system user itself.
			if (!"SYSTEM".equals(loginName))
			{ // system user is not stored
				_userId2dto.put(user.getId(), user);
				// loginName to lower case
				_userLogin2dto.put(loginName.toLowerCase(Locale.ENGLISH), user);

				// search admin user
				if ("Admin".equals(loginName))
				{
					// The match on "Admin" is case-sensitive.
					_adminUser = user;
				}
			}

			// make sure the default admin user has server admin permission
			if (UserDTO.isDefaultAdmin(user.getLoginName(), user.getId()))
			{
				// Runs for every entry read, so the default admin gets the server admin flag after
				// each load, whatever the file says.
				user.setServerAdminFlag(true);
			}
		}

		// Here the save task already exists, so creating Admin schedules a write that adds it to
		// user.xml.
		if (_adminUser == null)
		{
			Logging.logInfo("Admin user is missing! Creating Admin user.", UserManager.class);
			try
			{
				_adminUser = _getUserByID(_createUser("Admin", "Admin", null, null, true).getId());
			}
			catch (Exception e)
			{
				// Should never happen!
				throw new IllegalStateException("Couldn't create Admin user!");
			}
		}
	}

	@Override
	public boolean isAdminUser(final long userID)
	{
		// Goes through getUserByID, so id 0 is answered from the SYSTEM DTO's own flag.
		final UserDTO user = getUserByID(userID);
		return user != null && user.isServerAdmin();
	}

	@Override
	@ServerAdminOnly
	public void setServerAdmin(final long userID, final boolean serverAdmin) throws InvalidUserException
	{
		// Changes a clone and sends it through updateUserData, so checkValidity and the caller
		// checks in validateUserChanges apply to the change.
		final UserDTO user = getUserByID(userID);
		if (user != null)
		{
			try
			{
				user.setServerAdminFlag(serverAdmin);
				Logging.logInfo("Setting user '" + user.getLoginName() + "' server admin permission to " + serverAdmin, LOGGER);
				updateUserData(user);
				return;
			}
			// This must not happen, the login name is unchanged
			catch (DuplicateUserException e)
			{
				throw new IllegalStateException(e);
			}
		}

		throw new InvalidUserException("User does not exist");
	}

	/**
	 * Throws NullPointerException before startManager or after stopManager, since _adminUser is
	 * null then; otherwise it returns a clone of the live Admin DTO.
	 */
	@Override
	public UserDTO getAdminUser()
	{
		// admin user could have a pending password hash
		if (_adminUser.hasPendingHashUpdate())
		{
			updateOldHashUsages(_adminUser);
			touchUsers(); // updated hashes!
		}

		return _adminUser.clone();
	}

	/**
	 * This method gets a list of external group names. All external user that belongs to one of these groups will be granted server administration permission.
	 *
	 * @return A list of external group names. The list will never be null.
	 */
	@Override
	@ServerAdminOnly
	public List<String> getExternalAdminGroups()
	{
		// The TreeSet drops duplicates and sorts, so the returned list is in natural string order.
		final Set<String> groups = new TreeSet<>();

		final ServerManager serverManager = getManager(ServerManager.class);
		// Each property returned for this name contributes its trimmed value, and blank values are
		// skipped.
		final Iterable<String> propertyNames = serverManager.getPropertyNames("externalServerAdminGroup");
		for (String propertyName : propertyNames)
		{
			String group = serverManager.getProperty(propertyName).trim();
			if (!group.isEmpty())
			{
				groups.add(group);
			}
		}

		return new ArrayList<>(groups);
	}

	/**
	 * This method gets a list of group names. All external user that belongs to one of these groups will be allowed to start the FirstSpirit Launcher.
	 *
	 * @return A list of external group names. The list will never be null.
	 */
	public List<String> getExternalLauncherGroups()
	{
		// Same collection rule as getExternalAdminGroups, applied to the externalLauncherGroup
		// properties.
		final Set<String> groups = new TreeSet<>();

		final ServerManager serverManager = getManager(ServerManager.class);
		final Iterable<String> propertyNames = serverManager.getPropertyNames("externalLauncherGroup");
		for (String propertyName : propertyNames)
		{
			String group = serverManager.getProperty(propertyName).trim();
			if (!group.isEmpty())
			{
				groups.add(group);
			}
		}

		return new ArrayList<>(groups);
	}

	@Override
	public void updateUserData(UserDTO user) throws InvalidUserException, DuplicateUserException
	{
		// Checked before the lock: unknown ids, renaming Admin, the reserved names Admin and
		// SYSTEM, changes to id 0 and deactivating a server admin are all rejected.
		checkValidity(user);

		synchronized (_userId2dto)
		{
			UserDTO serverUser = _userId2dto.get(user.getId());
			final String oldLogin;
			// Reached only if the user vanished between checkValidity and taking the lock; the
			// incoming DTO is cloned and stored again.
			if (serverUser == null)
			{
				serverUser = user.clone(); // Clone for local environment
				oldLogin = null;
			}
			else
			{
				// The old login is kept lower-cased so that its index entry can be removed after a
				// rename.
				oldLogin = serverUser.getLoginName().toLowerCase(Locale.ENGLISH);
			}

			// check changes of user for valid access
			validateUserChanges(user, serverUser);

			// check new name - if changed
			final String newLogin = user.getLoginName().toLowerCase(Locale.ENGLISH);
			// A login held by the same id is accepted, as in a case-only change; a login held by
			// another id raises a duplicate with a suggested name.
			final UserDTO oldUser = _userLogin2dto.get(newLogin);
			if (oldUser != null && oldUser.getId() != user.getId())
			{
				throw new DuplicateUserException(newLogin, getNextLoginName(newLogin));
			}

			// update fields privileges and attributes
			serverUser.setValues(user, false);
			// Values are copied onto the stored instance, so holders of the live DTO such as
			// _adminUser see the change. For external users the admin flag is then recomputed from
			// their groups, overriding the copied flag.
			updateExternalUserAdminFlag(serverUser);

			// Both maps point at the same stored object again after the update.
			_userId2dto.put(user.getId(), serverUser);
			_userLogin2dto.put(newLogin, serverUser);

			// remove old user login name
			if (oldLogin != null && !oldLogin.equals(newLogin))
			{
				// For example, renaming "alice" to "Alicia" adds "alicia" and removes "alice"; a
				// case-only change just replaces the single entry.
				_userLogin2dto.remove(oldLogin);
			}
			// If the stored DTO now reports a pending hash update, the background rewrite is
			// started.
			if (serverUser.hasPendingHashUpdate())
			{
				this.updateOldHashUsages(serverUser);
			}
		}
		// The save request and the USER_CHANGED event come after the lock is released.
		touchUsers();


		// fire USER_CHANGED
		getHost().getManager(EventManager.class).fireEvent(new UserEventImpl(user.getId(), UserEvent.Operation.USER_CHANGED));
	}


	@Override
	public void updateLastLogin(long userId)
	{
		// The statistic is the cached shared instance, so the new date is visible at once. In
		// memory-only mode it is never queued and never saved.
		final UserStatisticDTO dto = getUserStatistic(userId);

		dto.setLastLogin(new Date());

		// schedule a delayed save action
		if (_saveStatisticTask != null)
		{
			// Queued here and written by SaveUserStatistic after the delay.
			_saveStatisticQueue.add(dto);
			_saveStatisticTask.request(); // save the last login time
		}
	}

	private void checkValidity(UserDTO user) throws InvalidUserException
	{
		// Goes through getUserByID and getAdminUser, so it needs a started manager. Rule
		// violations throw IllegalArgumentException; only an unknown id gives
		// InvalidUserException.
		if (getUserByID(user.getId()) == null)
		{
			throw new InvalidUserException("User (id = " + user.getId() + ") does not exist!");
		}

		// make sure server admin's and other user's names don't conflict
		if (getAdminUser().getId() == user.getId())
		{
			// Username may not be changed.
			if (!"Admin".equals(user.getLoginName()))
			{
				// The comparison is case-sensitive, so saving the admin id with login "admin" is
				// rejected.
				throw new IllegalArgumentException("login name of server admin could not be changed");
			}
		}
		else if ("Admin".equals(user.getLoginName()))
		{
			// Any other id using exactly "Admin" as its login is rejected.
			throw new IllegalArgumentException("login name 'Admin' is reserved for server admin user");
		}

		// system user may not be changed
		if (0L == user.getId())
		{
			// Id 0 gets this far only because getUserByID answers it with the SYSTEM DTO instead
			// of null.
			throw new IllegalArgumentException("change of system user is not allowed");
		}

		if ("SYSTEM".equals(user.getLoginName()))
		{
			throw new IllegalArgumentException("login name 'SYSTEM' is reserved for system user");
		}

		// A server admin cannot be saved as inactive; the flag must be removed in an earlier
		// update.
		if (user.isServerAdmin() && !user.isActive())
		{
			throw new IllegalArgumentException("Deactivation is server admin is not possible");
		}
	}

	private void validateUserChanges(final UserDTO changedUser, final UserDTO oldUser)
	{
		// These checks run only inside a remote call context with the feature toggle enabled;
		// internal calls without a context skip them.
		final CallContext context = CMSManager.Util.getCallContext();
		if (context != null && TsFeatures.TS_209075.isEnabled())
		{
			final boolean callerIsServerAdmin = context.isServerAdmin();
			final UserDTO callingUser = context.getUser();
			final boolean isSystemUser = callingUser != null && callingUser.getId() == 0L;

			// Setting a non-empty password is denied when a non-server-admin caller changes a user
			// other than itself (by UserDTO.equals), or when the SYSTEM user (id 0) changes a
			// server admin.
			if (changedUser.hasPassword() && !changedUser.hasEmptyPassword()
				&& ((!callerIsServerAdmin && !changedUser.equals(callingUser)) || (changedUser.isServerAdmin() && isSystemUser))
				)
			{
				// try to change another user's password without all rights
				Logging.logWarning("Access denied, user '" + getUserInfo(callingUser) + "' tried to change the password of user '" +
					getUserInfo(changedUser) + "' (" + context.getConnectionInfo() + ')', LOGGER);
				throw new SecurityException("Access denied");
			}
			else if (oldUser.isServerAdmin() != changedUser.isServerAdmin() && (!callerIsServerAdmin || isSystemUser))
			{
				// try to change users server admin state without sufficient rights
				Logging.logWarning("Access denied, user '" + getUserInfo(callingUser) + "' tried to change the server admin state of user '" +
					getUserInfo(changedUser) + "' to " + changedUser.isServerAdmin() + " (" + context.getConnectionInfo() + ')', LOGGER);
				// Reached when the admin flag differs from the stored one and the caller is not a
				// server admin or is the SYSTEM user. Because of the else-if, a change that fails
				// the password check is not checked here as well.
				throw new SecurityException("Access denied");
			}
		}
	}

	/**
	 * Gets the statistic for a specific user
	 *
	 * @param userId The id of the user
	 * @return The user statistic
	 */
	public UserStatisticDTO getUserStatistic(long userId)
	{
		// A cache hit returns the shared instance that updateLastLogin modifies.
		UserStatisticDTO us = _statIdMap.get(userId); // singleton
		if (us == null)
		{
			// loading
			Map<String, Object> statistic = loadStatisticProperty(userId);
			// statistic may be null when nothing was stored; the DTO is built from it as is.
			us = new UserStatisticDTO(userId, statistic);
			// The value from setIfAbsent is returned instead of the newly built DTO, so callers
			// get the instance the cache holds.
			return _statIdMap.setIfAbsent(userId, us);
		}

		return us;
	}

	private ServerRepositoryManager getRepositoryManager()
	{
		return getManager(ServerRepositoryManager.class);
	}

	/**
	 * Loads the user statistic property information from the repository
	 *
	 * @param userId The user id
	 * @return The loaded properties
	 */
	// migrates old revisions (contains save+read+clean)
	@SuppressWarnings("unchecked")
	private Map<String, Object> loadStatisticProperty(long userId)
	{
		try
		{
			// Statistics are stored as a user-statistic file per user, and reads and writes use
			// revision 1.
			final ServerRepositoryManager repositoryManager = getRepositoryManager();
			// get latest revision
			File file = repositoryManager.getLatestFile(0L, Types.USER_STATISTIC, userId);
			// No stored file means no statistic, and null is returned.
			if (file == null)
			{
				return null; // no data?
			}

			// Test if an old save was found
			if (file.getRevisionId() > 1L)
			{
				// copy the latest revision into revision 1
				final String content = repositoryManager.getContentString(0L, file.getRevisionId(), file.getType(), userId);
				// Migration: content of a revision above 1 is copied into revision 1, the revision
				// that SaveUserStatistic writes.
				final File file2 = repositoryManager.getCreateFile(0L, 1L, Types.USER_STATISTIC, userId);
				// After the copy, the other revisions are deleted in the background by
				// UserStatisticCleaner. The read below does not wait for that job, since it reads
				// revision 1 only.
				repositoryManager.setContent(0L, file2, content);
				// remove the old revisions
				getManager(ExecutionManager.class).execute(new UserStatisticCleaner(repositoryManager, userId), "UserManager");
			}

			// get content
			String content = repositoryManager.getContentString(0L, 1L, Types.USER_STATISTIC, userId);
			// deserialize properties
			return content == null || content.isEmpty() ? null : (Map<String, Object>) XmlSerializer.fromXml(content);
		}
		catch (IOException e)
		{
			// Repository IOExceptions are rethrown unchecked. Empty or missing content above gives
			// null, so the statistic starts with nothing stored.
			throw new DataAccessException(e);
		}
	}


	private void deleteUserStatistic(long userId)
	{
		// Removes the user's revision-1 statistic file if one exists.
		final RepositoryManager repositoryManager = getRepositoryManager();
		try
		{
			File file = repositoryManager.getFile(0L, 1L, Types.USER_STATISTIC, userId);
			if (file != null)
			{
				repositoryManager.deleteFile(0L, file);
			}
		}
		catch (IOException e)
		{
			throw new DataAccessException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getUserBindings(long userId)
	{
		// When the file yields null, nothing is cached and null is returned, so the next call
		// tries the file again.
		Map<String, String> binding = _userBindings.get(userId);
		if (binding == null)
		{
			binding = (Map<String, String>)XmlSerializer.load(getUsersDir() + "system_preferences_" + userId + ".xml", false);

			if (binding != null)
			{
				// If another thread cached a map first, the cached map is returned instead of the
				// one just loaded.
				binding = _userBindings.setIfAbsent(userId, binding);
			}
		}

		return binding;
	}

	@Override
	public String getUserBinding(long userId, String key)
	{
		Map<String, String> userBindings = getUserBindings(userId);
		if (userBindings != null)
		{
			return userBindings.get(key);
		}

		return null;
	}

	public void setUserBindings(final Map<String, String> bindings, final long userId)
	{
		// The cache is updated even in memory-only mode; the map is queued for writing only when
		// the save task exists.
		_userBindings.set(userId, bindings);
		if (_saveBindingsTask != null)
		{
			_unsavedUserBindings.put(userId, bindings);
			_saveBindingsTask.request();
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getFiletypeBindings(long userId)
	{
		// Same lazy load as getUserBindings, reading preferences_<id>.xml.
		Map<String, String> binding = _fileBindings.get(userId);
		if (binding == null)
		{
			binding = (Map<String, String>)XmlSerializer.load(getUsersDir() + "preferences_" + userId + ".xml", false);

			if (binding != null)
			{
				binding = _fileBindings.setIfAbsent(userId, binding);
			}
		}

		return binding;
	}

	public void setFiletypeBindings(final Map<String, String> bindings, final long userId)
	{
		// Same caching and queuing as setUserBindings, for file type bindings.
		_fileBindings.set(userId, bindings);
		if (_saveBindingsTask != null)
		{
			_unsavedFileBindings.put(userId, bindings);
			_saveBindingsTask.request();
		}
	}

	@Override
	public List<GroupDTO> getGroups(final long projectId, final long userId)
	{
		final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
		final ProjectDTO project = projectManager.getProject(projectId);
		// An unknown project id throws IllegalArgumentException.
		if (project == null)
		{
			throw new IllegalArgumentException("Project with id " + projectId + " not found!");
		}
		final List<GroupDTO> result = new ArrayList<>();

		// Keeps the project's groups whose member id list contains the user; groups with a null
		// list are skipped.
		for (GroupDTO group : project.getGroups())
		{
			if (group.getUserIds() != null && group.getUserIds().contains(userId))
			{
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * This method returns the ids of all users who have an old password hash.
	 *
	 * @return A list of user ids. The list will never be null
	 */
	@Override
	public List<Long> getOldPasswordHashUsers()
	{
		// collect users with old (short) password hashes
		List<Long> result = new ArrayList<>();
		for (UserDTO user : _userId2dto.values())
		{
			String passwordHash = user.getPasswordHash();
			// A hash of at most 40 characters counts as old; users with an empty password are
			// excluded.
			if (passwordHash != null && !user.hasEmptyPassword() && passwordHash.length() <= 40)
			{
				result.add(user.getId());
			}
		}
		// Sorted by id, ascending.
		Collections.sort(result);
		return result;
	}


	@Override
	@ServerAdminOnly
	public List<AppPassword> getAppPasswords()
	{
		// Returns clones in AppPassword's natural order.
		loadAppPasswords();
		final ArrayList<AppPassword> result = new ArrayList<>(_appPasswords.size());
		for (AppPassword appPassword : _appPasswords.values())
		{
			result.add(appPassword.clone());
		}
		Collections.sort(result);
		return result;
	}

	@Override
	@ServerAdminOnly
	public void saveAppPassword(AppPassword appPassword)
	{
		loadAppPasswords();
		// Only updates an existing id. If put finds no earlier entry, the entry just inserted is
		// removed again and an exception is thrown.
		final Long id = appPassword.getId();
		// get old app password
		AppPassword old = _appPasswords.put(id, appPassword);
		if (old == null)
		{
			_appPasswords.remove(id);
			throw new IllegalStateException("No application password with id=" + id + " found");
		}
		// The earlier entry's hash is copied onto the new object, which is already the one in the
		// map, so an edit of other fields keeps the stored password.
		appPassword.setHash(old.getHash()); // keep the stored password hash
		saveAppPasswords();
	}

	@Override
	@ServerAdminOnly
	public void saveAppPassword(AppPassword appPassword, char[] password)
	{
		loadAppPasswords();

		// The default entry cannot have its password set here, and deleteAppPassword refuses to
		// remove it.
		if (appPassword.isDefault())
		{
			throw new IllegalStateException("Unable to change default application password");
		}
		// The password is set before the object is stored; this can add a new id as well as
		// replace an existing one.
		appPassword.setPassword(password);
		_appPasswords.put(appPassword.getId(), appPassword);
		saveAppPasswords();
	}

	@Override
	@ServerAdminOnly
	public void deleteAppPassword(AppPassword appPassword)
	{
		loadAppPasswords();

		if (appPassword.isDefault())
		{
			throw new IllegalStateException("Unable to delete default application password");
		}

		_appPasswords.remove(appPassword.getId());
		saveAppPasswords();
	}

	@Override
	@ServerAdminOnly
	public boolean validateAppPassword(final char[] password, final InetAddress remoteAddress)
	{
		// The repository is read on first use.
		loadAppPasswords();

		// Candidates are copied into a HashSet together with the VM-internal entry, so iteration
		// order is unspecified.
		Set<AppPassword> appPasswords = new HashSet<>(_appPasswords.values());
		appPasswords.add(VM_INTERNAL_APP_PASS); // VM internal password

		// The first candidate whose password matches decides the result. A matching entry that is
		// deactivated or blocked by address ends the search with false, even if another entry
		// would allow it.
		for (AppPassword appPassword : appPasswords)
		{

			if (appPassword.validatePassword(password))
			{
				// password match
				if (!isAppPasswordActive(appPassword))
				{
					// The log names the entry's description and the remote host address.
					Logging.logInfo("App Password '" + appPassword.getDescription() + "' login from address '" + remoteAddress.getHostAddress() + "' denied, password is deactivated", LOGGER);
					return false;
				}

				// address match
				if (!appPassword.isAddressAllowed(remoteAddress, getAppPasswordIpWhitelist()))
				{
					// The log lists host address, host name and canonical host name; the two name
					// getters may trigger reverse lookups.
					Logging.logInfo("App Password '" + appPassword.getDescription() + "' login from address '" + StringUtil.implode(getAddresses(remoteAddress), ", ") + "' denied, address is not allowed", LOGGER);
					return false;
				}

				// password result (match and address :)
				Logging.logInfo("App Password '" + appPassword.getDescription() + "' login from address '" + remoteAddress.getHostAddress() + "' granted", LOGGER);
				return true;
			}
		}
		Logging.logInfo("App Password login from address '" + remoteAddress.getHostAddress() + "' denied", LOGGER);

		return false;
	}

	/**
	 * Test whether an {@link AppPassword} is activate. The default {@link AppPassword} uses a server property ('enableDefaultAppPassword') for activation.
	 *
	 * @param appPassword The app password
	 * @return True if the app password is activate False otherwise.
	 */
	private boolean isAppPasswordActive(AppPassword appPassword)
	{
		// For the default entry a non-blank enableDefaultAppPassword value decides: "1" or "true"
		// in any case activates it, and any other value such as "yes" deactivates it. A blank
		// value falls back to the entry's own active flag.
		if (appPassword.isDefault())
		{
			final String value = getManager(ServerManager.class).getProperty("enableDefaultAppPassword").trim();
			if (!value.isEmpty())
			{
				return (("1".equals(value) || "true".equalsIgnoreCase(value)));
			}
		}
		return appPassword.isActive();
	}

	/**
	 * Gets the {@link AppPassword} whitelist
	 *
	 * @return The white list. The white list will never be null (but can be empty).
	 */
	private List<String> getAppPasswordIpWhitelist()
	{
		final List<String> result = new ArrayList<>();
		// Comma-separated server property; for example " a, ,b " gives ["a", "b"].
		final String value = getManager(ServerManager.class).getProperty("appPasswordIpWhitelist");
		for (String token : StringUtil.explode(value, ","))
		{
			String t = token.trim();
			if (!t.isEmpty())
			{
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Updates all usages of the user's old password hash to the new password hash
	 *
	 * @param user A user
	 */
	private void updateOldHashUsages(final UserDTO user)
	{
		// Login and both hashes are copied to locals first, so later changes to the DTO do not
		// affect the background job.
		final String login = user.getLoginName();
		final String oldHash = user.getOldPasswordHash();
		final String newHash = user.getPasswordHash();
		// Without an old hash nothing happens. Otherwise the job runs through the ExecutionManager
		// and callers return before the rewrite finishes.
		if (oldHash != null)
		{
			// run the update asynchronously
			final Runnable runner = () -> {

				// Update script tasks of schedule entries using the old hash
				final ScheduleManager scheduleManager = getManager(ScheduleManager.class);
				// A script task is rewritten only if its connectionUser equals the login exactly
				// and its connectionPassword equals the old hash. Each schedule entry is saved at
				// most once per run.
				for (final ScheduleEntryDTO entry : scheduleManager.getSchedule(true))
				{
					boolean changed = false;
					for (final ScheduleTaskDTO task : entry.getTasks())
					{
						if (task instanceof ScriptTaskDTO)
						{
							final ScriptTaskDTO scriptTask = (ScriptTaskDTO) task;
							if (login.equals(scriptTask.getProperties().getProperty("connectionUser")) && oldHash.equals(scriptTask.getProperties().getProperty("connectionPassword")))
							{
								scriptTask.getProperties().setProperty("connectionPassword", newHash);
								changed = true;
							}
						}
					}
					if (changed)
					{
						scheduleManager.saveScheduleEntry(entry);
						Logging.logInfo("Schedule entry '" + entry.getName() + "' (project " + entry.getProjectId() + ") user '" + login + "' password hash updated", LOGGER);
					}
				}

				// Update remote project configurations using the old hash
				final ProjectManager projectManager = getManager(ProjectManager.class);
				for (final ProjectDTO project : projectManager.getAllProjects())
				{
					boolean changed = false;
					final List<RemoteProjectConfiguration> remoteConfigs = project.getRemoteProjectConfigurations();
					for (final RemoteProjectConfiguration remoteConfig : remoteConfigs)
					{
						// Remote configurations use the same matching rule; their credentials are
						// replaced with the login and the new hash.
						if (login.equals(remoteConfig.getLoginName()) && oldHash.equals(remoteConfig.getLoginPassword()))
						{
							remoteConfig._setLoginUser(Credentials.create(login, newHash));
							changed = true;
							Logging.logInfo("Remote project configuration '" + remoteConfig.getSymbolicName() + "' (project " + project.getID() + ") user '" + login + "' password hash updated", LOGGER);
						}

					}
					if (changed)
					{
						// The project is saved once, as a clone, after all its configurations have
						// been checked.
						projectManager.saveProjectChanges(project.clone());
					}
				}
			};
			// delegate
			getManager(ExecutionManager.class).execute(runner, "User-" + login + "-PasswordHashUpdate");
		}
	}

	/**
	 * Recomputes the server admin flag of an external user from the configured external admin groups.
	 *
	 * @param user A user to be updated
	 */
	private void updateExternalUserAdminFlag(final UserDTO user)
	{
		// Internal users, and setups without configured admin groups, keep their flag unchanged.
		if (user.isExternal())
		{
			final List<String> adminGroups = getExternalAdminGroups();
			// Otherwise the flag is cleared and set again only on an exact name match. For
			// example, admin groups [admins] with user groups [staff, admins] gives true, while
			// [Admins] gives false.
			if (!adminGroups.isEmpty())
			{
				{
					// set server admin flag to false
					user.setServerAdminFlag(false);
					// get all groups of the current user
					final ExternalGroupDTO[] externalGroups = user.getGroups();
					// check if we found any external group of the user
					if (externalGroups != null && externalGroups.length > 0)
					{  // check if we found an admin group
						for (String group : adminGroups)
						{
							for (ExternalGroupDTO externalGroup : externalGroups)
							{
								if (group.equals(externalGroup.getExternalName()))
								{ // found grant server admin flag
									// The return leaves both loops at the first match.
									user.setServerAdminFlag(true);
									// break loops
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads all application passwords, if they haven't been loaded before.
	 */@SuppressWarnings("unchecked")
	void loadAppPasswords()
	{
		// An IOException is only logged and leaves the flag false, so the next call tries to load
		// again.
		if (!_appPasswordsLoaded)
		{
			try
			{
				_appPasswords.clear();
				boolean save = false;

				final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
				String xml = repositoryManager.getContentString(0L, 1L, Types.APP_PASSWORDS, 1L /* First object id */);
				final List<AppPassword> appPasswords;
				// When no content is stored, a Default entry with a fresh id and no password is
				// created and saved straight away.
				if (xml == null)
				{
					appPasswords = new ArrayList<>(); // new list
					// Add default password
					final long id = getManager(IdManager.class).getNextId();
					final AppPassword appPassword = new AppPassword(id, "Default", true, null); // no default password hash ;)
					appPasswords.add(appPassword);
					save = true;
				}
				else
				{
					appPasswords = (List<AppPassword>) XmlSerializer.fromXml(xml);
				}

				// A deserializer result of null, unlike missing content, is treated as an error.
				if (appPasswords == null)
				{
					throw new IllegalStateException("No application passwords");
				}

				for (AppPassword appPassword : appPasswords)
				{
					_appPasswords.put(appPassword.getId(), appPassword);
				}

				// The flag is set before saving, so saveAppPasswords writes the map just built.
				_appPasswordsLoaded = true;

				if (save)
				{
					saveAppPasswords();
				}
			}
			catch (IOException e)
			{
				Logging.logError("Unable to load application passwords - " + e, e, LOGGER);
			}
		}
	}

	/**
	 * Saves the application passwords
	 */
	private void saveAppPasswords()
	{
		try
		{
			// The whole map is serialized and overwrites the single stored file. Failures are only
			// logged, so the in-memory change stays even when the write fails.
			final List<AppPassword> passwords = new ArrayList<>(_appPasswords.values());
			final String xml = XmlSerializer.toXml(passwords);
			final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
			final File file = repositoryManager.getCreateFile(0L, 1L, Types.APP_PASSWORDS, 1L /* First object id */);
			repositoryManager.setContent(0L, file, xml);
			Logging.logInfo("Application passwords saved", LOGGER);
		}
		catch (IOException e)
		{
			Logging.logError("Unable to save application passwords - " + e, e, LOGGER);
		}
	}

	/**
	 * Gets all server informations for one address. The returned set will contain the {@link InetAddress#getHostAddress() host address}, {@link InetAddress#getHostName() host name} and {@link
	 * InetAddress#getCanonicalHostName() canonical host name}.
	 *
	 * @param address The (remote) address
	 * @return The set of address information.
	 */
	private static Set<String> getAddresses(final InetAddress address)
	{
		// Identical values, such as a host name that is only the numeric address, collapse into
		// one entry.
		final Set<String> result = new HashSet<>(3);
		result.add(address.getHostAddress());
		result.add(address.getHostName());
		result.add(address.getCanonicalHostName());
		return result;
	}

	/**
	 * Saves all users to the user file.
	 */
	private class SaveUsers implements Runnable
	{
		@Override
		public void run()
		{
			Logging.logInfo("saving users...", LOGGER);
			final String filename = getUsersDir() + "user.xml";

			// Writes a snapshot list of all stored users. Errors are logged, and the next save
			// request writes the full list again.
			final List<UserDTO> toSave = new ArrayList<>(_userId2dto.values());

			try
			{
				XmlSerializer.save(toSave, filename, true);
				Logging.logInfo('\'' + filename + "' successfully saved", LOGGER);
			}
			catch (IOException e)
			{
				Logging.logError("Couldn't save '" + filename + "' - " + e, e, LOGGER);
			}
		}

		@Override
		public String toString()
		{
			return "SaveUsers";
		}
	}

	/**
	 * Saves the statistic information for the user.
	 */
	private class SaveUserStatistic implements Runnable
	{
		/**
		 * The manager returned by this lookup is discarded.
		 */
		SaveUserStatistic()
		{
			getManager(RepositoryManager.class);
		}

		@Override
		public void run()
		{
			// The loop drains the queue until it is empty, so entries added during the run are
			// written in the same run.
			Logging.logDebug("saving user statistic...", LOGGER);
			// process the queue
			for (UserStatisticDTO dto = _saveStatisticQueue.poll(); dto != null; dto = _saveStatisticQueue.poll())
			{
				save(dto);
			}
		}

		private void save(final UserStatisticDTO dto)
		{
			final RepositoryManager repositoryManager = getRepositoryManager();
			final String xml = XmlSerializer.toXml(dto.getMap());
			try
			{
				final File file = repositoryManager.getCreateFile(0L, 1L, Types.USER_STATISTIC, dto.getUserId());
				repositoryManager.setContent(0L, file, xml);
			}
			catch (IOException | RuntimeException e)
			{
				// Failures are logged per user, so one failure does not stop the rest of the
				// queue.
				Logging.logError("Unable to save user statistic for user " + dto.getUserId() + " - " + e, e, LOGGER);
			}
		}

		@Override
		public String toString()
		{
			return "SaveUserStatistic";
		}
	}

	/**
	 * Writes both kinds of pending bindings, each to the same path that the matching getter reads
	 * from.
	 */
	private class SaveBindings implements Runnable
	{
		@Override
		public void run()
		{
			Logging.logInfo("saving user bindings...", LOGGER);

			// Each entry is removed before it is written, so a set arriving during the write
			// queues the user again for the next run. A failed write is logged and not queued
			// again.
			Iterator<Map.Entry<Long, Map<String, String>>> it = _unsavedUserBindings.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Long, Map<String, String>> binding = it.next();
				it.remove();

				saveUserBindings(binding.getKey(), binding.getValue());
			}

			it = _unsavedFileBindings.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Long, Map<String, String>> binding = it.next();
				it.remove();

				saveFileBindings(binding.getKey(), binding.getValue());
			}
		}

		void saveUserBindings(final long userId, final Map<String, String> bindings)
		{
			try
			{
				XmlSerializer.save(bindings, getUsersDir() + "system_preferences_" + userId + ".xml", false);
			}
			catch (IOException | RuntimeException e)
			{
				Logging.logError("Unable to save user bindings for user " + userId + " - " + e, e, LOGGER);
			}
		}

		void saveFileBindings(final long userId, final Map<String, String> bindings)
		{
			try
			{
				XmlSerializer.save(bindings, getUsersDir() + "preferences_" + userId + ".xml", false);
			}
			catch (IOException | RuntimeException e)
			{
				Logging.logError("Unable to save filetype bindings for user " + userId + " - " + e, e, LOGGER);
			}
		}

		@Override
		public String toString()
		{
			return "SaveUserBindings";
		}
	}

	/**
	 * Utility class to clean old user statistic saves.
	 */
	private static class UserStatisticCleaner implements Runnable, FileListener
	{
		/**
		 * Deletes the user's statistic revisions above 1 in the background after
		 * loadStatisticProperty has copied the latest one into revision 1.
		 */
		private final ServerRepositoryManager _repositoryManager;
		private final long _userId;

		UserStatisticCleaner(final ServerRepositoryManager repositoryManager, final long userId)
		{
			_repositoryManager = repositoryManager;
			_userId = userId;
		}

		@Override
		public void run()
		{
			try
			{
				// Iteration errors are only logged; the revision-1 data is not affected.
				_repositoryManager.iterateFiles(0L, _userId, Types.USER_STATISTIC, this);
			}
			catch (IOException e)
			{
				Logging.logError("Error iterating user statistic properties - " + e, e, LOGGER);
			}
		}

		@Override
		public boolean nextFile(File file) throws IOException
		{
			// Revision 1 is kept; every higher revision is deleted.
			if (file.getRevisionId() > 1L)
			{
				_repositoryManager.deleteFile(0L, file);
			}
			return true;
		}
	}

	/**
	 * Gets a {@link UserDTO} information (login name, realname and id).
	 *
	 * @param user The dto object
	 * @return A readable string
	 */
	public static String getUserInfo(final UserDTO user)
	{
		// Null-safe formatter for log messages; for example, login bob, realname Bob B and id 5
		// give "bob (Bob B, ID=5)".
		if (user != null)
		{
			return user.getLoginName() + " (" + user.getRealname() + ", ID=" + user.getId() + ')';
		}
		else
		{
			return "<null>";
		}
	}

	/**
	 * Gets the VM-internal app password
	 *
	 * @return A password
	 */
	public static char[] getVmInternalAppPassword()
	{
		// Returns the static array itself. It is null before the first start and replaced by a new
		// array on each start.
		return VM_INTERNAL_PASSWORD;
	}
}
