package de.galbevo.firstspirit.storage.cleanup;

/**
 * Parameters for a repository clean up task
 *
 * @see CleanUpTaskParameters
 * @see CleanUpParameters
 * @see de.galbevo.firstspirit.storage.cleanup.RepositoryCleaner
 */
public class RepositoryTaskParameters implements CleanUpTaskParameters {
  /**
   * Stays the same while the serialized form of the single flag stays the same.
   */
  private static final long serialVersionUID = 0L;

  private boolean _ignoreTemplateStore;

  public RepositoryTaskParameters() {
  }

  @Override
  public String getName() {
    return "Repository clean up task";
  }

  /**
   * Finds the task class by name instead of by a direct reference. It fails with
   * IllegalStateException if that class is missing or is not a CleanUpTask.
   */
  @Override
  public Class<? extends CleanUpTask<?>> getCleanUpTask() {
    try {
      final Class<?> clazz = Class.forName("de.galbevo.firstspirit.storage.cleanup.RepositoryCleaner");
      if (!CleanUpTask.class.isAssignableFrom(clazz)) {
        throw new IllegalStateException(clazz.getName() + " does not implement " + CleanUpTask.class.getName());
      }
      // The cast is unchecked; the generic argument is not verified at runtime.
      return (Class<? extends CleanUpTask<?>>) clazz;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return "RepositoryCleanupTask";
  }

  /**
   * Flag indicating whether the template store should be ignored.
   *
   * @return true if the template store should be ignored
   */
  public boolean ignoreTemplateStore() {
    return _ignoreTemplateStore;
  }

  /**
   * Sets whether the template store should be ignored.
   *
   * @param ignoreTemplateStore true if the template store should be ignored
   */
  public void setIgnoreTemplateStore(boolean ignoreTemplateStore) {
    _ignoreTemplateStore = ignoreTemplateStore;
  }

  /**
   * Equality and hash depend only on the flag, so two parameter objects with the same setting are
   * interchangeable.
   */
  @Override
  public int hashCode() {
    return _ignoreTemplateStore ? 1 : 0;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RepositoryTaskParameters && ((RepositoryTaskParameters) obj).ignoreTemplateStore() == _ignoreTemplateStore;
  }
}
