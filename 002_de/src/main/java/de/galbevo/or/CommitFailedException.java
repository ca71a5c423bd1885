package de.galbevo.or;

/**
 * This Exception indicates that a commit to the database could not be made, although
 * all the local checks for consistency could be passed.<br>
 * This is caused by database constraints like:<br>
 * <ul>
 * <li>unique
 * <li>primary key
 * <li>or by a trigger
 * </ul>
 */
public class CommitFailedException extends ORException {
   private static final long serialVersionUID = 1L;

   public CommitFailedException(String reason) {
      super(reason);
   }

   public CommitFailedException(String reason, Throwable cause) {
      // The cause is attached through initCause rather than passed to the super constructor.
      super(reason);
      initCause(cause);
   }

   public CommitFailedException(Throwable cause) {
      // A null cause gives a null message.
      this(cause != null ? cause.toString() : null, cause);
   }
}
