package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.UncheckedException;

/**
 * Is thrown if same named actions are added to the {@link Keymap}.
 */
public class DuplicateActionException extends UncheckedException {
  private static final long serialVersionUID = 0;
  /**
   * This is transient, so after serialization the action is lost and getAction returns null.
   */
  private final transient Action _action;

  public DuplicateActionException(final Action action) {
    super("Duplicate keymap action definition for '" + action + "'!");
    setErrorCode("fs-resource.fs.client.keymap.DuplicateActionException");
    _action = action;
  }

  public Action getAction() {
    return _action;
  }
}
