/*
 * Callbacks for a selection being started, changed and stopped.
 */
package jalnevia.view;

/**
 * A selection listener.
 */
public interface SelectionListener
{
   public void selectionStarted(Position anchor);
   public void selectionChanged(Position beginPos, Position endPos);
   public void selectionStopped();
}
