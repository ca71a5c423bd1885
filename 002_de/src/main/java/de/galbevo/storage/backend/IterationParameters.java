package de.galbevo.storage.backend;

import de.galbevo.storage.Type;

/**
 * Parameters for iterating files.
 */
@SuppressWarnings({"QuestionableName"})
public class IterationParameters {

    /**
     * Stop conditions for iteration.
     */
    public enum StopCondition { ID_CHANGE, TYPE_CHANGE, BASE_TYPE_CHANGE}

    /**
     * File id.
     */
    private final long _id;

    /**
     * First file type to include in result.
     */
    private final Type _type;

    /**
     * Revision id to push to revision providers.
     */
    private final long _revisionId;

    /**
     * Return ascending items.
     */
    private final boolean _ascending;

    /**
     * Stop conditions.
     */
    private final StopCondition[] _stopConditions;

    /**
     * Construct all parameters.
     *
     * @param id             correlation id to search for
     * @param type           content type include in the result
     * @param revisionId     revision id
     * @param ascending      true to order the result ascending
     * @param stopConditions conditions to stop the iteration
     */
    public IterationParameters(
            final long id, final Type type, final long revisionId, final boolean ascending,
            final StopCondition... stopConditions) {
        _id = id;
        _type = type;
        _revisionId = revisionId;
        _ascending = ascending;
        // The varargs array is kept as given and returned by getStopConditions. An empty array
        // means no stop condition.
        _stopConditions = stopConditions;
    }

    /**
     * Returns the correlation id.
     *
     * @return return file and/or revision with this id
     */
    public long getId() {
        return _id;
    }

    /**
     * Get type information of the first file to be included in the result.
     *
     * @return type of the first file
     */
    public Type getType() {
        return _type;
    }

    /**
     * Returns the revision id to search for files there matching the correlation id {@code _id}.
     *
     * @return revision id to push to providers, if requested
     */
    public long getRevisionId() {
        return _revisionId;
    }

    /**
     * Returns parameter to decide, whenever the result should be returned sorted ascending or descending (if applied).
     *
     * @return true to order by ascending values
     */
    public boolean isAscending() {
        return _ascending;
    }

    /**
     * Return all stop conditions.
     */
    public StopCondition[] getStopConditions() {
        return _stopConditions;
    }

    /**
     * Factory to create parameters.
     *
     * @param id          correlation id to be searched for
     * @param type        type of the file to start with
     * @param revision    revision to push, may be 0, if not applicable
     * @param useBaseType false, to load exact this type, true to include all file types with the same base type
     * @param ascending   true, to order ascending
     * @return new parameter stopping on id change and type or base type change
     */
    public static IterationParameters create(
            final long id, final Type type, final long revision, final boolean useBaseType, final boolean ascending) {
        // Always stops on id change, plus either a base type change or an exact type change.
        return new IterationParameters(
                id, type, revision, ascending,
                StopCondition.ID_CHANGE,
                useBaseType ? StopCondition.BASE_TYPE_CHANGE : StopCondition.TYPE_CHANGE);
    }

    /**
     * Factory to create parameters.
     *
     * @param startId start id (null for 0), iterating ascending from type 0 without stop conditions
     * @return new parameter
     */
    public static IterationParameters create(final Long startId) {
        // A null start id means 0. The iteration starts at cached type 0 with revision 0,
        // ascending, with no stop conditions.
        return new IterationParameters(
                startId != null ? startId : 0, Type.createType(0), 0, true);
    }
}
