package de.galbevo.common.gui;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;

/**
 * Runs code on the event dispatch thread (EDT): directly when already there, else queued.
 */
public final class EventDispatchThreadHelper {

  /** System property that switches on the check for Swing access outside the EDT. */
  public static final String CHECK_EDT_VIOLATION = "checkEDTViolation";


  /** Code to run on the EDT, told of its outcome when run through {@link #invokeAndWait(Runnable)}. */
  public interface Operation extends Runnable {

    void onSuccess();

    /** Called with the InterruptedException or InvocationTargetException of the run. */
    void onFailure(Throwable t);
  }


  /** Operation doing nothing on success and rethrowing failures as runtime exceptions. */
  public abstract static class OperationAdapter implements Operation {

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(final Throwable t) {
      if (t instanceof InterruptedException) {
        // Sets the interrupt flag again instead of throwing.
        Thread.currentThread().interrupt();
        return;
      }
      // Unwraps an InvocationTargetException, so the failure of the run itself is thrown.
      final Throwable cause = t instanceof InvocationTargetException ? ((InvocationTargetException) t).getTargetException() : t;
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      // Checked causes are wrapped, since onFailure cannot throw them.
      throw new RuntimeException(cause);
    }
  }


  private EventDispatchThreadHelper() {
  }


  /** Queues the runnable on the EDT (also when called on the EDT, it runs after the current event). */
  public static void invokeLater(final Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }


  /**
   * Queues the runnable on the EDT.
   *
   * @param afterPendingEvents true to let it run only after the events queued meanwhile (e.g. by the
   *                           layout or scrolling the current event causes), one event cycle later
   */
  public static void invokeLater(final Runnable runnable, final boolean afterPendingEvents) {
    if (afterPendingEvents) {
      // The inner call is queued only when the outer runs, so it lands behind everything queued in
      // between.
      SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(runnable));
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }


  /**
   * Runs the runnable on the EDT and waits for it. An {@link Operation} is told of success or failure;
   * for a plain runnable a failure is rethrown as runtime exception (an interrupt only sets the flag).
   */
  public static void invokeAndWait(final Runnable runnable) {
    final Operation operation = runnable instanceof Operation ? (Operation) runnable : null;
    try {
      // Runs directly on the EDT, because SwingUtilities.invokeAndWait cannot be called from the
      // EDT.
      if (SwingUtilities.isEventDispatchThread()) {
        try {
          runnable.run();
        } catch (RuntimeException | Error e) {
          if (operation == null) {
            throw e;
          }
          // Wrapped so an Operation sees the same exception type as when the run happens on
          // another thread.
          throw new InvocationTargetException(e);
        }
      } else {
        SwingUtilities.invokeAndWait(runnable);
      }
    } catch (InterruptedException | InvocationTargetException e) {
      if (operation != null) {
        operation.onFailure(e);
      } else {
        // A plain runnable gets the adapter's handling: rethrown at runtime, or the interrupt flag
        // set.
        new OperationAdapter() {
          @Override
          public void run() {
          }
        }.onFailure(e);
      }
      // onSuccess is not called after a failure.
      return;
    }
    if (operation != null) {
      operation.onSuccess();
    }
  }


  /** Throws an IllegalStateException when not called on the EDT. */
  public static void assertInEDT() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Not called in the event dispatch thread: " + Thread.currentThread().getName());
    }
  }


  /** Whether Swing access outside the EDT shall be checked (system property {@value #CHECK_EDT_VIOLATION}). */
  public static boolean checkEDTViolation() {
    // True only when the property is set to "true", in any case.
    return Boolean.getBoolean(CHECK_EDT_VIOLATION);
  }
}
