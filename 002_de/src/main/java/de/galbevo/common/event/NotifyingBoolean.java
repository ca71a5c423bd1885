/*
 * Holds a boolean in an AtomicBoolean and reports each real change to ValueChangeListeners as an
 * event with feature "value" and the old and new Boolean.
 */
package de.galbevo.common.event;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class representing an {@link AtomicBoolean} that supports value change listeners. 
 *
 */
public class NotifyingBoolean implements Serializable, ValueChangeNotifier {
  private static final long serialVersionUID = 4402409317333187519L;

  private final AtomicBoolean _value = new AtomicBoolean();
  /**
   * Transient and created lazily by getNotifier, so listeners are not serialized and a
   * deserialized instance starts with none.
   */
  private transient SimpleValueChangeNotifier _notifier;

  public boolean get() {
    return _value.get();
  }

  public void set(boolean value) {
    // getAndSet swaps atomically and returns the previous value, so setting the same value fires
    // nothing.
    boolean oldValue = _value.getAndSet(value);
    
    if (oldValue != value) {
      notifyListeners(oldValue, value);
    }
  }

  public SimpleValueChangeNotifier getNotifier() {
    if (_notifier == null) {
      _notifier = new SimpleValueChangeNotifier(this);
    }

    return _notifier;
  }

  @Override
  public void addChangeListener(ValueChangeListener listener) {
    getNotifier().addChangeListener(listener);
  }

  @Override
  public void removeChangeListener(ValueChangeListener listener) {
    getNotifier().removeChangeListener(listener);
  }
  
  protected void notifyListeners(Boolean oldValue, Boolean newValue) {
    getNotifier().notifyListeners("value", oldValue, newValue);
  }
}
