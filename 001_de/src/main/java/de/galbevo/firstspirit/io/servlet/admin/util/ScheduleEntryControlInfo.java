/*
 * Turns live schedule objects (running controls, schedule entries, tasks, run states, task
 * results, statistics and execution schedules) into plain Serializable holders that the schedule
 * admin page can use. Each holder is built with its default constructor and filled through setters
 * by a static factory that copies values from its source object.
 * ScheduleEntryInfo.getScheduleEntryInfo is the hub: it builds the entry's tasks, statistic,
 * execution schedule and running controls, and passes itself down so every nested control, state,
 * task result and task holder points back to that one entry holder. getScheduleEntryControls
 * either reuses a given entry holder or builds one per control, which lets the two factories call
 * each other without rebuilding the entry at every level. The setters store the references they
 * receive, such as Date, User and Project, without copying them.
 */
package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.common.util.WeekDay;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.GenerateTaskInfoBean;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.reference.RepairReferencesProgressBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class, so that every bean, which will be passed to the schedule page,
 * only contains beans, which implement the Serializable interface.
 */
@findbugs.SuppressWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class ScheduleEntryControlInfo implements Serializable {

  // Running flag, times and id are copied one to one from the ScheduleEntryControl in
  // getScheduleEntryControls.
  private boolean _running;
  private Date _startTime;
  private Date _finishTime;
  private long _id;
  // Stays null when the source control reports no user, because the factory skips the setter in
  // that case.
  private User _user;

  // Either the entry holder handed to getScheduleEntryControls, shared by every control built in
  // that call, or a fresh holder built for this control alone.
  private ScheduleEntryInfo _scheduleEntry;

  // Built from the control's run state, using _scheduleEntry as the back reference for its task
  // results.
  private ScheduleEntryStateInfo _state;

  private static final long serialVersionUID = 4863706901408375798L;

  public Date getStartTime() {
    return _startTime;
  }

  public Date getFinishTime() {
    return _finishTime;
  }

  public long getId() {
    return _id;
  }

  public ScheduleEntryInfo getScheduleEntry() {
    return _scheduleEntry;
  }

  public ScheduleEntryStateInfo getState() {
    return _state;
  }

  public boolean isRunning() {
    return _running;
  }

  // Builds one holder per control and keeps the input order, so an empty input list gives an empty
  // result. When scheduleEntryInfo is null, each control gets its own freshly built entry holder,
  // so two controls of the same entry end up with separate holders. When it is non-null, every
  // result shares it.
  public static List<ScheduleEntryControlInfo> getScheduleEntryControls(
          final List<ScheduleEntryControl> scheduleEntryControls, final ScheduleEntryInfo scheduleEntryInfo, final UserManager userManager) {
    final List<ScheduleEntryControlInfo> scheduleEntryControlInfos = new ArrayList<ScheduleEntryControlInfo>();

    for (ScheduleEntryControl entry : scheduleEntryControls) {

      final ScheduleEntryControlInfo info = new ScheduleEntryControlInfo();

      info.setId(entry.getId());
      info.setFinishTime(entry.getFinishTime());
      info.setStartTime(entry.getStartTime());
      info.setRunning(entry.isRunning());
      // user info may be null
      final User user = entry.getUser();
      if (user != null) {
        info.setUser(user);
      }

      // A caller that already holds the entry holder passes it in. Rebuilding it here would start
      // getScheduleEntryInfo again and repeat the whole nested conversion.
      if (scheduleEntryInfo != null) {
        info.setScheduleEntry(scheduleEntryInfo);
      } else {
        info.setScheduleEntry(ScheduleEntryInfo.getScheduleEntryInfo(entry.getScheduleEntry(), userManager));
      }

      // Reads _scheduleEntry directly, so this must run after setScheduleEntry. Swapping the two
      // steps would hand null to every task result built under this state.
      info.setState(ScheduleEntryStateInfo.getScheduleEntryStateInfo(entry.getState(), info._scheduleEntry));

      // add general info
      scheduleEntryControlInfos.add(info);
    }

    return scheduleEntryControlInfos;
  }

  public void setRunning(final boolean running) {
    this._running = running;
  }

  public void setStartTime(final Date startTime) {
    this._startTime = startTime;
  }

  public void setFinishTime(final Date finishTime) {
    this._finishTime = finishTime;
  }

  public void setId(final long id) {
    this._id = id;
  }

  public void setScheduleEntry(final ScheduleEntryInfo scheduleEntry) {
    this._scheduleEntry = scheduleEntry;
  }

  public void setState(final ScheduleEntryStateInfo state) {
    this._state = state;
  }

  public User getUser() {
    return _user;
  }

  public void setUser(final User user) {
    _user = user;
  }

  /**
   * A serializable counterpart of {@link ScheduleEntry}.
   */
  public static class ScheduleEntryInfo implements Serializable {

    /**
     * Task holders built with this object as their entry, in the same order as the source tasks.
     */
    private List<ScheduleTaskInfo> _tasks;
    /**
     * Set only for project schedules whose source returned a project. Otherwise it stays null.
     */
    private Project _project;
    private long _id;
    private String _name;
    private String _description;
    private boolean _active;
    private boolean _projectSchedule;
    /**
     * Always set by getScheduleEntryInfo from the source entry's statistic.
     */
    private ScheduleEntryStatisticInfo _statistic;
    private ExecutionScheduleInfo _executionSchedule;
    /**
     * Controls that point back at this holder, which makes a reference cycle. Java serialization
     * writes each object once and restores shared references, so the cycle does not repeat.
     */
    private List<ScheduleEntryControlInfo> _runningEntries;

    private static final long serialVersionUID = -5213707260358625051L;

    public void setStatistic(final ScheduleEntryStatisticInfo statistic) {
      _statistic = statistic;
    }

    public ScheduleEntryStatisticInfo getStatistic() {
      return _statistic;
    }

    public List<ScheduleTaskInfo> getTasks() {
      return _tasks;
    }

    public Project getProject() {
      return _project;
    }

    public long getId() {
      return _id;
    }

    public String getName() {
      return _name;
    }

    public String getDescription() {
      return _description;
    }

    public boolean isActive() {
      return _active;
    }

    public boolean isProjectSchedule() {
      return _projectSchedule;
    }

    public ExecutionScheduleInfo getExecutionSchedule() {
      return _executionSchedule;
    }

    public List<ScheduleEntryControlInfo> getRunningEntries() {
      return _runningEntries;
    }

    /**
     * Converts each entry on its own, in input order. Entries that share nothing get independent
     * holders with their own running controls.
     */
    public static List<ScheduleEntryInfo> getScheduleEntryInfos(final List<ScheduleEntry> scheduleEntries,
                                                                final UserManager userManager) {
      final List<ScheduleEntryInfo> entryList = new ArrayList<ScheduleEntryInfo>();
      for (ScheduleEntry entry : scheduleEntries) {
        entryList.add(getScheduleEntryInfo(entry, userManager));
      }

      return entryList;
    }

    /**
     * Scalar fields are copied first, because isProjectSchedule is read back below to decide on
     * the project. After that, every nested builder receives this holder, so tasks, task results
     * and running controls all share one entry object rather than each making its own.
     */
    public static ScheduleEntryInfo getScheduleEntryInfo(final ScheduleEntry scheduleEntry, final UserManager userManager) {
      final ScheduleEntryInfo info = new ScheduleEntryInfo();

      info.setActive(scheduleEntry.isActive());
      info.setDescription(scheduleEntry.getDescription());
      info.setId(scheduleEntry.getId());
      info.setName(scheduleEntry.getName());
      info.setProjectSchedule(scheduleEntry.isProjectSchedule());

      // get project in case of project schedule task
      final Project project = scheduleEntry.getProject();
      // For a schedule that is not a project schedule, the project is dropped even if the source
      // returns one. So _project is non-null only when both conditions hold.
      if (info.isProjectSchedule() && project != null) {
        info.setProject(project);
      }

      info.setTasks(ScheduleTaskInfo.getScheduleTaskInfos(scheduleEntry.getTasks(), info));
      info.setStatistic(ScheduleEntryStatisticInfo.getScheduleEntryStatistic(scheduleEntry.getStatistic()));
      info.setExecutionSchedule(ExecutionScheduleInfo.getExecutionScheduleInfo(scheduleEntry.getExecutionSchedule()));
      // Passing info rather than null makes getScheduleEntryControls reuse this holder. With null,
      // each running control would build a new entry holder, whose own running controls would be
      // built again in turn.
      info.setRunningEntries(ScheduleEntryControlInfo.getScheduleEntryControls(scheduleEntry.getRunningEntries(), info, userManager

      ));
      return info;
    }

    public void setTasks(final List<ScheduleTaskInfo> tasks) {
      this._tasks = tasks;
    }

    public void setProject(final Project project) {
      this._project = project;
    }

    public void setId(final long id) {
      this._id = id;
    }

    public void setName(final String name) {
      this._name = name;
    }

    public void setDescription(final String description) {
      this._description = description;
    }

    public void setActive(final boolean active) {
      this._active = active;
    }

    public void setProjectSchedule(final boolean projectSchedule) {
      this._projectSchedule = projectSchedule;
    }

    public void setExecutionSchedule(final ExecutionScheduleInfo executionSchedule) {
      this._executionSchedule = executionSchedule;
    }

    public void setRunningEntries(final List<ScheduleEntryControlInfo> runningEntries) {
      this._runningEntries = runningEntries;
    }
  }

  // Keeps both the raw schedule type number and a message key the page can translate for display.
  public static class ExecutionScheduleInfo implements Serializable {

    private Date _nextExecutionTime;
    /**
     * Raw type code as returned by the source schedule, kept even when no key matches it.
     */
    private int _type;
    /**
     * Message key chosen in getExecutionScheduleInfo, never null after that factory has run.
     */
    private String _typeString;
    private static final long serialVersionUID = 7643255415298951197L;

    public Date getNextExecutionTime() {
      return _nextExecutionTime;
    }

    public int getType() {
      return _type;
    }

    public String getTypeString() {
      return _typeString;
    }

    /**
     * Copies the next execution time, then chooses the key from the type code, so _type and
     * _typeString always come from the same getType call.
     */
    public static ExecutionScheduleInfo getExecutionScheduleInfo(final ExecutionSchedule executionSchedule) {
      final ExecutionScheduleInfo executionScheduleInfo = new ExecutionScheduleInfo();
      executionScheduleInfo.setNextExecutionTime(executionSchedule.getNextExecutionTime());

      final int type = executionSchedule.getType();

      executionScheduleInfo.setType(type);

      // Maps the numeric schedule type to a message key for the page. Any other value
      // falls back to the Unknown key, while the raw number is still kept in _type.
      switch (type) {
        // The week-day test uses only the count of selected days. For example, if WeekDay has
        // seven constants and the schedule selects five, then 5 < 7 and the key is Weekly. All
        // seven give Daily, as does a DAILY schedule that is not a DailyExecutionSchedule.
        case ExecutionSchedule.DAILY:
          // a daily schedule restricted to some week days is shown as weekly
          if (executionSchedule instanceof DailyExecutionSchedule &&
                  ((DailyExecutionSchedule) executionSchedule).getWeekDays().size() < WeekDay.values().length) {
            executionScheduleInfo.setTypeString("fs.webmon.ScheduleEntry.Weekly");
          } else {
            executionScheduleInfo.setTypeString("fs.webmon.ScheduleEntry.Daily");
          }
          break;
        case ExecutionSchedule.FIXED:
          executionScheduleInfo.setTypeString("fs.webmon.ScheduleEntry.Fixed");
          break;
        case ExecutionSchedule.INTERVAL:
          executionScheduleInfo.setTypeString("fs.webmon.ScheduleEntry.Interval");
          break;
        case ExecutionSchedule.MONTHLY:
          executionScheduleInfo.setTypeString("fs.webmon.ScheduleEntry.Monthly");
          break;
        default:
          executionScheduleInfo.setTypeString("fs.webmon.ScheduleEntry.Unknown");
          break;
      }
      return executionScheduleInfo;
    }

    public void setNextExecutionTime(final Date nextExecutionTime) {
      this._nextExecutionTime = nextExecutionTime;
    }

    public void setType(final int type) {
      this._type = type;
    }

    public void setTypeString(final String typeString) {
      this._typeString = typeString;
    }
  }

  // Serializable snapshot of a single task, with a back reference to the entry holder it was built
  // under.
  public static class ScheduleTaskInfo implements Serializable {

    private String _name;
    /**
     * Message key for the task kind. It stays null for a task class that none of the checks in
     * getScheduleTaskInfo match.
     */
    private String _type;
    private String _description;
    private boolean _active;
    private boolean _projectTask;
    /**
     * Shared entry holder, not a copy, so changes made through it show in every task of that
     * entry.
     */
    private ScheduleEntryInfo _scheduleEntry;
    private static final long serialVersionUID = 4959715687824950676L;

    public String getName() {
      return _name;
    }

    public String getDescription() {
      return _description;
    }

    public boolean isActive() {
      return _active;
    }

    public boolean isProjectTask() {
      return _projectTask;
    }

    public ScheduleEntryInfo getScheduleEntry() {
      return _scheduleEntry;
    }

    /**
     * Copies the common task fields, then picks the type key from the first instanceof check that
     * matches. The order of the checks therefore decides the key for an object that is an instance
     * of more than one of these types.
     */
    public static ScheduleTaskInfo getScheduleTaskInfo(final ScheduleTask scheduleTask, final ScheduleEntryInfo scheduleEntryInfo) {
      final ScheduleTaskInfo info = new ScheduleTaskInfo();

      info.setActive(scheduleTask.isActive());
      info.setDescription(scheduleTask.getDescription());
      info.setName(scheduleTask.getName());
      info.setProjectTask(scheduleTask.isProjectTask());
      info.setScheduleEntry(scheduleEntryInfo);

      if (scheduleTask instanceof ScriptTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_ScriptTask");
      } else if (scheduleTask instanceof CleanUpLogsTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_CleanUpLogsTask");
      } else if (scheduleTask instanceof DeployTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_DeployTask");
      } else if (scheduleTask instanceof GenerateTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_GenerateTask");
      } else if (scheduleTask instanceof MailTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_MailTask");
      } else if (scheduleTask instanceof ProjectBackupTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_ProjectBackupTask");
      } else if (scheduleTask instanceof ProjectCleanupTask) {
        info.setType("fs.webmon.ScheduleEntry.TaskType_ProjectCleanupTask");
      }

      return info;
    }

    /**
     * One holder per task in input order, all sharing scheduleEntryInfo. An empty task list gives
     * an empty list.
     */
    public static List<ScheduleTaskInfo> getScheduleTaskInfos(final List<ScheduleTask> scheduleTasks,
                                                              final ScheduleEntryInfo scheduleEntryInfo) {
      final List<ScheduleTaskInfo> taskResultInfos = new ArrayList<ScheduleTaskInfo>();
      for (ScheduleTask scheduleTask : scheduleTasks) {
        taskResultInfos.add(ScheduleTaskInfo.getScheduleTaskInfo(scheduleTask, scheduleEntryInfo));
      }
      return taskResultInfos;
    }

    public void setName(final String name) {
      this._name = name;
    }

    public void setDescription(final String description) {
      this._description = description;
    }

    public void setActive(final boolean active) {
      this._active = active;
    }

    public void setProjectTask(final boolean projectTask) {
      this._projectTask = projectTask;
    }

    public void setScheduleEntry(final ScheduleEntryInfo scheduleEntry) {
      this._scheduleEntry = scheduleEntry;
    }

    public String getType() {
      return _type;
    }

    public void setType(final String type) {
      this._type = type;
    }
  }

  // Serializable snapshot of one run of an entry: its times, id, run state and the results of its
  // tasks.
  public static class ScheduleEntryStateInfo implements Serializable {

    private Date _startTime;
    private Date _finishTime;
    private long _id;
    private List<TaskResultInfo> _taskResults;
    /**
     * RunState is stored as returned by the source, so serializing this holder also serializes
     * that value.
     */
    private RunState _state;

    private static final long serialVersionUID = 9074857638707195415L;

    public Date getStartTime() {
      return _startTime;
    }

    public Date getFinishTime() {
      return _finishTime;
    }

    public long getId() {
      return _id;
    }

    public List<TaskResultInfo> getTaskResults() {
      return _taskResults;
    }

    public RunState getState() {
      return _state;
    }

    /**
     * Copies the run's scalar values and converts its task results. The results take
     * scheduleEntryInfo so that their task holders point back to the same entry holder as the rest
     * of the graph.
     */
    public static ScheduleEntryStateInfo getScheduleEntryStateInfo(final ScheduleEntryState entryState, final ScheduleEntryInfo scheduleEntryInfo) {
      final ScheduleEntryStateInfo info = new ScheduleEntryStateInfo();
      info.setFinishTime(entryState.getFinishTime());
      info.setId(entryState.getId());
      info.setStartTime(entryState.getStartTime());
      info.setState(entryState.getState());
      info.setTaskResults(TaskResultInfo.getTaskResultInfos(entryState.getTaskResults(), scheduleEntryInfo));
      return info;
    }

    public void setStartTime(final Date startTime) {
      this._startTime = startTime;
    }

    public void setFinishTime(final Date finishTime) {
      this._finishTime = finishTime;
    }

    public void setId(final long id) {
      this._id = id;
    }

    public void setTaskResults(final List<TaskResultInfo> taskResults) {
      this._taskResults = taskResults;
    }

    public void setState(final RunState state) {
      this._state = state;
    }
  }

  // Serializable snapshot of one task's outcome in a run, including counts of warnings, errors and
  // fatal errors.
  public static class TaskResultInfo implements Serializable {

    private boolean _finished;
    private int _warningCount;
    private int _errorCount;
    private int _fatalErrorCount;
    private String _comment;
    private Date _startTime;
    private Date _finishTime;
    private RunState _state;
    /**
     * Built anew for each result, so it is a different object from the matching holder in the
     * entry's task list even when both describe the same task.
     */
    private ScheduleTaskInfo _task;
    /**
     * Task-specific detail object of any serializable kind. The typed getters below pick out the
     * two kinds the page knows.
     */
    private Serializable _taskInfoBean;

    private static final long serialVersionUID = 8823551088247940344L;

    public boolean isFinished() {
      return _finished;
    }

    public int getWarningCount() {
      return _warningCount;
    }

    public int getErrorCount() {
      return _errorCount;
    }

    public int getFatalErrorCount() {
      return _fatalErrorCount;
    }

    public String getComment() {
      return _comment;
    }

    public Date getStartTime() {
      return _startTime;
    }

    public Date getFinishTime() {
      return _finishTime;
    }

    public RunState getState() {
      return _state;
    }

    public ScheduleTaskInfo getTask() {
      return _task;
    }

    /**
     * Builds one holder per result in input order, copying every counter, time and state and
     * converting the result's task with the shared entry holder. The detail bean is stored as
     * received.
     */
    public static List<TaskResultInfo> getTaskResultInfos(final List<TaskResult> taskResults, final ScheduleEntryInfo scheduleEntryInfo) {
      final List<TaskResultInfo> taskResultInfos = new ArrayList<TaskResultInfo>();
      for (TaskResult taskResult : taskResults) {
        final TaskResultInfo taskResultInfo = new TaskResultInfo();
        taskResultInfo.setComment(taskResult.getComment());
        taskResultInfo.setErrorCount(taskResult.getErrorCount());
        taskResultInfo.setFatalErrorCount(taskResult.getFatalErrorCount());
        taskResultInfo.setFinished(taskResult.isFinished());
        taskResultInfo.setFinishTime(taskResult.getFinishTime());
        taskResultInfo.setStartTime(taskResult.getStartTime());
        taskResultInfo.setState(taskResult.getState());
        taskResultInfo.setTask(ScheduleTaskInfo.getScheduleTaskInfo(taskResult.getTask(), scheduleEntryInfo));
        taskResultInfo.setWarningCount(taskResult.getWarningCount());
        taskResultInfo.setTaskInfoBean(taskResult.getTaskInfoBean());
        taskResultInfos.add(taskResultInfo);
      }
      return taskResultInfos;
    }

    public void setFinished(final boolean finished) {
      this._finished = finished;
    }

    public void setWarningCount(final int warningCount) {
      this._warningCount = warningCount;
    }

    public void setErrorCount(final int errorCount) {
      this._errorCount = errorCount;
    }

    public void setFatalErrorCount(final int fatalErrorCount) {
      this._fatalErrorCount = fatalErrorCount;
    }

    public void setComment(final String comment) {
      this._comment = comment;
    }

    public void setStartTime(final Date startTime) {
      this._startTime = startTime;
    }

    public void setFinishTime(final Date finishTime) {
      this._finishTime = finishTime;
    }

    public void setState(final RunState state) {
      this._state = state;
    }

    public void setTask(final ScheduleTaskInfo task) {
      this._task = task;
    }

    public Serializable getTaskInfoBean() {
      return _taskInfoBean;
    }

    /**
     * Gives the detail bean only when it is a GenerateTaskInfoBean. It returns null both when
     * there is no bean and when the bean is of another kind, so callers cannot tell those two
     * cases apart.
     */
    public GenerateTaskInfoBean getGenerateTaskInfoBean() {
      if (_taskInfoBean != null && _taskInfoBean instanceof GenerateTaskInfoBean) {
        return (GenerateTaskInfoBean) _taskInfoBean;
      }
      return null;
    }

    /**
     * Same pattern for repair-references progress. A bean of any other kind, or none at all, gives
     * null.
     */
    public RepairReferencesProgressBean getRepairReferencesProgressBean() {
      if (_taskInfoBean instanceof RepairReferencesProgressBean) {
        return (RepairReferencesProgressBean) _taskInfoBean;
      }
      return null;
    }

    public void setTaskInfoBean(final Serializable taskInfoBean) {
      this._taskInfoBean = taskInfoBean;
    }
  }

  // Serializable copy of an entry's run statistics: average and last duration, execution count,
  // and last start and end times.
  public static class ScheduleEntryStatisticInfo implements Serializable {

    private long _averageDuration;
    private long _executionCount;
    private long _lastDuration;
    private Date _lastExecutionEndTime;
    private Date _lastExecutionTime;

    private static final long serialVersionUID = 7669844865803206065L;

    public ScheduleEntryStatisticInfo() {
    }

    public long getAverageDuration() {
      return _averageDuration;
    }

    public long getExecutionCount() {
      return _executionCount;
    }

    public long getLastDuration() {
      return _lastDuration;
    }

    public Date getLastExecutionEndTime() {
      return _lastExecutionEndTime;
    }

    public Date getLastExecutionTime() {
      return _lastExecutionTime;
    }

    public void setAverageDuration(final long averageDuration) {
      this._averageDuration = averageDuration;
    }

    public void setExecutionCount(final long executionCount) {
      this._executionCount = executionCount;
    }

    public void setLastDuration(final long lastDuration) {
      this._lastDuration = lastDuration;
    }

    public void setLastExecutionEndTime(final Date lastExecutionEndTime) {
      this._lastExecutionEndTime = lastExecutionEndTime;
    }

    public void setLastExecutionTime(final Date lastExecutionTime) {
      this._lastExecutionTime = lastExecutionTime;
    }

    /**
     * Copies the five statistic values one to one. No value is derived or checked here, so the
     * durations keep whatever unit the source statistic uses.
     */
    public static ScheduleEntryStatisticInfo getScheduleEntryStatistic(final ScheduleEntryStatistic scheduleEntryStatistic) {
      final ScheduleEntryStatisticInfo statistic = new ScheduleEntryStatisticInfo();
      statistic.setAverageDuration(scheduleEntryStatistic.getAverageDuration());
      statistic.setExecutionCount(scheduleEntryStatistic.getExecutionCount());
      statistic.setLastDuration(scheduleEntryStatistic.getLastDuration());
      statistic.setLastExecutionEndTime(scheduleEntryStatistic.getLastExecutionEndTime());
      statistic.setLastExecutionTime(scheduleEntryStatistic.getLastExecutionTime());
      return statistic;
    }
  }
}
