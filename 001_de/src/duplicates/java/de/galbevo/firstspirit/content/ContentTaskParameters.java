package de.galbevo.firstspirit.content;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTask;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskParameters;

import java.util.Set;

/**
 * {@link CleanUpTaskParameters} for the content cleanup task.
 */
public class ContentTaskParameters implements CleanUpTaskParameters {
    private static final long serialVersionUID = 0L;

    /**
     * Collection of {@link Pair}s of all schema ids and schema uids that contain content that can be cleaned up.
     */
    private final Set<Pair<Long, String>> _schemaId2Uid;

    /**
     * Initializes this {@link ContentTaskParameters}.
     *
     * @param schemeIds2Uid
     *          collection of schema ids to uids
     */
    public ContentTaskParameters(final Set<Pair<Long, String>> schemeIds2Uid) {
        // The set is stored as given, not copied, so later changes by the caller affect equals,
        // hashCode and toString.
        _schemaId2Uid = schemeIds2Uid;
    }

    @Override
    public String getName() {
        return "Content clean up task";
    }

    @Override
    public Class<? extends CleanUpTask<?>> getCleanUpTask() {
        // task class is loaded by name
        try {
            // Loading by name means the task class is only resolved when the task is requested.
            Class<?> clazz = Class.forName("de.galbevo.firstspirit.content.ContentCleanUpTask");
            if (CleanUpTask.class.isAssignableFrom(clazz)) {
              //noinspection unchecked
              return (Class<? extends CleanUpTask<?>>) clazz;
            }
            // Reached only if the named class exists but does not extend CleanUpTask.
            throw new IllegalStateException(clazz.getName() + " does not implement " + CleanUpTask.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Set<Pair<Long, String>> getSchemes() {
        return _schemaId2Uid;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("ContentCleanupTask for schemes[");
        // Each entry prints as "uid(id), ", and a trailing separator remains before the closing
        // bracket.
        for (Pair<Long, String> schemeId : _schemaId2Uid) {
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
    public boolean equals(Object obj) {
        // Equality depends only on the set of scheme pairs, matching hashCode.
        return obj instanceof ContentTaskParameters
            && ((ContentTaskParameters)obj).getSchemes().equals(_schemaId2Uid);
    }
}
