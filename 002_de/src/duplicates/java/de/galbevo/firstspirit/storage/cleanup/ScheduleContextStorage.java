/*
 * Exposes a ScheduleContext's variables through the VariableStorage interface, passing every name
 * and value straight to the wrapped context so reads and writes act on its variables directly.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.access.schedule.ScheduleContext;

import java.io.Serializable;
import java.util.Set;

public class ScheduleContextStorage implements VariableStorage {
  /**
   * Set once in the constructor and never replaced, so every call on this object reaches the same
   * context.
   */
  private final ScheduleContext _scheduleContext;

  public ScheduleContextStorage(ScheduleContext scheduleContext) {
    _scheduleContext = scheduleContext;
  }

  public Set<String> getVariableNames() {
    return _scheduleContext.getVariableNames();
  }

  public Object getVariable(String name) {
    return _scheduleContext.getVariable(name);
  }

  public void setVariable(String name, Serializable value) {
    _scheduleContext.setVariable(name, value);
  }

  public void removeVariable(String name) {
    _scheduleContext.removeVariable(name);
  }
}
