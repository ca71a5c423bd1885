package de.galbevo.firstspirit.storage.cleanup;

/**
 * Parameters for the revision clean task
 *
 * @see de.galbevo.firstspirit.storage.cleanup.RevisionFilesCollector
 */
public class RevisionTaskParameters implements CleanUpTaskParameters {
  private static final long serialVersionUID = 0L;

  private boolean _doFullIteration;

  @Override
  public String getName() {
    return "Revisions clean up task";
  }

  /**
   * Loaded by name like the repository task. A missing class or one that does not implement
   * CleanUpTask ends in IllegalStateException.
   */
  @Override
  public Class<? extends CleanUpTask<?>> getCleanUpTask() {
    try {
      final Class<?> clazz = Class.forName("de.galbevo.firstspirit.storage.cleanup.RevisionFilesCollector");
      if (!CleanUpTask.class.isAssignableFrom(clazz)) {
        throw new IllegalStateException(clazz.getName() + " does not implement " + CleanUpTask.class.getName());
      }
      return (Class<? extends CleanUpTask<?>>) clazz;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Defines whether only the last revisions of the elementRevisionIds should be processed or all revisionIds.
   *
   * @return true if all revisionIds should be processed
   */
  public boolean doFullIteration() {
    return _doFullIteration;
  }

  /**
   * Defines whether only the last revisions of the elementRevisionIds should be processed or all revisionIds.
   *
   * @param doFullIteration true if all revisionIds should be processed, otherwise only the last revisionIds of the
   *                        element revisions
   */
  public void setDoFullIteration(boolean doFullIteration) {
    _doFullIteration = doFullIteration;
  }

  /**
   * Depends only on the iteration flag, matching equals, so equal parameters hash the same way.
   */
  @Override
  public int hashCode() {
    return _doFullIteration ? 1 : 0;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RevisionTaskParameters && ((RevisionTaskParameters) obj).doFullIteration() == _doFullIteration;
  }
}
