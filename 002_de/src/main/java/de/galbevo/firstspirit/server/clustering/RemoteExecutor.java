/*
 * Declares the contract for running one task of a schedule entry on a cluster slave node. A caller
 * fills a TaskExecutionParams bean, passes it to execute, and gets a RemoteResult bean back. Both
 * beans are final, serializable holders with no-arg constructors and plain getters and setters, so
 * they can travel to and from the node. The task to run is picked by the schedule entry plus a
 * task index. The result reports run state, error and warning counts, a comment, a media file
 * system, a start time and its own storage map.
 */
package de.galbevo.firstspirit.server.clustering;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.schedule.RemoteTaskType;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.generate.MediaFileSystem;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;

import java.io.Serializable;
import java.util.Map;

@PublicManager
public interface RemoteExecutor
{
  public static final String NAME = "RemoteExecutor";

  /**
   * This method is called for tasks that run remotely on a cluster slave node.
   */
  RemoteResult execute(TaskExecutionParams params) throws Exception;

  /**
   * Bundles up the parameters neccessary to execute a server task remotely.
   *
   */
  public final class TaskExecutionParams implements Serializable
  {
    private static final long serialVersionUID = 1;

    ///////////////// IN /////////////////
    private ScheduleEntryDTO _scheduleEntryDTO;
    /**
     * Position in the schedule entry's task list; getRemoteTaskType reads the task at this index,
     * so it must lie in 0..size-1 of that list.
     */
    private int _taskIndex;
    private long _startTime;

    private String _outputDir;
    private String _logfileName;
    private String _configDir;
    /**
     * Held by reference, not copied; its values must be serializable or writing these params fails
     * with a NotSerializableException.
     */
    private Map<String, Object> _storage;

    private String _clusterNodeName;

    /**
     * Leaves every field null or zero; callers set each needed property before passing the bean to
     * execute.
     */
    public TaskExecutionParams()
    {
      // for bean introspection
    }

    public ScheduleEntryDTO getScheduleEntryDTO()
    {
      return _scheduleEntryDTO;
    }

    public void setScheduleEntryDTO(ScheduleEntryDTO scheduleEntryDTO)
    {
      this._scheduleEntryDTO = scheduleEntryDTO;
    }

    public int getTaskIndex()
    {
      return _taskIndex;
    }

    public void setTaskIndex(int taskIndex)
    {
      this._taskIndex = taskIndex;
    }

    public long getStartTime()
    {
      return _startTime;
    }

    public void setStartTime(long startTime)
    {
      this._startTime = startTime;
    }

    /**
     * The bean property outputPath is backed by the _outputDir field.
     */
    public String getOutputPath()
    {
      return _outputDir;
    }

    public void setOutputPath(String outputDir)
    {
      this._outputDir = outputDir;
    }

    public String getLogfileName()
    {
      return _logfileName;
    }

    public void setLogfileName(String logfileName)
    {
      this._logfileName = logfileName;
    }

    public String getConfigDir()
    {
      return _configDir;
    }

    public void setConfigDir(String configDir)
    {
      this._configDir = configDir;
    }

    public Map<String, Object> getStorage()
    {
      return _storage;
    }

    public void setStorage(Map<String, Object> storage)
    {
      this._storage = storage;
    }

    public String getClusterNodeName()
    {
      return _clusterNodeName;
    }

    public void setClusterNodeName(String clusterNodeName)
    {
      this._clusterNodeName = clusterNodeName;
    }

    /**
     * Derived on each call rather than stored, so replacing the schedule entry or the index
     * changes the result.
     */
    public RemoteTaskType getRemoteTaskType()
    {
      // Needs the schedule entry set first and a task index inside its task list; otherwise this
      // throws.
      return _scheduleEntryDTO.getTasks().get(_taskIndex).getRemoteTaskType();
    }

  }

  /**
   * Outcome of execute, filled through setters; follows the same no-arg bean pattern as the
   * params.
   */
  final class RemoteResult implements Serializable
  {
    private static final long serialVersionUID = 3;

    ///////////////// OUT /////////////////
    private RunState _runState;
    /**
     * Counts are plain ints with no checks; any value the setters get is kept as given.
     */
    private int _fatalErrorCount;
    private int _errorCount;
    private int _warningCount;
    private String _comment;

    private MediaFileSystem _mediaFileSystem;

    /**
     * Like the params storage, kept by reference and must hold serializable values to be sent
     * back.
     */
    private Map<String, Object> _storage;

    private long _startTime;

    public RemoteResult()
    {
      // for bean introspection
    }

    public int getFatalErrorCount()
    {
      return _fatalErrorCount;
    }

    public void setFatalErrorCount(int value)
    {
      this._fatalErrorCount = value;
    }

    public int getErrorCount()
    {
      return _errorCount;
    }

    public void setErrorCount(int value)
    {
      this._errorCount = value;
    }

    public int getWarningCount()
    {
      return _warningCount;
    }

    public void setWarningCount(int value)
    {
      this._warningCount = value;
    }

    public String getComment()
    {
      return _comment;
    }

    public void setComment(String value)
    {
      this._comment = value;
    }

    public Map<String, Object> getStorage()
    {
      return this._storage;
    }

    public void setStorage(Map<String, Object> value)
    {
      this._storage = value;
    }

    public long getStartTime()
    {
      return _startTime;
    }

    public void setStartTime(long startTime)
    {
      this._startTime = startTime;
    }

    public MediaFileSystem getMediaFileSystem()
    {
      return this._mediaFileSystem;
    }

    public void setMediaFileSystem(MediaFileSystem value)
    {
      this._mediaFileSystem = value;
    }

    /**
     * The bean property state is backed by the _runState field.
     */
    public RunState getState()
    {
      return this._runState;
    }

    public void setState(RunState state)
    {
      this._runState = state;
    }

  }
}
