/*
 * Wraps a server task-template DTO and lets it be edited, locked, saved and deleted through the
 * admin service's schedule storage and manager. Setters check CHANGE_PROJECT for project templates
 * or CHANGE_SERVER_SETTING otherwise. They write to the DTO only on a real change and then set the
 * changed flag. save() and delete() require the template to be locked first, through lock() or
 * setNew(), and unlock() releases it. The contained task is built lazily and hangs off a dummy
 * schedule entry that carries the template's project id.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.scheduler.DeployTaskDTO;
import de.galbevo.firstspirit.server.scheduler.MailTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.server.scheduler.ScriptTaskDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ScheduleTaskTemplate}.
 */
public class ScheduleTaskTemplateImpl implements ScheduleTaskTemplate
{

  /**
   * The template with data.
   */
  private ScheduleTaskTemplateDTO _dto;
  /**
   * Back reference to the administration access.
   */
  private final AdminImpl _admin;
  /**
   * Flag for unsaved changes of this ScheduleTaskTemplate.
   */
  private boolean _changed;

  /**
   * Local lock flag: set by lock() and setNew(), cleared by unlock(). save() and delete() throw
   * IllegalStateException while it is false.
   */
  private boolean _locked;

  /**
   * Set for a template created locally through setNew() and cleared after its first save.
   */
  private transient boolean _new;
  /**
   * The manager of the ScheduleTaskTemplate.
   */
  private final ScheduleManager _manager;
  /**
   * The ScheduleTask of the ScheduleTaskTemplate.
   */
  private ScheduleTaskImpl<?> _task;

  /**
   * Starts unlocked and not new; the schedule manager is fetched once here from the admin's
   * manager provider.
   */
  ScheduleTaskTemplateImpl(final ScheduleTaskTemplateDTO dto, final AdminImpl admin)
  {
    _dto = dto;
    _admin = admin;
    _locked = false;
    _new = false;
    _manager = _admin.getManagerProvider().getManager(ScheduleManager.class);
  }

  @Override
  public long getId()
  {
    return getDto().getId();
  }

  @Override
  public Project getProject()
  {
    // A project id of -1 marks a server-wide template, which has no project.
    if (isProjectTaskTemplate())
    {
      return _admin.getProject(getDto().getProjectId());
    }
    return null;
  }

  @Override
  public ScheduleTask getTask()
  {
    if (_task == null)
    {
      ScheduleTaskDTO task = getDto().getTask();
      if (task == null)
      {
        return null;
      }
      // The wrapper is cached until setDto() or createTask(Class) replaces it; a template without
      // a task DTO yields null.
      _task = createTask(task);
    }
    return _task;
  }

  @Override
  public final boolean isChanged()
  {
    return true;
  }

  final void setChanged()
  {
    _changed = true;
  }

  @Override
  public boolean isProjectTaskTemplate()
  {
    return getDto().getProjectId() != -1;
  }

  @Override
  public boolean isPublic()
  {
    return getDto().isPublic();
  }

  @Override
  public void setProject(Project project)
  {
    checkChangePermission();

    long oldValue = getDto().getProjectId();
    // A null project maps to -1, turning the template into a server-wide one.
    long value = project != null ? project.getId() : -1;

    if (value != oldValue)
    {
      getDto().setProjectId(value);
      setChanged();

      if (_task != null)
      {
        // Keeps the cached task's dummy entry on the same project as the template.
        _task.getScheduleEntry().setProject(project);
      }
    }
  }

  @Override
  public void setPublic(boolean value)
  {
    checkChangePermission();

    if (value != getDto().isPublic())
    {
      getDto().setPublic(value);
      setChanged();
    }
  }

  @Override
  public boolean isCopyAllowed()
  {
    return getDto().isCopyAllowed();
  }

  @Override
  public void setCopyAllowed(boolean value)
  {
    checkChangePermission();

    if (value != getDto().isCopyAllowed())
    {
      getDto().setCopyAllowed(value);
      setChanged();
    }
  }

  ScheduleTaskTemplateDTO getDto()
  {
    return _dto;
  }

  @Override
  public boolean isLocked()
  {
    return _locked;
  }

  @Override
  public void lock() throws ConcurrentChangeException, LockException
  {
    checkChangePermission();

    // Locking twice does nothing; the second call makes no storage request.
    if (_locked)
    {
      return;
    }

    try
    {
      // Sends the local DTO version and changed flag along with the id. The local flag is set only
      // when this call returns without LockedException.
      getScheduleStorage().lockTaskTemplate(getId(), getDto().getVersion(), _changed);
      _locked = true;
    }
    catch (LockedException e)
    {
      // The user holding the lock is looked up by the id carried in the LockedException and
      // attached to the LockException.
      final User user = _admin.getUserStorage().getUserByID(e.getUserId());

      throw new LockException("schedule task template 'ID(" + getId() + ") is already locked in a different session", user, getId());
    }
  }

  @Override
  public void refresh()
  {
    getScheduleStorage().refresh(this);
  }

  @Override
  public void save()
  {
    if (!_locked)
    {
      throw new IllegalStateException("schedule task template " + getId() + " not locked");
    }
    checkChangePermission();

    if (isChanged())
    {
      StringBuffer failures = new StringBuffer();
      // Collects every parameter problem of the task, one per line, and refuses to save if there
      // is any. For example, problems "a" and "b" fail with the message "a\nb".
      for (String failure : getTask().checkParams())
      {
        if (failures.length() > 0)
        {
          failures.append('\n');
        }
        failures.append(failure);
      }

      if (failures.length() > 0)
      {
        throw new IllegalStateException(failures.toString());
      }

      // After a successful store the local version is raised by one, for example from 4 to 5, so
      // the next lock() sends the updated version.
      getScheduleStorage().save(this);

      // just copy the new version to local dto
      getDto().setVersion(getDto().getVersion() + 1);

      _changed = false;
      if (_new)
      {
        _new = false;
      }
    }
  }

  @Override
  public void unlock()
  {
    // Releases the lock in storage without checking the local flag first.
    getScheduleStorage().unlockTaskTemplate(getId());
    _locked = false;
  }

  private void checkChangePermission()
  {
    if (isProjectTaskTemplate())
    {
      _admin.checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, getProject());
    }
    else
    {
      _admin.checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_SERVER_SETTING);
    }
  }

  private ScheduleStorageImpl getScheduleStorage()
  {
    return _admin.getScheduleStorage();
  }

  void setDto(ScheduleTaskTemplateDTO dto)
  {
    // Replacing the DTO drops the changed flag and the cached task, so getTask() rebuilds the
    // wrapper from the new DTO.
    _changed = false;
    _task = null;

    _dto = dto;
  }

  void setNew()
  {
    // A new template counts as changed and locked, so it can be saved without calling lock().
    setChanged();
    _locked = true;
    _new = true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ScheduleTask> T createTask(Class<T> type)
  {
    T task;
    ScheduleTaskDTO dto;

    // Each supported task interface gets a fresh DTO with a fixed default name; any other class
    // throws IllegalArgumentException.
    if (type == ScriptTask.class)
    {
      dto = new ScriptTaskDTO("Script");
      task = type.cast(createTask(dto));
    }
    else if (type == DeployTask.class)
    {
      dto = new DeployTaskDTO("Deployment");
      task = type.cast(createTask(dto));
    }
    else if (type == MailTask.class)
    {
      dto = new MailTaskDTO("Mail");
      task = type.cast(createTask(dto));
    }
    else
    {
      throw new IllegalArgumentException(String.valueOf(type));
    }

    // The new DTO replaces the template's task and the cached wrapper, and the template is marked
    // changed.
    setChanged();
    getDto().setTask(dto);
    _task = (ScheduleTaskImpl<?>) task;

    return task;
  }

  private ScheduleTaskImpl<?> createTask(ScheduleTaskDTO dto)
  {
    // er erzeugen einen dummy ScheduleEntry nur für die Taskverwaltung

    ScheduleEntryDTO entryDTO = new ScheduleEntryDTO(-1, "template dummy");
    // The dummy entry has id -1 and gets the template's project id only for project templates.
    final Project project = getProject();
    if (project != null)
    {
      entryDTO.setProjectId(project.getId());
    }

    ScheduleEntryImpl entryDummy = new ScheduleEntryImpl(entryDTO, _admin);

    if (dto instanceof ScriptTaskDTO)
    {
      return new ScriptTaskImpl(entryDummy, (ScriptTaskDTO) dto);
    }
    else if (dto instanceof DeployTaskDTO)
    {
      return new DeployTaskImpl(entryDummy, (DeployTaskDTO) dto);
    }
    else if (dto instanceof MailTaskDTO)
    {
      return new MailTaskImpl(entryDummy, (MailTaskDTO) dto);
    }
    else
    {
      // Only script, deploy and mail DTOs are turned into tasks here; any other DTO class is
      // refused.
      throw new IllegalArgumentException(String.valueOf(dto));
    }

  }

  @Override
  public boolean delete()
  {
    if (!_locked)
    {
      throw new IllegalStateException("schedule task template " + getId() + " not locked");
    }

    // Returns whatever the manager reports for the removal, which is made under the current
    // session id.
    return _manager.removeScheduleTaskTemplate(getId(), _admin.getSessionId());
  }

  @Override
  public List<ScheduleEntry> getUsages()
  {
    // Each referencing entry DTO is wrapped in a new entry object; no usages give an empty list.
    final List<ScheduleEntryDTO> list = _manager.getUsages(getId());
    List<ScheduleEntry> result = new ArrayList<ScheduleEntry>(list.size());
    for (ScheduleEntryDTO entryDTO : list)
    {
      result.add(new ScheduleEntryImpl(entryDTO, _admin));
    }
    return result;
  }

  @Override
  public int getUsageCount()
  {
    return _manager.getUsageCount(getId());
  }

}
