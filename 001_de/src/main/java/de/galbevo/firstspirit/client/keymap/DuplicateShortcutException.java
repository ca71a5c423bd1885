/*
 * Unchecked exception raised when one shortcut is bound to more than one action. Its message puts
 * the action's string form and the shortcut first, then the caller's message on a new line, and it
 * always sets the same error code.
 */
package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.UncheckedException;

/**
 * Is thrown if same shortcut sequences are assigned to multiple actions.
 */
public class DuplicateShortcutException extends UncheckedException {
  private static final long serialVersionUID = 0;
  /**
   * Both fields are transient, so they are null after the exception is deserialized.
   */
  private final transient Action _action;
  private final transient Shortcut _shortcut;

  public DuplicateShortcutException(final String message, final Action action, final Shortcut shortcut) {
    super("Duplicate shortcut found. '" + action + "' shortcut=" + shortcut + '\n' + message);
    setErrorCode("fs-resource.fs.client.keymap.DuplicateShortcutException");
    _action = action;
    _shortcut = shortcut;
  }

  public Action getAction() {
    return _action;
  }

  public Shortcut getShortcut() {
    return _shortcut;
  }
}
