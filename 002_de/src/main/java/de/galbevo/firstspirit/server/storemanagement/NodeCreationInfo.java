package de.galbevo.firstspirit.server.storemanagement;

import java.io.Serializable;

/**
 * Creation time and creating user of a node.
 */
public final class NodeCreationInfo implements Serializable {
  /**
   * A fixed version id of 0, so changing the fields alters the serialized form without a version
   * change.
   */
  private static final long serialVersionUID = 0L;
  private final long _time;
  private final long _userId;

  /**
   * Immutable: both values are set once here.
   */
  NodeCreationInfo(long time, long userId) {
    _time = time;
    _userId = userId;
  }

  /**
   * The timestamp at which the node has been created.
   */
  public long getTime() {
    return _time;
  }

  /**
   * The ID of the user that has created the node.
   */
  public long getUserId() {
    return _userId;
  }
}
