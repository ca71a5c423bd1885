package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.server.export.IdContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DTO for schedule entry metadata.
 */
public final class ScheduleEntryDTO implements Cloneable, Serializable
{
  /** Serializability. */
  private static final long serialVersionUID = 0L;

  /**
   * Doubles as the key for equals and hashCode, so changing it on an entry held in a hash-based
   * collection makes it unreachable there.
   */
  private long _id;
  private String _name;
  private String _description;
  /**
   * Not set by the package-private constructor, so clone() throws NullPointerException on an
   * instance built that way until tasks are assigned.
   */
  private List<ScheduleTaskDTO> _tasks;
  private ExecutionScheduleDTO _schedule;
  private String _email;
  private boolean _active;
  private boolean _system;
  /**
   * -1 means the entry is not bound to a project; isProjectSchedule and toString both test for
   * exactly that value.
   */
  private long _projectId;
  private int _version;

  private boolean _allowParallelExecution = false;
  private boolean _allowInteractiveExecution = false;
  private List<Long> _userIds;
  private List<Long> _groupIds;
  private int _parallelExecutionMode;
  private String _folderName;

  /**
   * Constructs a new ScheduleEntryDTO.
   */
  ScheduleEntryDTO()
  {
    _allowParallelExecution = false;
    _allowInteractiveExecution = false;
    // _tasks is left null here, unlike in the public constructor.
    _userIds = new ArrayList<Long>();
    _groupIds = new ArrayList<Long>();
  }

  /**
   * Constructs a new ScheduleEntryDTO.
   */
  public ScheduleEntryDTO(final long id, final String name)
  {
    _id = id;
    _name = name;
    // -1 marks a server-wide entry until setProjectId or createCopy binds it to a project.
    _projectId = -1;

    _active = true;
    _allowParallelExecution = false;
    _allowInteractiveExecution = false;
    _tasks = new ArrayList<ScheduleTaskDTO>();
    _userIds = new ArrayList<Long>();
    _groupIds = new ArrayList<Long>();
  }

  /**
   * Creates a copy of this schedule entry to be used in import/export mechanism.
   */
  public ScheduleEntryDTO createCopy(final IdManager idManager, long projectId)
  {
    // clone() gives the copy its own task list and schedule, so the id and project changes below
    // leave this instance untouched.
    final ScheduleEntryDTO dto = clone();
    // A fresh id keeps the copy unequal to its source, since equals compares ids only.
    dto._id = idManager.getNextId();
    // mark that this schedule entry is only available within a project
    dto._projectId = projectId;
    // every copy is allowed to be deleted
    dto._system = false;

    return dto;
  }

  /**
   * Imports and, if needed, recodes this schedule entry based on the given {@link IdContext}.
   *
   * @param dto the schedule entry dto to import
   * @param context the IdContext to use for recoding
   * @return the imported (and recoded) schedule entry dto
   */
  public static ScheduleEntryDTO importDTO(final ScheduleEntryDTO dto, final IdContext context)
  {
    final ScheduleEntryDTO newDTO = dto.clone();
    // The extra true argument is used for the entry id and template ids but not for project, user,
    // group or start node ids.
    newDTO._id = context.getNewId(newDTO.getId(), true);

    // recode project ids
    newDTO._projectId = context.getNewId(newDTO.getProjectId());

    // recode group ids
    final List<Long> newGroupIds = new ArrayList<Long>(newDTO.getGroupIds().size());
    for (final long oldGroupId : newDTO.getGroupIds())
    {
      newGroupIds.add(context.getNewId(oldGroupId));
    }
    // A new list replaces the clone's own copy of the group list, as for the user ids below.
    newDTO.setGroupIds(newGroupIds);

    // recode user ids
    final List<Long> newUserIds = new ArrayList<Long>(newDTO.getUserIds().size());
    for (final long oldUserId : newDTO.getUserIds())
    {
      newUserIds.add(context.getNewId(oldUserId));
    }
    newDTO.setUserIds(newUserIds);

    // recode template id
    for (ScheduleTaskDTO scheduleTaskDTO : newDTO.getTasks())
    {
      // Only positive template ids are recoded; -1 marks a task whose template is not stored yet
      // and passes through unchanged.
      if (scheduleTaskDTO.getTemplateId() > 0)
      {
        scheduleTaskDTO.setTemplateId(context.getNewId(scheduleTaskDTO.getTemplateId(), true));
      }

      // recode all ids stored provided by the generate task
      if (scheduleTaskDTO instanceof GenerateTaskDTO)
      {
        // The task was cloned with a shallow Object.clone, so its nested map and arrays may still
        // be shared with the source dto.
        final GenerateTaskDTO generateTask = (GenerateTaskDTO)scheduleTaskDTO;

        final Map<String, Map<Long, Boolean>> newMap = new HashMap<String, Map<Long, Boolean>>();
        final Map<String, Map<Long, Boolean>> oldMap = generateTask.getLanguages2TemplateSetsMap();
        for (Map.Entry<String, Map<Long, Boolean>> entry1 : oldMap.entrySet())
        {
          final String lang = entry1.getKey();
          final Map<Long, Boolean> templateSets = new HashMap<Long, Boolean>();
          for (Map.Entry<Long, Boolean> entry2 : entry1.getValue().entrySet())
          {
            templateSets.put(context.getNewId(entry2.getKey()), entry2.getValue());
          }
          newMap.put(lang, templateSets);
        }
        // Refilling oldMap in place instead of setting a new map: a language-to-template-set map
        // shared with the source task is rewritten for the source as well.
        oldMap.clear();
        oldMap.putAll(newMap);

        // recode startnodes as well
        long[] startnodes = generateTask.getStartnodes();
        if (startnodes != null)
        {
          // A new array is built rather than writing into startnodes, so the source task's array
          // keeps its old ids.
          long[] newStartnodes = new long[startnodes.length];
          for (int i = 0; i < startnodes.length; i++)
          {
            newStartnodes[i] = context.getNewId(startnodes[i]);
          }
          generateTask.setStartnodes(newStartnodes);
        }

        // recode media startnodes as well
        long[] mediaStartnodes = generateTask.getMediaStartnodes();
        if (mediaStartnodes != null)
        {
          long[] newMediaStartnodes = new long[mediaStartnodes.length];
          for (int i = 0; i < mediaStartnodes.length; i++)
          {
            newMediaStartnodes[i] = context.getNewId(mediaStartnodes[i]);
          }
          generateTask.setMediaStartnodes(newMediaStartnodes);
        }

      }

    }

    return newDTO;
  }

  public int getVersion()
  {
    return this._version;
  }

  public void setVersion(final int value)
  {
    this._version = value;
  }

  /**
   * @return the id for this schedule entry.
   */
  public final long getId()
  {
    return this._id;
  }

  /**
   * Sets the schedule entry id to a given id.
   * 
   * @param id the id
   */
  final void setId(final long id)
  {
    this._id = id;
  }

  /**
   * @return the unique name for this schedule entry.
   */
  public final String getName()
  {
    return this._name;
  }

  /**
   * Sets the name.
   * 
   * @param value the new name.
   */
  public final void setName(final String value)
  {
    _name = value;
  }

  /**
   * @return the description for this schedule entry.
   */
  public final String getDescription()
  {
    return this._description;
  }

  /**
   * Changes the description of this schedule entry.
   * 
   * @param description the new description
   */
  public final void setDescription(final String description)
  {
    this._description = description;
  }

  /**
   * @return all tasks associated with this schedule entry.
   */
  public final List<ScheduleTaskDTO> getTasks()
  {
    return this._tasks;
  }

  /**
   * @return the email address to notify at task finish.
   */
  public final String getEmail()
  {
    return this._email;
  }

  /**
   * Sets the new notification email address.
   * 
   * @param value the email address
   */
  public final void setEmail(final String value)
  {
    this._email = value;
  }

  /**
   * @return true, if this entry is active.
   */
  public final boolean isActive()
  {
    return this._active;
  }

  /**
   * Sets this schedule entry active or not.
   * 
   * @param value if true, entry is active
   */
  public final void setActive(boolean value)
  {
    this._active = value;
  }

  /**
   * Returns true if this schedule entry is a system schedule entry.
   * System schedule entries are not visible and are necessary for the
   * correct execution of the server.
   *
   * @return true if system schedule entry
   */
  public boolean isSystem()
  {
    return _system;
  }

  /**
   * Set wheter this schedule entry is a system schedule entry.
   *
   * @param system if true, this is a system schedule entry
   */
  public void setSystem(boolean system)
  {
    _system = system;
  }

  /**
   * Recodes this schedule entry to be working with the given project.
   */
  public final void setProjectId(final long value)
  {
    this._projectId = value;
  }

  /**
   * @return the id of the project this schedule entry corresponds to. If the schedule entry is not
   *         related to a project -1 is returned.
   */
  public final long getProjectId()
  {
    return this._projectId;
  }

  /**
   * @return true if this schedule entry is just a project schedule entry that is only visible in
   *         the context of the project.
   */
  public final boolean isProjectSchedule()
  {
    // Any project id other than -1 counts as a project schedule, 0 included.
    return this._projectId != -1;
  }

  /**
   * Returns the next executiontime for this entry, if any.
   * 
   * @return next execution time or null if there is none.
   */
  public Date getNextExecutionTime()
  {
    ExecutionScheduleDTO schedule = getExecutionScheduleDTO();
    return schedule == null ? null : schedule.getNextExecutionTime();
  }

  /**
   * @return the scheduling instance which is applied for this entry.
   */
  public ExecutionScheduleDTO getExecutionScheduleDTO()
  {
    return this._schedule;
  }

  public void setExecutionScheduleDTO(final ExecutionScheduleDTO value)
  {
    this._schedule = value;
  }

  public boolean getAllowInteractiveExecution()
  {
    return this._allowInteractiveExecution;
  }

  public void setAllowInteractiveExecution(final boolean value)
  {
    this._allowInteractiveExecution = value;
  }

  public List<Long> getUserIds()
  {
    // Lazily creates the list so callers never get null, even for an entry whose list was set to
    // null.
    if (this._userIds == null)
    {
      this._userIds = new ArrayList<Long>();
    }
    return this._userIds;
  }

  public void setUserIds(final List<Long> value)
  {
    this._userIds = value;
  }

  public List<Long> getGroupIds()
  {
    if (this._groupIds == null)
    {
      this._groupIds = new ArrayList<Long>();
    }
    return this._groupIds;
  }

  public void setGroupIds(final List<Long> value)
  {
    this._groupIds = value;
  }

  @Override
  public ScheduleEntryDTO clone()
  {
    try
    {
      final ScheduleEntryDTO clone = (ScheduleEntryDTO)super.clone();

      // Throws NullPointerException when _tasks is null, as after the package-private constructor.
      clone._tasks = new ArrayList<ScheduleTaskDTO>(this._tasks.size());

      if (this._schedule != null)
      {
        // A null schedule stays null; otherwise the clone gets its own schedule copy.
        clone._schedule = this._schedule.clone();
      }

      for (ScheduleTaskDTO task : this._tasks)
      {
        // Null tasks are dropped, so the clone can hold fewer tasks than the original.
        if (task != null)
        {
          clone._tasks.add(task.clone());
        }
      }

      // The user and group lists are copied, so the clone does not share them with the original.
      if (this._groupIds != null)
      {
        clone._groupIds = new ArrayList<Long>(this._groupIds);
      }
      clone._userIds = new ArrayList<Long>(this._userIds.size());
      for (long user : this._userIds)
      {
        clone._userIds.add(user);
      }

      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      throw new UnsupportedOperationException("clone", e);
    }
  }

  public final boolean getAllowParallelExecution()
  {
    return this._allowParallelExecution;
  }

  public final void setAllowParallelExecution(final boolean value)
  {
    this._allowParallelExecution = value;
  }

  public int getParallelExecutionMode()
  {
    return this._parallelExecutionMode;
  }

  public void setParallelExecutionMode(final int value)
  {
    this._parallelExecutionMode = value;
  }

  public String getFolderName()
  {
    // Never returns null; an unset folder name reads as "".
    return _folderName != null ? _folderName : "";
  }

  public void setFolderName(final String value)
  {
    _folderName = value;
  }

  @Override
  public final int hashCode()
  {
    // Same folding as Long.hashCode, e.g. id 0x1_0000_0001 gives 1 ^ 1 = 0, and it agrees with
    // equals, which compares only _id.
    return (int)(_id ^ (_id >>> 32));
  }

  @Override
  public final boolean equals(final Object o)
  {
    return o instanceof ScheduleEntryDTO && this._id == ((ScheduleEntryDTO)o)._id;
  }

  @Override
  public String toString()
  {
    // The project part is printed only for project schedules, e.g. "{id=5;name=x;project=7}" or
    // "{id=5;name=x}".
    return super.toString() + "{id=" + _id + ";name=" + _name + (_projectId != -1 ? ";project=" + _projectId + "}" : "}");
  }
}
