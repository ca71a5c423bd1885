/*
 * Specializes the weak-reference notifier for ValueChangeListeners: the Notifyable given to the
 * superclass calls valueChanged on each listener, and notifyListeners wraps the old and new values
 * in a ValueChangeEvent with this notifier's source.
 */
package de.galbevo.common.event;

public class SimpleValueChangeNotifier extends
        SimpleNotifier<ValueChangeListener,ValueChangeEvent> implements
        ValueChangeNotifier {

  //============= Constructors =============
  /**
   * @param source any object
   */
  public SimpleValueChangeNotifier(Object source) {
    super(source, new Notifyable<ValueChangeListener, ValueChangeEvent>() {
            @Override
            public void notify(ValueChangeListener listener,
                                                     ValueChangeEvent event) {
              listener.valueChanged(event);
            }
          });
  }

  //============= Getters and Setters =============
  @Override
  public void addChangeListener(ValueChangeListener listener) {
    super.addListener(listener);
  }

  @Override
  public void removeChangeListener(ValueChangeListener listener) {
    super.removeListener(listener);
  }

  //============= Public Methods =============
  /**
   * Notifies the listeners of a value change, unless old and new value are equal.
   */
  public void notifyListeners(Object feature, Object oldValue, Object newValue) {
    // Events are dropped when both values are null or equal by equals: old 3 and new 3 fires
    // nothing, while null to 3 or 3 to null fires.
    if ((oldValue == null && newValue == null)
            || (oldValue != null && oldValue.equals(newValue))) {
      return;
    }
    super.notifyListeners(new ValueChangeEvent(getSource(),feature,oldValue,newValue));
  }
}
