package de.galbevo.common.event;

/**
 * Immutable record of one change. The feature depends on the sender: an index or the collection
 * for NotifyingList, a member for NotifyingSet, "value" or null.
 */
public class ValueChangeEvent {
  private final Object _source;

  private final Object _feature;
  
  private final Object _oldValue;

  private final Object _newValue;
  
  //============= Constructors =============
  /**
   * @param source the source object that delivered this event
   * @param feature the part of the source object that was modified, or null
   * @param oldValue the object's old value
   * @param newValue the object's new value
   */
  public ValueChangeEvent(Object source, Object feature, Object oldValue, Object newValue) {
    super();
    _source = source;
    _feature = feature;
    _oldValue = oldValue;
    _newValue = newValue;
  }

  //============= Getters and Setters =============
  /**
   * @return the feature (which can be null) in the source object (which was
   * modified)
   */
  public Object getFeature() {
    return _feature;
  }
  /**
   * @return the new Value that was newly set
   */
  public Object getNewValue() {
    return _newValue;
  }
  /**
   * @return the old value before the change
   */
  public Object getOldValue() {
    return _oldValue;
  }
  /**
   * @return the source that fired (notified) this event
   */
  public Object getSource() {
    return _source;
  }
}
