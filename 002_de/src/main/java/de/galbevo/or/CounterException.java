/*
 * Signals a failure while producing counter values; each constructor passes its message or cause
 * straight to ORException.
 */
package de.galbevo.or;

import java.sql.SQLException;

public class CounterException extends ORException {
   private static final long serialVersionUID = 0L;

   public CounterException() {
      super();
   }

   public CounterException(String message) {
      super(message);
   }

   public CounterException(SQLException e) {
      super(e);
   }

   public CounterException(Throwable e) {
      super(e);
   }
}
