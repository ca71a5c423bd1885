/*
 * Holds the settings of a server update schedule task as three boolean flags, and names the class
 * that executes such a task. The public constructor defaults to notify-only, with release update
 * on and module update off.
 */
package de.galbevo.firstspirit.server.scheduler;

public class ServerUpdateTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto
{
  private static final long serialVersionUID = -1L;
  private static boolean SERIALIZE_SUPER_CLASS = true;

  private boolean _updateModules;
  private boolean _notifyOnly;
  private boolean _updateRelease;

  ServerUpdateTaskDTO()
  {
    super(null);
  }

  public ServerUpdateTaskDTO(final String name)
  {
    super(name, null);
    this._updateModules = false;
    this._notifyOnly = true;
    this._updateRelease = true;
  }


  @Override
  public String getExecutorClassName()
  {
    // The executor is given as a fully qualified name in a string, so renaming or moving that
    // class is not caught by the compiler.
    return "de.galbevo.firstspirit.server.scheduler.update.ServerUpdateTaskExecutor";
  }

  @Override
  public ServerUpdateTaskDTO clone()
  {
    return (ServerUpdateTaskDTO) super.clone();
  }

  public boolean getUpdateModules()
  {
    return this._updateModules;
  }

  public void setUpdateModules(final boolean updateModules)
  {
    this._updateModules = updateModules;
  }

  public boolean getNotifyOnly()
  {
    return this._notifyOnly;
  }

  public void setNotifyOnly(final boolean notifyOnly)
  {
    this._notifyOnly = notifyOnly;
  }

  public boolean getUpdateRelease()
  {
    return this._updateRelease;
  }

  public void setUpdateRelease(final boolean updateRelease)
  {
    this._updateRelease = updateRelease;
  }
}
