package de.galbevo.or;

/**
 * This exception indicates that the current state of the database failed the
 * check for concurrent modifications.
 */
public class ConcurrentChangeException extends CommitFailedException {
   private static final long serialVersionUID = 0L;

   /**
    * As a CommitFailedException subclass, it is also caught by handlers of general commit
    * failures.
    */
   public ConcurrentChangeException(String reason) {
      super(reason);
   }
}
