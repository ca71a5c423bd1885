package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Point;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Represents an event handling context for edit actions.
 */
public interface ActionContext extends SpecialistsBroker {

  /**
   * Constant enumeration that represents mouse buttons.
   */
  public enum Button {
    /**
     * The left (first) mouse button.
     */
    LEFT,
    /**
     * The middle (third) mouse button.
     */
    MIDDLE,
    /**
     * The right (second) mouse button.
     */
    RIGHT
  }


  /**
   * Invoked by the enclosing view whenever a mouse button was pressed or released on the context.
   *
   * @param button
   *          The mouse button that was pressed or released.
   *
   * @param clickCount
   *          The total number of clicks that have happened until now.
   *
   * @param location
   *          The <code>Point</code> identifying the current mouse position.
   *
   * @param buttonDown
   *          <code>true</code> if <code>button</code> was pressed, <code>false</code> if it was released.
   *
   * @return <code>true</code> if the event was consumed by this method, <code>false</code> otherwise.
   */
  public boolean onClick(Button button, int clickCount, Point location, int buttonDown);

  /**
   * The enclosing view calls this method whenever the mouse wheel is rotated.
   *
   * @return <code>true</code> if the event was consumed by this method, <code>false</code> otherwise.
   */
  boolean onWheel(int steps, int modifiers);

  /**
   * The enclosing view calls this method whenever a keystroke is performed.
   *
   * @param keyStroke
   *          The keystroke that has been performed. This may be a KEY_PRESSED, KEY_RELEASED, or KEY_TYPED event.
   *
   * @return <tt>true</tt> if this class uses the keystroke and
   *         <tt>false</tt> if the enclosing view should use it.
   */
  boolean onKeyStroke(KeyStroke keyStroke);

  /**
   * Informs the context that the edited schema has changed.
   */
  public void onGraphChanged();

  /**
   * Informs the context that the selected graph node has changed.
   */
  public void onSelectionChanged();

  /**
   * Retrieves the location of the current mouse position.
   *
   * @return The <code>Point</code> identifying the current mouse position.
   */
  public Point getLocation();

  /**
   * Retrieves an action for a specific edit action type.
   *
   * @param action
   *          The edit action for which to retrieve an <code>Action</code> instance.
   *
   * @return An <code>Action</code> that can be bound to a keystroke, toolbar button, or menu entry.
   */
  public Action get(EditAction action);

  /**
   * Configures the editor to only show usable attributes in the column details view.
   *
   * @param showUsableAttributesOnly <code>true</code> if only usable attributes shall be shown,
   *                                 <code>false</code> if all attributes shall be shown.
   */
  void setShowUsableAttributesOnly(boolean showUsableAttributesOnly);
}
