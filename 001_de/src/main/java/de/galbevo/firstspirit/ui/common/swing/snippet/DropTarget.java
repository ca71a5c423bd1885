package de.galbevo.firstspirit.ui.common.swing.snippet;

/**
 * Specifies a drag & drop target
 */
public class DropTarget {
  private final int _index;
  /**
   * This is separate from _index, so the indicator can point at one cell while the insertion goes
   * to a different position.
   */
  private final int _insertIndex;
  private final boolean _replace;

  /**
   * Constructor
   * @param index
   * @param insertIndex
   * @param replace
   */
  public DropTarget(int index, int insertIndex, boolean replace) {
    _index = index;
    _insertIndex = insertIndex;
    _replace = replace;
  }

  /**
   * @return the drop indicator position
   */
  public int getIndex() {
    return _index;
  }

  /**
   * @return position to insert an object when not replacing an object
   */
  public int getInsertIndex() {
    return _insertIndex;
  }

  /**
   * @return <code>true</code> when replacing an object
   */
  public boolean isReplace() {
    return _replace;
  }
}
