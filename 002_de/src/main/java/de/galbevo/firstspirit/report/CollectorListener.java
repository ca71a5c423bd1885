package de.galbevo.firstspirit.report;

import java.util.EventObject;

public interface CollectorListener
{
  /**
   * Notifies that an exception was collected.
   *
   * @param collectorEvent the event that describes the collected exception.
   */
  void onCollect(CollectorEvent collectorEvent);

  /**
   * CollectorEvent contains all relevant information.
   */
  @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  class CollectorEvent extends EventObject
  {
    private static final long serialVersionUID = 1L;
    private final int _count;
    /**
     * Transient, so the entry is null after deserialization; only the count survives.
     */
    private final transient ExceptionCollectorEntry _entry;

    /**
     * Instantiates a new CollectorEvent.
     *
     * @param source the source.
     * @param count the count of identical collectorEntry's.
     * @param entry the collectorEntry for that the event was fired.
     */
    public CollectorEvent(Object source, int count, ExceptionCollectorEntry entry)
    {
      super(source);
      _count = count;
      _entry = entry;
    }

    public int getCount()
    {
      return _count;
    }

    public ExceptionCollectorEntry getEntry()
    {
      return _entry;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("CollectorEvent");
      sb.append("{_count=").append(_count);
      sb.append(", _entry=").append(_entry);
      sb.append('}');
      return sb.toString();
    }
  }
}
