package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Point;

import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;

/**
 * Context interface for actions.
 *
 */
public interface ActionContext extends SpecialistsBroker {

  /**
   * An enumeration of the three possible states of the mouse buttons during a mouse click.
   *
   */
  enum Button {
    /**
     * No mouse button pressed or mouse button other than left hand mouse button.
     */
    LEFT,

    /**
     * Middle hand mouse button pressed.
     */
    MIDDLE,

    /**
     * Right hand mouse button pressed.
     */
    RIGHT
  }

  /**
   * Callback for mouse buttons click events inside the designer.
   * The event may be already consumed by some entity inside the designer (e.g. inline editor for state title).
   * Does nothing if the event is already consumed.
   *
   * @param button     Mouse button
   * @param clickCount number of clicks on mouse button
   * @param position   Mouse position
   * @param modifiers  mouse event modifiers
   * @return <code>true</code> to consume the event, <code>false</code> otherwise
   */
  boolean onClick(Button button, int clickCount, final Point position, int modifiers);

  /**
   * Callback for KeyEvent inside the designer.
   * The event may be already consumed by some entity inside the designer (e.g. inline editor for state title).
   * Does nothing if the event is already consumed.
   *
   * @param keyStroke The two events pressed/released.
   *
   * @return <code>true</code> to consume the event, <code>false</code> otherwise
   */
  boolean onKeyStroke(KeyStroke keyStroke);

  /**
   * Callback for changes in selection state of graph cells.
   * Used to update states of actions that could be disabled and enabled depending on graph structure and
   * selection state set.
   */
  void onSelectionChanged();

  /**
   * Callback for changes in graph model.
   * Used to update states of actions that could be disabled and enabled depending on graph structure and
   * selection state set.
   */
  void onGraphChanged();

  /**
   * Callback for undoable edits.
   *
   * @param edit undoable edit
   */
  void onUndoableEdit(final UndoableEdit edit);

  /**
   * Callback for MouseWheel inside the designer.
   *
   * @param rotation  amount of rotation
   * @param modifiers mouse event modifiers
   *
   * @return <code>true</code> to consume the event, <code>false</code> otherwise
   */
  boolean onWheel(int rotation, int modifiers);
}
