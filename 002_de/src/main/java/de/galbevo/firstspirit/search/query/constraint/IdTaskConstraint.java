/*
 * Immutable task constraint that pairs a numeric id with whether it names a task or a workflow.
 */
package de.galbevo.firstspirit.search.query.constraint;

public class IdTaskConstraint implements TaskConstraint {

    private static final long serialVersionUID = 1L;

    /**
     * Chooses whether the id is matched as a task id or as a workflow id.
     */
    public enum Kind {
        TASK, WORKFLOW
    };

    private final Kind _kind;
    private final long _id;

    public IdTaskConstraint(long id, Kind kind) {
        _id = id;
        _kind = kind;
    }

    public long getId() {
        return _id;
    }

    public Kind getKind() {
        return _kind;
    }

}
