/*
 * Parameters for the content clean-up task: a set of pairs, each a schema id (Long) with its UID
 * (String). The task class is loaded by name and checked to be a CleanUpTask. Equality and hash
 * code depend only on the set of pairs.
 */
package de.galbevo.firstspirit.content;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTask;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskParameters;

import java.util.Set;

/**
 *  Object class for the {@link ContentCleanUpTask}
 */
public class ContentTaskParameters implements CleanUpTaskParameters {

  private static final long serialVersionUID = 0L;
  /**
   * Stored as passed in, without copying, so changes the caller makes to the set show up here and
   * in equals and hashCode.
   */
  private final Set<Pair<Long, String>> _schemaId2Uid;

  /**
   * @param schemeIds2Uid pairs of schema uids with ids
   */
  public ContentTaskParameters(final Set<Pair<Long, String>> schemeIds2Uid) {
    _schemaId2Uid = schemeIds2Uid;
  }

  @Override
  public String getName() {
    return "Content clean up task";
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<? extends CleanUpTask<?>> getCleanUpTask() {
    try {
      // Loaded reflectively by name; a missing class and a class that is not a CleanUpTask both
      // end in IllegalStateException.
      final Class<?> clazz = Class.forName("de.galbevo.firstspirit.content.ContentCleanUpTask");
      if (!CleanUpTask.class.isAssignableFrom(clazz)) {
        throw new IllegalStateException(clazz.getName() + " does not implement "
            + CleanUpTask.class.getName());
      }

      return (Class<? extends CleanUpTask<?>>) clazz;

    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  public Set<Pair<Long, String>> getSchemes() {
    return _schemaId2Uid;
  }

  public String toString() {
    final StringBuilder buf = new StringBuilder();
    buf.append("ContentCleanupTask for schemes[");
    for (final Pair<Long, String> schemeId : _schemaId2Uid) {
      // Writes each entry as uid(id) followed by ", ", so a single scheme gives
      // "ContentCleanupTask for schemes[products(12), ]".
      buf.append(schemeId.getValue()).append('(').append(schemeId.getKey()).append("), ");
    }
    buf.append(']');
    return buf.toString();
  }


  @Override
  public int hashCode() {
    return _schemaId2Uid.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof ContentTaskParameters
        && ((ContentTaskParameters) obj).getSchemes().equals(_schemaId2Uid);
  }
}
