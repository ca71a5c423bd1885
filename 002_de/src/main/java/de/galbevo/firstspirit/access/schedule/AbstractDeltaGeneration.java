/*
 * Holds the schedule context that delta generations read; the setter rejects null and the getter
 * throws IllegalStateException until a context has been set.
 */
package de.galbevo.firstspirit.access.schedule;

/**
 * Abstract implementation to support access to current schedule context.
 *
 */
abstract class AbstractDeltaGeneration implements DeltaGeneration
{

  private ScheduleContext _context;

  void setScheduleContext(ScheduleContext context)
  {
    if(context == null)
    {
      throw new NullPointerException();
    }
    _context = context;
  }

  ScheduleContext getScheduleContext()
  {
    if(_context == null)
    {
      throw new IllegalStateException("no context provided");
    }
    return _context;
  }
}
