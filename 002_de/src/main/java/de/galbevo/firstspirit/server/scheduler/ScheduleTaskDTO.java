package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.RemoteTaskType;

import java.io.Serializable;

/**
 * DTO class for schedule tasks which provides information that are needed to execute a schedule
 * task. Subclasses must annotate getters and setters with bean annotations (attribute name starts
 * with lower case character).
 */
public abstract class ScheduleTaskDTO implements Cloneable, Serializable, ScheduleTaskFactory.TaskDto
{
  /** Serializability. */
  private static final long serialVersionUID = 0L;

  /**
   * No serialVersionUID change is needed for new fields only as long as every subclass stays
   * compatible with the shared value 0.
   */
  private String _name;
  private String _description;
  private boolean _parallel = false;
  private boolean _active = true;
  /**
   * Left at 0 by the no-arg constructor but set to -1 by the named one; importDTO recodes only
   * positive values, so both leave the template id as it is.
   */
  private long _templateId;
  private boolean _executeOnClusterNode = false;
  private String _clusterNodeName;
  private boolean _executeInFault = false;

  /**
   * Subclasses must have public constructors to support dynamic construction with reflection. When
   * writing a factory for a schedule task, assure to implement a public constructor.
   */
  protected ScheduleTaskDTO()
  {
  }

  /**
   * Constructs an empty {@code ScheduleTaskDTO} with a given name.
   * 
   * @param name the name of the schedule task
   */
  protected ScheduleTaskDTO(final String name)
  {
    // The no-arg constructor is kept public in subclasses for reflective creation, so this named
    // variant is the only place that sets -1.
    this();
    this._name = name;
    this._templateId = -1;
  }

  /**
   * @return the name of the schedule task
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @param value the new name
   */
  public void setName(final String value)
  {
    _name = value;
  }

  /**
   * @return the description of the schedule task
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(final String description)
  {
    _description = description;
  }

  /**
   * Clones this ScheduleTaskDTO and returns the clone.
   * 
   * @return the cloned dto.
   */
  @Override
  public ScheduleTaskDTO clone()
  {
    try
    {
      // Shallow copy: subclass fields holding arrays or maps stay shared with the original unless
      // a subclass overrides this.
      return (ScheduleTaskDTO)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new UnsupportedOperationException(e);
    }
  }

  /**
   * Returns whether this schedule task requires a project.
   * 
   * @return {@code true}, if the schedule task only works for projects, {@code false} otherwise
   */
  public boolean isProjectTask()
  {
    // Subclasses that need a project override this; the base type runs without one.
    return false;
  }

  /**
   * @return the fully qualified of the executor class name, or {@code null}.
   */
  public abstract String getExecutorClassName();

  /**
   * @return true, if task should be executed concurrently.
   */
  public boolean getExecuteParallel()
  {
    return this._parallel;
  }

  /**
   * Marks this task as parallel executable.
   * 
   * @param value if true, this task will be marked to be executed parallel
   */
  public void setExecuteParallel(boolean value)
  {
    this._parallel = value;
  }

  /**
   * @return {@code true}, if task should be executed, {@code false} otherwise
   */
  public boolean isActive()
  {
    return this._active;
  }

  /**
   * Marks this task active (= will be executed) or not.
   * 
   * @param active if true, this task will be marked active
   */
  public void setActive(boolean active)
  {
    this._active = active;
  }

  /**
   * Returns a template id for this ScheduleTaskDTO. This defaults to -1, if the ScheduleTaskDTO
   * was new or modified and was not saved until now.
   * 
   * @return the template id, stored for this ScheduleTaskDTO.
   */
  public long getTemplateId()
  {
    return this._templateId;
  }

  /**
   * Sets the template id depending on the original template for this ScheduleTaskDTO. -1 indicates,
   * that a new/modified template needs to be stored.
   * 
   * @param value the template id to assign to this ScheduleTaskDTO. -1 to mark it for storage.
   */
  public void setTemplateId(long value)
  {
    this._templateId = value;
  }

  /**
   * @return {@code true}, if task should be executed on a specific cluster node
   */
  public boolean isExecuteOnClusterNode()
  {
    return this._executeOnClusterNode;
  }

  /**
   * Sets this task to be executed on a specific cluster node.
   *
   * @param value the new boolean
   */
  public void setExecuteOnClusterNode(boolean value)
  {
    this._executeOnClusterNode = value;
  }

  /**
   * Returns a cluster node name which is set to be the node, the task must be executed on.
   * <p/>
   * In case no server should execute the schedule task, the return value may be
   * <ul>
   * <li>{@code null}</li>
   * <li>{@code ""} - an empty String</li>
   * <li>or {@code "null"} - a non-empty String with content {@code "null"}</li>
   * </ul>
   * , which means, that the schedule task wont be executed on any server.
   * 
   * @return the cluster node name assigned or {@code null}.
   */
  public String getClusterNodeName()
  {
    return this._clusterNodeName;
  }

  /**
   * Sets the cluster node name to be used to execute this schedule task.
   * 
   * @param clusterNodeName the name of the cluster node or null if no cluster node
   */
  public void setClusterNodeName(final String clusterNodeName)
  {
    this._clusterNodeName = clusterNodeName;
  }

  /**
   * @return the execute-in-fault flag of this task
   */
  public boolean getExecuteInFault()
  {
    return _executeInFault;
  }

  /**
   * @param value the new execute-in-fault flag of this task
   */
  public void setExecuteInFault(boolean value)
  {
    this._executeInFault = value;
  }

  /**
   * Returns, the type of RemoteTask, which should be created for this schedule task.
   *
   * @return the associated RemoteTaskType
   */
  public RemoteTaskType getRemoteTaskType()
  {
    // Default for tasks that need no remote task; subclasses override to request one.
    return RemoteTaskType.NONE;
  }
}
