/*
 * Holds an event's ActionEventType, fixed at construction, and reports it through getType;
 * toString shows that type together with the instance's hashCode.
 */
package de.galbevo.common.base;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;

/**
 * Base class for events.
 */
public abstract class AbstractEvent implements ActionEvent {

   private final ActionEventType _type;

   public AbstractEvent(ActionEventType type) {
      _type = type;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ActionEventType getType() {
      return _type;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "AbstractEvent[" + _type + "]@" + hashCode();
   }

}
