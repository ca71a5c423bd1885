package de.galbevo.firstspirit.service.ppool.util;

/**
 * Class for holding index structure information from a node.
 *
 *
 */
public class SiblingProvider
{
  private long _nextSiblingId;
  private long _previousSiblingId;


  /**
   * -1 marks an unknown sibling, which the import treats as "no sibling".
   */
  public SiblingProvider()
  {
    _nextSiblingId = -1;
    _previousSiblingId = -1;
  }

  /**
   * Returns the id of the sibling node directly behind this provider.
   *
   * @return The id of the sibling node behind
   */
  public long getNextSiblingId()
  {
    return _nextSiblingId;
  }

  /**
   * Sets the id of the node, which is situated behind this node.
   *
   * @param nextSibling
   *          the id of the next sibling
   */
  public void setNextSiblingId(final long nextSibling)
  {
    _nextSiblingId = nextSibling;
  }

  /**
   * Returns the id of the sibling node directly in front of this provider.
   *
   * @return The id of the sibling node in front
   */
  public long getPreviousSiblingId()
  {
    return _previousSiblingId;
  }

  /**
   * Sets the id of the node, which is situated in front of this node.
   *
   * @param previousSibling
   *          the id of the previous sibling
   */
  public void setPreviousSiblingId(final long previousSibling)
  {
    _previousSiblingId = previousSibling;
  }
}
