/*
 * Client-side schedule storage that turns ScheduleManager DTOs into entry, task-template and
 * execution-control wrappers. Lock, save, refresh, execution and log calls from those wrappers are
 * routed back to the manager. Entries and templates sit in weak caches keyed by DTO, so listing
 * the same DTO again returns the same wrapper. A wrapper's unsaved local changes survive a lookup
 * unless a refresh is forced. Execution controls are never cached: each listed DTO gets a new
 * ScheduleEntryControlImpl, and detached entries bypass the cache as well.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTestResult;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryControlDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

public final class ScheduleStorageImpl implements ScheduleStorage {
	private final AdminImpl _admin;
	private final ScheduleManager _manager;

	/**
	 * Keyed by DTO equality; an entry can disappear once its DTO key is otherwise unreachable.
	 * Access is guarded by synchronizing on the map itself.
	 */
	private final WeakHashMap<ScheduleEntryDTO, ScheduleEntryImpl> _entryCache;
	private final WeakHashMap<ScheduleTaskTemplateDTO, ScheduleTaskTemplateImpl> _taskTemplateCache;

	/**
	 * <p>Constructor for ScheduleStorageImpl.</p>
	 *
	 * @param managerProvider a {@link de.galbevo.firstspirit.server.ManagerProvider} object.
	 * @param admin a {@link de.galbevo.firstspirit.admin.AdminImpl} object.
	 */
	ScheduleStorageImpl(final ManagerProvider managerProvider, final AdminImpl admin) {
		_admin = admin;
		// The manager is looked up once here and used by every later call.
		_manager = managerProvider.getManager(ScheduleManager.class);

		_entryCache = new WeakHashMap<ScheduleEntryDTO, ScheduleEntryImpl>();
		_taskTemplateCache = new WeakHashMap<ScheduleTaskTemplateDTO, ScheduleTaskTemplateImpl>();
	}

	ScheduleEntryControlDTO execute(final ScheduleEntry entry, final long userId) throws ScheduleEntryRunningException {
		final ScheduleEntryImpl impl = (ScheduleEntryImpl) entry;
		// A changed entry is started from its local DTO, so unsaved edits take part in the run. An
		// unchanged one is started by ID, so the server's stored version runs.
		if (impl.isChanged()) {
			return _manager.start(impl.getDto(), userId);
		}
		return _manager.start(impl.getId(), userId);
	}

	User getUserById(final long id) {
		return _admin.getUserStorage().getUserByID(id);
	}

	void stopExecution(final ScheduleEntryControlImpl control) {
		_manager.stopExecution(control.getId());
	}

	/** {@inheritDoc} */
	@Override
	public ScheduleTaskTemplate getScheduleTaskTemplate(final long id) {
		ScheduleTaskTemplateDTO taskTemplate = _manager.getScheduleTaskTemplate(id);
		// Looked up without refresh, so a cached template with local changes keeps them; an
		// unknown ID gives null.
		return (taskTemplate != null) ? get(taskTemplate, false) : null;
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleTaskTemplate> getScheduleTaskTemplates(final Project project) {
		// A null project is passed to the manager as -1.
		final long projectId = (project != null) ? project.getId() : -1;
		final List<ScheduleTaskTemplateDTO> templateDtos = _manager.getScheduleTaskTemplates(projectId);
		return createScheduleTaskTemplateList(templateDtos);
	}

	/** {@inheritDoc} */
	@Override
	public ScheduleTaskTemplate createScheduleTaskTemplate() {
		final ScheduleTaskTemplateDTO dto = new ScheduleTaskTemplateDTO(_admin.createId(), null);
		final ScheduleTaskTemplateImpl result = get(dto, false);
		// Marked new only after get() has placed it in the cache.
		result.setNew();
		return result;
	}

	private List<ScheduleTaskTemplate> createScheduleTaskTemplateList(final List<ScheduleTaskTemplateDTO> templateDtos) {
		final ArrayList<ScheduleTaskTemplate> result = new ArrayList<ScheduleTaskTemplate>(templateDtos.size());
		for (final ScheduleTaskTemplateDTO templateDto : templateDtos) {
			// Listing forces a refresh, so server data overwrites even cached templates that have
			// local changes.
			result.add(get(templateDto, true));
		}

		return result;
	}
	
	/** {@inheritDoc} */
	@Override
	public ScheduleEntry createScheduleEntry(final String scheduleEntryName) {
		// Project is null
		return createScheduleEntry(scheduleEntryName, null);
	}

	/** {@inheritDoc} */
	@Override
	public ScheduleEntry createScheduleEntry(final String scheduleEntryName, final Project project) {
		Objects.requireNonNull(scheduleEntryName, "no name for schedule entry provided");
		// Access is checked only while this feature flag is enabled. A project entry needs the
		// project change right; an entry without a project needs the server setting right.
		if (TsFeatures.TS_201926.isEnabled()) {
			if (project != null) {
				_admin.checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, project);
			} else {
				_admin.checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_SERVER_SETTING);
			}
		}

		final ScheduleEntryDTO dto = new ScheduleEntryDTO(_admin.createId(), scheduleEntryName);
		final ScheduleEntryImpl result = get(dto, false);

		try {
			// A NEW lock for this session is taken right away. If it fails, the LockedException is
			// wrapped in an IllegalStateException after the wrapper has already been cached by
			// get().
			_manager.lockScheduleEntry(dto.getId(), _admin.getConnection().getSessionId(), dto.getVersion(),
					ScheduleManager.LockType.NEW);
		} catch (LockedException e) {
			throw new IllegalStateException(e);
		}

		result.setNew();

		// The project ID goes onto the DTO only when a project was given, after the lock call.
		if (project !=  null) {
			dto.setProjectId(project.getId());
		}

		return result;
	}

	@Override
	public ScheduleEntry copyScheduleEntry(final ScheduleEntry scheduleEntry, final Project project) {
		// The user must be project admin of both the source project and the target project; a null
		// project skips that check.
		ensureUserIsAdmin(scheduleEntry.getProject());
		ensureUserIsAdmin(project);

		final IdManager idManager = (IdManager) _admin.getManagerProvider().getManager("IdManager");

		// -1 marks a copy without a project. The copy takes its IDs through the IdManager and is
		// saved to the server before it is returned.
		final long projectId = project == null ? -1 : project.getId();
		final ScheduleEntryDTO dto = ((ScheduleEntryImpl) scheduleEntry).getDto().createCopy(idManager, projectId);

		final ScheduleEntryImpl entry = get(dto, false);
		_admin.getScheduleStorage().save(entry);
		return entry;
	}

	/**
	 * Throws a {@link SecurityException} if the current user is not {@link Project#isAdmin(User) project admin}
	 * of the given {@link Project project}.
	 */
	private void ensureUserIsAdmin(Project project) throws SecurityException {
		final User user = _admin.getUser();
		// A null project is accepted without any check; otherwise a non-admin gets a
		// SecurityException naming user and project.
		if (project != null && !project.isAdmin(user)) {
			throw new SecurityException("user '" + user.getLoginName() + "' (" + user.getId() + ") must be project admin of project '" + project.getName() + "' (" + project.getId() + ")!");
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleEntry> getScheduleEntries(final boolean includeProjectEntries) {
		final List<ScheduleEntryDTO> scheduleDtos = _manager.getSchedule(includeProjectEntries);
		return createScheduleEntryList(scheduleDtos);
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleEntry> getScheduleEntries(final Project project) {
		final List<ScheduleEntryDTO> scheduleDtos = _manager.getScheduleForProject(project.getId());
		return createScheduleEntryList(scheduleDtos);
	}

	/** {@inheritDoc} */
	@Override
	public ScheduleEntry getScheduleEntry(final Project project, final String name) {
		final ScheduleEntryDTO dto = _manager.getScheduleEntryForProject(project.getId(), name);
		return dto != null ? get(dto, false) : null;
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleEntryControl> getRunningEntries() {
		return createScheduleEntryControlList(_manager.getRunningEntries());
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleEntry> getQueuedEntries() {
		return createScheduleEntryList(_manager.getQueuedEntries());
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleEntryControl> getHistory(final Date from, final Date until, final int maxCount, final boolean includeProjectEntries) {
		return getHistory(from, until, maxCount, null, includeProjectEntries);
	}

	/** {@inheritDoc} */
	@Override
	public List<ScheduleEntryControl> getHistory(final Date from, final Date until, final int maxCount, final Project project) {
		return getHistory(from, until, maxCount, project, false);
	}

	private List<ScheduleEntryControl> getHistory(final Date from, final Date until, final int maxCount, final Project project, final boolean includeProjectEntries) {
		// Rejects a start after the end, or maxCount zero, with IllegalArgumentException. from
		// equal to until passes, and a negative maxCount is not checked here.
		if (from.getTime() > until.getTime() || maxCount == 0) {
			throw new IllegalArgumentException();
		}

		final long projectId = project != null ? project.getId() : -1;
		return createScheduleEntryControlList(_manager.getHistory(from.getTime(), until.getTime(), maxCount, projectId, includeProjectEntries));
	}

	public List<ScheduleEntryControl> getRunningEntries(final long scheduleEntryId) {
		return createScheduleEntryControlList(_manager.getRunningEntries(scheduleEntryId));
	}

	/**
	 * One wrapper per DTO: an unknown DTO gets a new wrapper. A cached one takes the incoming DTO
	 * only when refresh is true or it has no local changes. A changed wrapper without refresh
	 * keeps its own DTO. Example: wrapper W holds d1 and is unchanged, and the manager returns an
	 * equal d2. Then d1 is removed, W takes d2 and d2 becomes the key. The remove matters because
	 * put with an equal key keeps the old key object. That key would then be the d1 that W no
	 * longer holds, and the weak entry could be dropped while W is still in use.
	 */
	private ScheduleEntryImpl get(final ScheduleEntryDTO dto, final boolean refresh) {
		synchronized (_entryCache) {
			ScheduleEntryImpl result = _entryCache.get(dto);
			if(result == null) {
				result = new ScheduleEntryImpl(dto, _admin);
			}
			else if(refresh || !result.isChanged()) {
				_entryCache.remove(result.getDto());
				result.setDto(dto);
			}
			_entryCache.put(result.getDto(), result); // the dto equals the old one
			return result;
		}
	}

	private ScheduleTaskTemplateImpl get(final ScheduleTaskTemplateDTO dto, final boolean refresh) {
		synchronized (_taskTemplateCache) {
			ScheduleTaskTemplateImpl result = _taskTemplateCache.get(dto);
			if(result == null) {
				result = new ScheduleTaskTemplateImpl(dto, _admin);
			}
			else if(refresh || !result.isChanged()) {
				_taskTemplateCache.remove(result.getDto());
				result.setDto(dto);
			}
			_taskTemplateCache.put(result.getDto(), result); // the dto equals the old one
			return result;
		}
	}

	/**
	 * Detached wrappers never enter the cache, so each call yields a new object, and
	 * refresh(ScheduleEntryImpl) rejects them.
	 */
	public ScheduleEntryImpl createDetachedInstance(final ScheduleEntryDTO dto) {
		final ScheduleEntryImpl result = new ScheduleEntryImpl(dto, _admin);
		result.detach();
		return result;
	}

	private List<ScheduleEntry> createScheduleEntryList(final List<ScheduleEntryDTO> scheduleDtos) {
		final List<ScheduleEntry> result = new ArrayList<ScheduleEntry>(scheduleDtos.size());
		for (final ScheduleEntryDTO dto : scheduleDtos) {
			result.add(get(dto, false));
		}

		return result;
	}

	private List<ScheduleEntryControl> createScheduleEntryControlList(final List<ScheduleEntryControlDTO> controlDtos) {
		final List<ScheduleEntryControl> result = new ArrayList<ScheduleEntryControl>(controlDtos.size());
		for (final ScheduleEntryControlDTO dto : controlDtos) {
			result.add(new ScheduleEntryControlImpl(dto, this));
		}

		return result;
	}

	void save(final ScheduleEntryImpl entry) {
		final ScheduleEntryDTO dto = entry.getDto();
		// The name returned by the manager's save replaces the name on the local DTO.
		dto.setName(_manager.saveScheduleEntry(dto));
	}

	void save(final ScheduleTaskTemplateImpl taskTemplate) {
		ScheduleTaskTemplateDTO dto = taskTemplate.getDto();
		_manager.saveScheduleTaskTemplate(dto);
	}

	/** {@inheritDoc} */
	@Override
	public ScheduleEntryImpl getScheduleEntry(final long id) {
		final ScheduleEntryDTO dto = _manager.getScheduleEntry(id);
		// Unlike the template lookup, an unknown ID throws instead of returning null.
		if (dto == null) {
			throw new IllegalArgumentException("no schedule entry on server with id " + id);
		}
		return get(dto, false);
	}

	final void refresh(final ScheduleEntryImpl scheduleEntry) {
		// Detached entries are not in the cache, so a refresh could not reach them; they are
		// rejected.
		if (scheduleEntry.isDetached()) {
			throw new UnsupportedOperationException("refresh is not supported for detached schedule entries");
		}

		// If the server no longer knows the ID, nothing changes and the wrapper keeps its old DTO.
		// Otherwise get() with refresh true overwrites even local changes.
		final ScheduleEntryDTO dto = _manager.getScheduleEntry(scheduleEntry.getId());
		if(dto != null) {
			get(dto, true);
		}
	}

	final void refresh(final ScheduleTaskTemplateImpl scheduleTaskTemplate) {
		final ScheduleTaskTemplateDTO dto = _manager.getScheduleTaskTemplate(scheduleTaskTemplate.getId());
		if(dto != null) {
			get(dto, true);
		}
	}

	final void refresh(final ScheduleEntryControlImpl scheduleEntryControl) {
		final ScheduleEntryControlDTO dto = _manager.getScheduleEntryControl(scheduleEntryControl.getId());
		if(dto != null) {
			scheduleEntryControl.setDto(dto);
		}
	}

	final void lock(final long id, final int version, final boolean changed) throws LockedException {
		// The changed flag picks the lock type and also serves as the refresh flag. Locking a
		// changed entry forces the server DTO into the cached wrapper, while an unchanged lock
		// only updates wrappers without local changes.
		final ScheduleEntryDTO dto = _manager.lockScheduleEntry(id, _admin.getConnection().getSessionId(), version, changed ? ScheduleManager.LockType.CHANGED : ScheduleManager.LockType.UNCHANGED);
		if(dto != null) {
			get(dto, changed);
		}
	}

	final void unlock(final long id) {
		_manager.unlockScheduleEntry(id, _admin.getConnection().getSessionId());
	}

	final void lockTaskTemplate(final long id, final int version, final boolean changed) throws LockedException {
		// Same pattern as lock(), but the changed flag goes to the manager as a boolean.
		final ScheduleTaskTemplateDTO dto = _manager.lockScheduleTaskTemplate(id, _admin.getConnection().getSessionId(), version, changed);
		if (dto != null) {
			get(dto, changed);
		}
	}

	final void unlockTaskTemplate(final long id) {
		_manager.unlockScheduleTaskTemplate(id, _admin.getConnection().getSessionId());
	}

	public ScheduleTaskTestResult test(final ScheduleTaskDTO task, final long projectId) {
		return _manager.test(task, projectId);
	}

	void awaitTermination(final ScheduleEntryControlImpl control) {
		// Blocks in the manager until the run ends; a returned DTO replaces the control's data,
		// and a null one leaves it unchanged.
		final ScheduleEntryControlDTO dto = _manager.awaitTermination(control.getId());
		if (dto != null) {
			control.setDto(dto);
		}
	}

	ScheduleEntryStatistic getStatistic(final ScheduleEntryDTO task) {
		return _manager.getStatistic(task.getId());
	}

	void resetStatistic(final ScheduleEntryDTO task) {
		_manager.resetStatistic(task.getId());
	}

	InputStream getLogfile(final ScheduleEntryControlDTO entryControl) throws FileNotFoundException {
		return _manager.getLogfile(entryControl);
	}

	InputStream getLogfile(final ScheduleEntryControlDTO entryControl, final int resultIndex) throws FileNotFoundException {
		return _manager.getLogfile(entryControl, resultIndex);
	}

	long getLogfileSize(final ScheduleEntryControlDTO entryControl) {
		return _manager.getLogfileSize(entryControl);
	}

	long getLogfileSize(final ScheduleEntryControlDTO entryControl, final int resultIndex) {
		return _manager.getLogfileSize(entryControl, resultIndex);
	}

	@Override
	public InputStream getDefaultMailText() throws IOException {
		return _manager.getDefaultMailText();
	}

}
