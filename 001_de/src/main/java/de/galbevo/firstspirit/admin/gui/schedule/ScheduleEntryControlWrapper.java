/*
 * Stands in for an execution that has not run yet, so the next planned run of a schedule entry can
 * be listed like real executions. Identity comes only from the wrapped entry, which equals and
 * hashCode use. The start time is the entry's next execution time, while the finish time and the
 * user are null. Each getState call returns a new state whose task results are placeholders built
 * from the entry's tasks, all NOT_STARTED with zero counts. Operations that act on a run throw
 * UnsupportedOperationException.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryState;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.common.TsFeatures;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dummy execution, used to show the next planned execution in the gui-tables.
 */

class ScheduleEntryControlWrapper implements ScheduleEntryControl {
  private final ScheduleEntry _scheduleEntry;
  /**
   * Row colour for tables, white until setBackground changes it.
   */
  private Color _backgroundColor;

  public ScheduleEntryControlWrapper(final ScheduleEntry scheduleEntry) {
    this._scheduleEntry = scheduleEntry;
    this._backgroundColor = Color.WHITE;
  }

  @Override
  public long getId() {
    // Fixed id shared by every wrapper; equality does not use it.
    return -1;
  }

  @Override
  public User getUser() {
    return null;
  }

  @Override
  public Date getStartTime() {
    return this._scheduleEntry.getExecutionSchedule().getNextExecutionTime();
  }

  @Override
  public Date getFinishTime() {
    return null;
  }

  @Override
  public ScheduleEntry getScheduleEntry() {
    return this._scheduleEntry;
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public void stopExecution() {
    // There is no run to stop or to wait for.
    throw new UnsupportedOperationException();
  }

  @Override
  public void awaitTermination() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduleEntryState getState() {
    // A new state on each call, so its cached task result list is rebuilt for every state object
    // obtained.
    return new ScheduleEntryStateWrapper();
  }

  @Override
  public void refresh() {
  }

  public Color getBackground() {
    return this._backgroundColor;
  }

  public void setBackground(Color value) {
    this._backgroundColor = value;
  }

  @Override
  public boolean equals(Object obj) {
    // Two wrappers are equal when they wrap equal entries, whichever wrapper instances are
    // compared.
    return (obj instanceof ScheduleEntryControlWrapper) &&
        this._scheduleEntry.equals(((ScheduleEntryControlWrapper) obj).getScheduleEntry());
  }

  @Override
  public int hashCode() {
    // Derived only from the entry's hash, which keeps it consistent with equals.
    return 22 * this._scheduleEntry.hashCode();
  }

  /**
   * A dummy scheduleentry state, used to show the next planned execution in the gui-tables.
   */
  private class ScheduleEntryStateWrapper implements ScheduleEntryState {
    
    /**
     * Built on the first getTaskResults call and cached for this state object.
     */
    private List<TaskResult> _taskResults;

    public Date getFinishTime() {
      return null;
    }

    public long getId() {
      return 0;
    }

    public InputStream getLogfile() {
      return null;
    }

    public long getLogfileSize() throws FileNotFoundException {
      return 0;
    }

    public Date getStartTime() {
      return _scheduleEntry.getExecutionSchedule().getNextExecutionTime();
    }

    public RunState getState() {
      return RunState.NOT_STARTED;
    }

    public List<TaskResult> getTaskResults() {
      if (_taskResults == null) {
        // One placeholder for each task, in the entry's task order.
        _taskResults = new ArrayList<TaskResult>(_scheduleEntry.getTasks().size());
        for (ScheduleTask task : _scheduleEntry.getTasks()) {
          _taskResults.add(new TaskResultWrapper(task));
        }
        // Sorts by start time only while the feature flag is on; the placeholders here all return
        // a null start time, so every comparison yields 0 and the stable List.sort keeps task
        // order.
        if (TsFeatures.CORE_12474.isEnabled()) {
          _taskResults.sort((o1, o2) -> {
            if (o1.getStartTime() == null) return 0;
            if (o2.getStartTime() == null) return 1;
            return o1.getStartTime().compareTo(o2.getStartTime());
          });
        }
      }
      return _taskResults;
    }

  }

  /**
   * A dummy taskResult, used to show the next planned execution in the gui-tables.
   */
  private static class TaskResultWrapper implements TaskResult {
    private ScheduleTask _task;
  
    public TaskResultWrapper(ScheduleTask task) {
      _task = task;
    }
  
    public String getComment() {
      return null;
    }
  
    public int getErrorCount() {
      return 0;
    }
  
    public int getFatalErrorCount() {
      return 0;
    }
  
    public Date getFinishTime() {
      return null;
    }
  
    public InputStream getLogfile() {
      // A planned task has no log to read.
      throw new UnsupportedOperationException();
    }
  
    public long getLogfileSize() throws FileNotFoundException {
      return 0;
    }
  
    public Date getStartTime() {
      return null;
    }
  
    public RunState getState() {
      return RunState.NOT_STARTED;
    }
  
    public ScheduleTask getTask() {
      return _task;
    }
  
    public int getWarningCount() {
      return 0;
    }
  
    public boolean isFinished() {
      return false;
    }
    
    public Serializable getTaskInfoBean() {
      return null;
    }
    
    /**
     * Ignored; getTaskInfoBean still returns null.
     */
    public void setTaskInfoBean(Serializable taskInfoBean) {
    }
  
  }

}
