/*
 * Client-side view of one schedule entry, backed by a transfer object that holds all persistent
 * state. Getters read that object, and setters first check change permission, then modify it and
 * set a dirty flag. Editing follows the order lock, change, save, unlock: save and delete need a
 * prior successful lock, and save bumps the version that the next lock call sends. Tasks, the
 * execution schedule, users and groups are wrapper objects built lazily from the transfer object,
 * and setDto drops them all. Detached copies skip the feature-gated permission checks and reject
 * refresh, lock and unlock.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.FixedExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.IntervalExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.MonthlyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTestResult;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.ScheduleTaskAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.scheduling.ConfigurableScheduleTaskFactory;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContextImpl;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.scheduler.DailyExecutionScheduleDTO;
import de.galbevo.firstspirit.server.scheduler.ExecutionScheduleDTO;
import de.galbevo.firstspirit.server.scheduler.FixedExecutionScheduleDTO;
import de.galbevo.firstspirit.server.scheduler.IntervalExecutionScheduleDTO;
import de.galbevo.firstspirit.server.scheduler.MonthlyExecutionScheduleDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryControlDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of the schedule entry interface.
 */
public class ScheduleEntryImpl implements ScheduleEntry {
  /**
   * Transfer object with all persistent fields; every getter reads it, and setDto swaps it out
   * together with all derived caches.
   */
  private ScheduleEntryDTO _dto;
  private final AdminImpl _admin;

  /**
   * Dirty flag set by setters and task list changes, cleared by save and setDto, and passed to the
   * storage on lock.
   */
  private boolean _changed;
  /**
   * List view over the transfer object's task DTOs, created on first access and discarded by
   * setDto.
   */
  private List<ScheduleTask> _tasks;
  /**
   * Cached wrapper around the transfer object's schedule DTO, built by getExecutionSchedule or
   * replaced by createExecutionSchedule.
   */
  private ExecutionSchedule _executionSchedule;
  /**
   * True only after a storage lock succeeded or setNew ran; save and delete throw while it is
   * false.
   */
  private boolean _locked;
  /**
   * Set by setNew and cleared by the first successful save.
   */
  private boolean _new;

  /**
   * Set once by detach and never cleared, so a detached entry stays read-only for its whole life.
   */
  private boolean _detached;

  /**
   * Resolved objects matching the user and group id lists in the transfer object; add and remove
   * methods keep both sides in step.
   */
  private List<User> _userList;
  private List<Group> _groupList;

  /**
   * One shared inspector, because it only reads the current call stack and holds no state of its
   * own.
   */
  private static final CallerInspector CALLER_INSPECTOR = new CallerInspector();

  /**
   * A new instance starts unlocked, not new, unchanged and with empty caches.
   */
  public ScheduleEntryImpl(ScheduleEntryDTO dto, AdminImpl admin) {
    _dto = dto;
    _admin = admin;
    _locked = false;
    _new = false;
  }

  @Override
  public void save() {
    // Saving without a lock is rejected before any permission check or validation.
    if (!_locked) {
      throw new IllegalStateException("schedule entry " + getId() + " not locked");
    }

    checkChangePermission();

    // An unchanged entry is not sent to storage, and its version stays the same.
    if (isChanged()) {
      // Gathers every parameter failure of every task, joined by newlines, so one exception
      // reports all of them; two tasks with failures "a" and "b" give "a\nb".
      StringBuilder failures = new StringBuilder();
      for (ScheduleTask task : getTasks()) {
        for (String failure : task.checkParams()) {
          if (failures.length() > 0) {
            failures.append('\n');
          }
          failures.append(failure);
        }
      }
      if (failures.length() > 0) {
        throw new IllegalStateException(failures.toString());
      }
      // The version is raised only after storage accepted the save, so a failing save leaves
      // version and dirty flag untouched.
      getScheduleStorage().save(this);
      _dto.setVersion(_dto.getVersion() + 1);
      _changed = false;
      if (_new) {
        _new = false;
      }
    }
  }

  @Override
  public void refresh() {
    // Detached copies have no storage identity to reload from.
    if (_detached) {
      throw new IllegalStateException("refresh not allowed for temporary copies of schedule entries");
    }

    getScheduleStorage().refresh(this);
  }

  @Override
  public ScheduleEntryControl execute() throws ScheduleEntryRunningException {
    // check state of project
    final Project project = getProject();
    // Server schedules have no project and skip this check; only an inactive project blocks
    // execution.
    if (project != null && !project.isActive()) {
      throw new IllegalStateException("Project '" + project.getName() + " ID(" + project.getId() + ")' is inactive!");
    }

    User user = _admin.getConnection().getUser();
    long userId = user.getId();

    // With the feature enabled, server admins, user id 0 and users listed directly on the entry
    // pass at once; everyone else must be project admin or member of one of the entry's groups.
    if (TsFeatures.TS_201926.isEnabled() && !user.isServerAdmin() && userId != 0 && !_dto.getUserIds().contains(userId)) {
      if (!user.isProjectAdmin(project)) {

        // check whether user is allowed to execute by checking user groups
        boolean allowed = false;
        // The first matching group ends the search; getGroups may prune stale group ids from the
        // transfer object as a side effect.
        for (Group group : getGroups()) {
          if (group.isMember(user)) {
            allowed = true;
            break;
          }
        }

        if (!allowed) {
          throw new SecurityException("user " + user.getLoginName() + " (id = " + userId + ") is not allowed to execute this schedule entry");
        }
      }
    }

    // The storage starts the run under the caller's user id, and the returned control object wraps
    // its result.
    ScheduleEntryControlDTO dto = getScheduleStorage().execute(this, userId);
    return new ScheduleEntryControlImpl(dto, _admin.getScheduleStorage());
  }

  @Override
  public List<ScheduleEntryControl> getRunningEntries() {
    return getScheduleStorage().getRunningEntries(getId());
  }

  final ScheduleEntryDTO getDto() {
    return _dto;
  }

  @Override
  public final boolean isChanged() {
    return _changed;
  }

  protected boolean isDetached() {
    return _detached;
  }

  @Override
  public void lock() throws ConcurrentChangeException, LockException {
    // Detached entries are rejected before the permission check, which here runs even when the
    // feature flag is off.
    if (isDetached()) {
      throw new IllegalStateException("Read Only schedule entries could not be locked");
    }

    _checkChangePermission();

    // A second lock on an already locked entry returns without contacting storage.
    if (_locked) {
      return;
    }

    try {
      // Sends the current version and dirty flag so storage can detect concurrent changes; the
      // local flag is set only if this call succeeds.
      getScheduleStorage().lock(getId(), _dto.getVersion(), _changed);
      _locked = true;
    } catch (LockedException e) {
      // Translates the server-side lock conflict into the API exception, carrying the lock holder
      // resolved from user storage.
      final User user = _admin.getUserStorage().getUserByID(e.getUserId());
      throw new LockException(
          "schedule entry (ID=" + getId() + ") is already locked in a different session (" + e.getSessionId() + ')',
          user,
          getId()
      );
    }
  }

  @Override
  public void unlock() {
    if (isDetached()) {
      throw new UnsupportedOperationException("Detached schedule entries could not be unlocked");
    }

    // Unlocking an unlocked entry is an error, and the flag is cleared only after storage unlocked
    // successfully.
    if (!_locked) {
      throw new IllegalStateException("entry " + getId() + " not locked");
    }
    getScheduleStorage().unlock(getId());
    _locked = false;
  }

  @Override
  public boolean isLocked() {
    return _locked;
  }

  final void checkChangePermission() {
    // Permission is enforced only while the feature flag is on, and never for detached copies.
    if (TsFeatures.TS_201926.isEnabled() && !isDetached()) {
      // throws exception if action is not allowed
      _checkChangePermission();
    }
  }

  private void _checkChangePermission() {
    // Project schedules need change rights on their project; server schedules need the server
    // setting right.
    if (_admin != null) {
      if (isProjectSchedule()) {
        _admin.checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, getProject());
      } else {
        _admin.checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_SERVER_SETTING);
      }
    }
  }

  final void setChanged() {
    _changed = true;
  }

  boolean hasChanged() {
    return _changed;
  }

  void setChanged(final ScheduleTaskImpl<?> task) {
    // Only a task whose DTO is in this entry's task list marks the entry changed; null or foreign
    // tasks are ignored.
    if (task != null && _dto.getTasks().contains(task.getDto())) {
      setChanged();
    }
  }

  void setDto(ScheduleEntryDTO dto) {
    // Clears the dirty flag and every derived cache so wrappers are rebuilt from the new DTO; lock
    // state and the new flag are kept.
    _changed = false;
    _tasks = null;
    _executionSchedule = null;
    this._dto = dto;
    _userList = null;
    _groupList = null;
  }

  @Override
  public final long getId() {
    return _dto.getId();
  }

  public int getVersion() {
    return _dto.getVersion();
  }

  @Override
  public final String getName() {
    return _dto.getName();
  }

  @Override
  public final void setName(String value) {
    checkChangePermission();
    // Null is rejected, and an equal name leaves the entry unchanged.
    if (value == null) {
      throw new NullPointerException();
    }
    if (!value.equals(getName())) {
      _dto.setName(value);
      setChanged();
    }
  }

  @Override
  public final String getDescription() {
    return _dto.getDescription();
  }

  @Override
  public final void setDescription(String value) {
    checkChangePermission();
    final String oldValue = getDescription();
    // Null-safe comparison: null descriptions are allowed, and null to null is no change.
    if (oldValue != null ? !oldValue.equals(value) : value != null) {
      _dto.setDescription(value);
      setChanged();
    }
  }

  @Override
  public final boolean isActive() {
    return _dto.isActive();
  }

  @Override
  public final void setActive(boolean value) {
    checkChangePermission();
    if (isActive() != value) {
      _dto.setActive(value);
      setChanged();
    }
  }

  @Override
  public boolean isSystem() {
    return _dto.isSystem();
  }

  @Override
  public List<ScheduleTask> getTasks() {
    if (_tasks == null) {
      _tasks = new ScheduleTaskList();
    }
    return _tasks;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  protected <T> T getManager(Class<T> managerClass) {
    return _admin.getConnection().getManager(managerClass);
  }

  @Override
  public <T extends ScheduleTask> T createTask(Class<T> type) {
    // Configurable factory types are refused before any factory is searched.
    if (ConfigurableScheduleTaskFactory.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("cannot create tasks of type '" + type.getName() + '\'');
    }

    for (final ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask> factory : getTaskFactories()) {
      // The first factory, in the set's iteration order, whose API type fits the requested type
      // builds the task.
      if (type.isAssignableFrom(factory.getApiType())) {
        ScheduleTask task = createTask(factory, factory.createDto());
        // The new task is checked and renamed against existing tasks but is not added to the list;
        // addUnifiedTask or getTasks().add does that.
        checkTaskAndUnifyName(task);

        // Index 3 is the class that called this createTask, counted from getCaller (0), isTrusted
        // (1) and this method (2); moving this call into another method would shift it.
        boolean externalAPICaller = !CALLER_INSPECTOR.isTrusted(3);
        Map<String, String> values = new HashMap<>();
        values.put("se_taskType", type.getName());
        values.put("se_api", String.valueOf(externalAPICaller));
        TrackingUtil.track(_admin.getSpecialistsBroker(), UsageTrackingPoint.SCHEDULE_TASK_CREATED, HitCategory.API, values);

        return type.cast(task);
      }
    }
    throw new IllegalArgumentException("task factory not found for type '" + type.getName() + '\'');
  }

  @Override
  public void addUnifiedTask(ScheduleTask task) {
    checkTaskAndUnifyName(task);
    getTasks().add(task);
  }

  private void checkTaskAndUnifyName(ScheduleTask task) {
    checkChangePermission();

    final ProjectImpl project = getProject();
    // Project schedules use a broker bound to the project's user service; server schedules use the
    // admin broker.
    final SpecialistsBroker broker = project == null ?
        _admin.getSpecialistsBroker() :
        UserServiceDelegatingSpecialistsBroker.from(project.getUserService());

    ScheduleTaskDefinitionContext context = new ScheduleTaskDefinitionContextImpl(broker, this, getProject());

    for (final ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask> factory : getTaskFactories()) {
      // Every factory claiming the task must accept the context, or the task is refused before
      // renaming.
      if (factory.isFactoryFor(task)) {
        if (!factory.mayExecuteInContext(context)) {
          throw new IllegalArgumentException("schedule task factory not applicable for this context");
        }
      }
    }
    unifyTaskName(task);
  }

  private void unifyTaskName(ScheduleTask task) {
    // indexOf gives -1 for a task not yet in the list, so every name is compared; for a listed
    // task its own slot is skipped so it never clashes with itself.
    int taskIndex = getTasks().indexOf(task);
    String name = task.getName();
    String newName = name;
    // The suffix is always added to the original name; with "Deploy" and "Deploy (1)" taken, the
    // result is "Deploy (2)".
    for (int i = 1; taskNameExists(newName, taskIndex); i++) {
      newName = name + " (" + i + ')';
    }
    task.setName(newName);
  }

  private boolean taskNameExists(String name, int taskIndex) {
    final List<ScheduleTask> tasks = getTasks();
    for (int i = 0; i < tasks.size(); i++) {
      if (i != taskIndex && name.equals(tasks.get(i).getName())) {
        return true;
      }
    }
    return false;
  }

  public ScheduleTask createTask(ScheduleTaskDTO dto) {
    // Builds a wrapper for an existing DTO with the first factory that claims it; no permission
    // check or renaming happens here.
    for (final ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask> factory : getTaskFactories()) {
      if (factory.isFactoryFor(dto)) {
        return createTask(factory, dto);
      }
    }
    throw new IllegalArgumentException("task factory not found for type '" + dto.getName() + '\'');
  }

  private Set<ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask>> getTaskFactories() {
    // The factory set is fetched again from the task agent on every call.
    final ScheduleTaskAgent scheduleTaskAgent = _admin.getSpecialistsBroker().requireSpecialist(ScheduleTaskAgent.TYPE);
    return scheduleTaskAgent.getTaskFactories();
  }

  private <D extends ScheduleTaskFactory.TaskDto, T extends ScheduleTask> T createTask(
      final ScheduleTaskFactory<D, T> factory,
      final ScheduleTaskFactory.TaskDto dto) {
    // The DTO is cast to the factory's own DTO type, so a mismatch fails with ClassCastException.
    return factory.createTask(this, factory.getDtoType().cast(dto));
  }

  @Override
  @SuppressWarnings("unchecked")
  public ScheduleTask createTask(ScheduleTaskTemplate template) {
    checkChangePermission();
    // A template without a task fails here; the new task works on a clone of that task's DTO
    // instead of the DTO itself.
    ScheduleTask task = Objects.requireNonNull(template.getTask());
    ScheduleTask clone = createTask(((ScheduleTaskImpl) task).getDto().clone());
    clone.setTemplate(template);
    unifyTaskName(clone);
    return clone;
  }

  @Override
  public <T extends ScheduleTask> T copyTask(final T task) {
    // The copy is built from a cloned DTO, keeps the template only if the source has one, and is
    // not added to the list.
    final T copiedTask = (T) createTask(((ScheduleTaskImpl) task).getDto().clone());
    if (task.hasTemplate()) {
      copiedTask.setTemplate(task.getTemplate());
    }
    unifyTaskName(copiedTask);
    return copiedTask;
  }

  @Override
  public boolean isProjectSchedule() {
    return _dto.isProjectSchedule();
  }

  @Override
  public final String getEmail() {
    return _dto.getEmail();
  }

  @Override
  public final void setEmail(String value) {
    checkChangePermission();
    final String oldValue = getEmail();
    if (oldValue != null ? !oldValue.equals(value) : value != null) {
      _dto.setEmail(value);
      setChanged();
    }
  }

  @Override
  public void setProject(Project project) {
    checkChangePermission();
    // -1 stands for no project, matching what the transfer object compares against.
    final long newProjectId = project != null ? project.getId() : -1;
    if (_dto.getProjectId() != newProjectId) {
      // Moving to the server checks every stored task DTO against a context without a project; any
      // refusal aborts before the project id changes.
      if (newProjectId == -1) {
        // when setting to server only check that there are no project specific tasks
        final ConnectionDelegatingSpecialistsBroker brokerWithoutProject = _admin.getSpecialistsBroker();
        ScheduleTaskDefinitionContext context = new ScheduleTaskDefinitionContextImpl(brokerWithoutProject, this, null);
        final Set<ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask>> taskFactories =
            getTaskFactories();
        for (final ScheduleTaskDTO task : _dto.getTasks()) {
          for (final ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask> factory
              : taskFactories) {
            if (factory.isFactoryFor(task)) {
              if (!factory.mayExecuteInContext(context)) {
                throw new IllegalArgumentException("setting project to null not allowed, entry has project specific tasks");
              }
            }
          }
        }
      }
      _dto.setProjectId(newProjectId);
      setChanged();
    }
  }

  @Override
  public ProjectImpl getProject() {
    if (isProjectSchedule()) {
      return _admin.getProject(_dto.getProjectId());
    } else {
      return null;
    }
  }

  public long getProjectId() {
    return _dto.getProjectId();
  }

  @Override
  public ExecutionSchedule getExecutionSchedule() {
    // Built once from the DTO subtype and cached until setDto or createExecutionSchedule replaces
    // it.
    if (_executionSchedule == null) {
      ExecutionScheduleDTO dto = _dto.getExecutionScheduleDTO();
      // A missing schedule becomes a manual fixed schedule, written into the DTO without marking
      // the entry changed.
      if (dto == null) {
        // No executionscheduleDTO available, set to manual execution
        FixedExecutionScheduleDTO scheduleDTO = new FixedExecutionScheduleDTO();
        _executionSchedule = new FixedExecutionScheduleImpl(scheduleDTO, this);
        ((FixedExecutionSchedule) _executionSchedule).setManual(true);
        _dto.setExecutionScheduleDTO(scheduleDTO);
      } else if (dto instanceof DailyExecutionScheduleDTO) {
        _executionSchedule = new DailyExecutionScheduleImpl((DailyExecutionScheduleDTO) dto, this);
      } else if (dto instanceof MonthlyExecutionScheduleDTO) {
        _executionSchedule = new MonthlyExecutionScheduleImpl((MonthlyExecutionScheduleDTO) dto, this);
      } else if (dto instanceof IntervalExecutionScheduleDTO) {
        _executionSchedule = new IntervalExecutionScheduleImpl((IntervalExecutionScheduleDTO) dto, this);
      } else if (dto instanceof FixedExecutionScheduleDTO) {
        _executionSchedule = new FixedExecutionScheduleImpl((FixedExecutionScheduleDTO) dto, this);
      } else {
        // Unknown DTO subtypes are reported by class name.
        throw new IllegalArgumentException(dto.getClass().getName());
      }
    }
    return _executionSchedule;
  }

  @Override
  public <T extends ExecutionSchedule> T createExecutionSchedule(Class<T> type) {
    final ExecutionScheduleDTO executionScheduleDto;
    // Only the four interface classes themselves are accepted; any other class, including a
    // subtype, is rejected.
    if (type == FixedExecutionSchedule.class) {
      executionScheduleDto = new FixedExecutionScheduleDTO();
      _executionSchedule = new FixedExecutionScheduleImpl((FixedExecutionScheduleDTO) executionScheduleDto, this);
    } else if (type == DailyExecutionSchedule.class) {
      executionScheduleDto = new DailyExecutionScheduleDTO();
      _executionSchedule = new DailyExecutionScheduleImpl((DailyExecutionScheduleDTO) executionScheduleDto, this);
    } else if (type == MonthlyExecutionSchedule.class) {
      executionScheduleDto = new MonthlyExecutionScheduleDTO();
      _executionSchedule = new MonthlyExecutionScheduleImpl((MonthlyExecutionScheduleDTO) executionScheduleDto, this);
    } else if (type == IntervalExecutionSchedule.class) {
      executionScheduleDto = new IntervalExecutionScheduleDTO();
      _executionSchedule = new IntervalExecutionScheduleImpl((IntervalExecutionScheduleDTO) executionScheduleDto, this);
    } else {
      throw new IllegalArgumentException(String.valueOf(type));
    }

    // Replaces any previous schedule in the transfer object and marks the entry changed.
    _dto.setExecutionScheduleDTO(executionScheduleDto);
    setChanged();
    return type.cast(_executionSchedule);
  }

  @Override
  public ScheduleEntryStatistic getStatistic() {
    return getScheduleStorage().getStatistic(_dto);
  }

  @Override
  public void resetStatistic() {
    getScheduleStorage().resetStatistic(_dto);
  }

  @Override
  public boolean delete() {
    // Deletion needs the lock, then goes straight to the schedule manager with this session's id.
    if (!_locked) {
      throw new IllegalStateException("schedule entry " + getId() + " not locked");
    }

    ScheduleManager manager = (ScheduleManager) _admin.getManagerProvider().getManager("ScheduleManager");
    return manager.removeScheduleEntry(getId(), _admin.getSessionId());
  }

  @Override
  public boolean getAllowInteractiveExecution() {
    return _dto.getAllowInteractiveExecution();
  }

  @Override
  public void setAllowInteractiveExecution(final boolean value) {
    checkChangePermission();
    if (value != getAllowInteractiveExecution()) {
      _dto.setAllowInteractiveExecution(value);
      setChanged();
    }
  }

  private List<Group> _getGroups() {
    // Built once; server schedules keep an empty list.
    if (_groupList == null) {
      _groupList = new CopyOnWriteArrayList<>();
      final ProjectImpl project = getProject();
      if (project != null) {
        // get groups from project
        final List<Group> groups = project.getGroups();
        // Indexes the project's groups by id for the lookup below.
        final HashMap<Long, Group> groupMap = new HashMap<>(groups.size());
        for (final Group group : groups) {
          groupMap.put(group.getId(), group);
        }

        /*
         * Group ids that do not belong to a group of the project
         * are removed from the list.
         */
        final List<Long> newGroupIds = new ArrayList<>(_dto.getGroupIds());
        // Keeps only ids of groups that exist in the project; with ids [3, 7] and only group 3 in
        // the project, the list holds group 3 and the DTO ids become [3].
        for (final Iterator<Long> iterator = newGroupIds.iterator(); iterator.hasNext(); ) {
          final Long groupId = iterator.next();
          if (groupMap.containsKey(groupId)) {
            _groupList.add(groupMap.get(groupId));
          } else {
            iterator.remove();
          }
        }
        // Pruned ids are written back without marking the entry changed.
        if (newGroupIds.size() != _dto.getGroupIds().size()) {
          _dto.setGroupIds(newGroupIds);
        }
      }
    }
    return _groupList;
  }

  @Override
  public List<User> getUsers() {
    // Callers get a read-only view; changes must go through addUser and removeUser so the ids stay
    // in step.
    return Collections.unmodifiableList(_getUsers());
  }

  private List<User> _getUsers() {
    if (_userList == null) {
      final List<Long> ids = _dto.getUserIds();
      // Resolves all stored user ids in one storage call on first use.
      _userList = new CopyOnWriteArrayList<>(getAdminService().getUserStorage().getUsersByID(ids.toArray(new Long[ids.size()])));
    }
    return _userList;
  }

  @Override
  public void addUser(final User user) {
    // A user whose id is already stored is ignored, so duplicates never enter either list.
    if (!getDto().getUserIds().contains(user.getId())) {
      _getUsers().add(user);
      getDto().getUserIds().add(user.getId());
      setChanged();
    }
  }

  @Override
  public void removeUser(final User user) {
    // The cached object is removed only if the id was present.
    if (getDto().getUserIds().remove(user.getId())) {
      _getUsers().remove(user);
      setChanged();
    }
  }

  @Override
  public List<Group> getGroups() {
    return Collections.unmodifiableList(_getGroups());
  }

  @Override
  public void addGroup(final Group group) {
    // A group whose id is already stored is ignored; otherwise both the cached list and the id
    // list grow.
    if (!getDto().getGroupIds().contains(group.getId())) {
      _getGroups().add(group);
      getDto().getGroupIds().add(group.getId());
      setChanged();
    }
  }

  @Override
  public void removeGroup(final Group group) {
    // The cached object is removed only if the id was present.
    if (getDto().getGroupIds().remove(group.getId())) {
      _getGroups().remove(group);
      setChanged();
    }
  }

  @Override
  public ParallelExecutionMode getParallelExecutionMode() {
    // Stored as an ordinal, so the int is used as an index into the enum values.
    return ParallelExecutionMode.values()[getDto().getParallelExecutionMode()];
  }

  @Override
  public void setParallelExecutionMode(final ParallelExecutionMode mode) {
    checkChangePermission();
    if (mode != getParallelExecutionMode()) {
      // Stores the mode's ordinal, matching how the getter reads it back.
      getDto().setParallelExecutionMode(mode.ordinal());
      setChanged();
    }
  }

  @Override
  public String getFolderName() {
    return getDto().getFolderName();
  }

  @Override
  public void setFolderName(final String value) {
    checkChangePermission();
    // Needs a non-null current folder name for the comparison.
    if (!getFolderName().equals(value)) {
      getDto().setFolderName(value);
      setChanged();
    }
  }

  public AdminImpl getAdminService() {
    return _admin;
  }

  public final ScheduleStorageImpl getScheduleStorage() {
    return _admin.getScheduleStorage();
  }

  @Override
  public String toString() {
    // A star before the braces marks an unsaved entry; the project id is shown only for project
    // schedules.
    return super.toString() +
        (isChanged() ? "*{id=" : "{id=") +
        getId() +
        ";name=" +
        getName() +
        (isProjectSchedule() ? ";project=" + _dto.getProjectId() + '}' : "}");

  }


  /**
   * List view that reads and writes the transfer object's task DTO list directly; wrappers are
   * cached by DTO, so the same DTO yields the same wrapper while it is reachable.
   */
  private final class ScheduleTaskList extends AbstractList<ScheduleTask> {
    private final WeakHashMap<ScheduleTaskDTO, ScheduleTaskImpl<?>> _cache = new WeakHashMap<>();

    private void checkTask(final ScheduleTaskImpl<?> task) {
      // Tasks built for another entry are refused, because their change callbacks point at that
      // entry.
      if (task.getScheduleEntry() != ScheduleEntryImpl.this) {
        throw new IllegalArgumentException();
      }
    }

    private ScheduleTaskImpl<?> get(final ScheduleTaskDTO dto) {
      // On a cache miss a wrapper is built through the entry's factory lookup and remembered.
      ScheduleTaskImpl<?> result = _cache.get(dto);
      if (result == null) {
        result = (ScheduleTaskImpl<?>) ScheduleEntryImpl.this.createTask(dto);
        _cache.put(dto, result);
      }
      return result;
    }

    @Override
    public ScheduleTaskImpl<?> get(final int index) {
      return get(_dto.getTasks().get(index));
    }

    @Override
    public int size() {
      return _dto.getTasks().size();
    }

    @Override
    public void add(final int index, final ScheduleTask task) {
      checkChangePermission();
      // The cast fails for task implementations other than ScheduleTaskImpl.
      _add(index, (ScheduleTaskImpl<?>) task);
    }

    private void _add(final int index, final ScheduleTaskImpl<?> task) {
      checkTask(task);
      // The wrapper is cached under its original DTO, which is the object stored in the list, so
      // later get calls return this same wrapper.
      _cache.put(task.getOriginalDto(), task);
      _dto.getTasks().add(index, task.getOriginalDto());
      setChanged();
    }

    @Override
    public ScheduleTaskImpl<?> set(final int index, final ScheduleTask task) {
      checkChangePermission();
      return _set(index, (ScheduleTaskImpl<?>) task);
    }

    private ScheduleTaskImpl<?> _set(final int index, final ScheduleTaskImpl<?> task) {
      checkTask(task);
      _cache.put(task.getOriginalDto(), task);
      // Returns the wrapper of the DTO that was replaced.
      final ScheduleTaskImpl<?> result = get(_dto.getTasks().set(index, task.getOriginalDto()));
      setChanged();
      return result;
    }

    @Override
    public ScheduleTaskImpl<?> remove(final int index) {
      checkChangePermission();
      // Returns the wrapper of the removed DTO, created now if it was never cached.
      final ScheduleTaskImpl<?> result = get(_dto.getTasks().remove(index));
      setChanged();
      return result;
    }

    @Override
    protected void removeRange(final int fromIndex, final int toIndex) {
      checkChangePermission();
      // Removes only DTOs from the backing list; their cache entries are left to the weak map.
      _dto.getTasks().subList(fromIndex, toIndex).clear();
      setChanged();
    }
  }

  protected ScheduleTaskTestResult test(ScheduleTaskDTO task) {
    // Tests the task DTO in the context of this entry's project id.
    return getScheduleStorage().test(task, _dto.getProjectId());
  }

  public void setNew() { //only created schedule entrys should be unsaved!
    // Marks a freshly created entry as changed and locked locally, without a storage lock, so it
    // can be saved once.
    setChanged();
    _locked = true;
    _new = true;
  }

  void detach() {
    // After this, permission checks are skipped and refresh, lock and unlock fail.
    _detached = true;
  }

  /**
   * Internal inspector to find out whether the client calling creation of a task is trusted.
   */
  private static class CallerInspector extends SecurityManager {

    /**
     * Checks whether the class at the given stack index is trusted.
     * The stack index may become out-dated easily, so handle with care!
     *
     * @param callerIndex The stack index of the subject to be checked.
     * @return True if deemed trustworthy, false otherwise.
     */
    boolean isTrusted(int callerIndex) {
      // Trust is decided by CryptoUtilities for the class found at that stack position.
      return CryptoUtilities.canTrust(getCaller(callerIndex));
    }

    private Class<?> getCaller(int stackIndex) {
      // getClassContext lists classes from the current method outward; index 0 is this class, here
      // running getCaller.
      return getClassContext()[stackIndex];
    }
  }

}
