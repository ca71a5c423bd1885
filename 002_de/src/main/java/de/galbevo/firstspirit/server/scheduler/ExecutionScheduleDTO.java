package de.galbevo.firstspirit.server.scheduler;

import java.io.Serializable;
import java.util.Date;

/**
 * An object that defines the time of the next execution of a scheduling task.
 *
 */
public abstract class ExecutionScheduleDTO implements Cloneable, Serializable {

  /**
   * @serial
   */
  private static final long serialVersionUID = 0L;

  /**
   * Returns the next execution time according to the defined schedule starting from the current moment.
   *
   * @return the next execution time.
   */
  public abstract Date getNextExecutionTime();

  @Override
  public ExecutionScheduleDTO clone() {
    try {
      return (ExecutionScheduleDTO) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen while the class implements Cloneable; the exception is converted to an
      // unchecked one.
      throw new UnsupportedOperationException("clone", e);
    }
  }

}
