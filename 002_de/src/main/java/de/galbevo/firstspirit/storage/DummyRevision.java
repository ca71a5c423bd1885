/*
 * Builds an uncommitted revision from an id, editor and comment by wrapping a storage revision
 * created with -1 for both numeric arguments and the UNCOMMITTED state.
 */
package de.galbevo.firstspirit.storage;

/**
 * Temporary, uncommitted revision.
 *
 */
public final class DummyRevision extends RevisionImpl
{

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 0x00000000L;

  public DummyRevision(long id, String editor, String comment)
  {
    super(id, new de.galbevo.storage.RevisionImpl(-1L, -1L, editor, comment, de.galbevo.storage.Revision.State.UNCOMMITTED), null);
  }
}
