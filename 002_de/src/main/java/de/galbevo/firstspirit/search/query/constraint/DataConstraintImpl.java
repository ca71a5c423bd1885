/*
 * Constraint over data or meta data properties. The static factories fix the kind, start in
 * recursive mode and store the given properties in the inherited element list. exact and recursive
 * change the mode and return this, so calls can be chained.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.property.DataProperty;

public class DataConstraintImpl extends TypedElements<DataProperty> implements MetaDataConstraint, VisitableElementConstraint {

    private static final long serialVersionUID = 1L;

    /**
     * Tells whether the properties are matched against data or against meta data.
     */
    public enum Kind {
        DATA, META
    }

    /**
     * EXACT matches elements that have the properties themselves; RECURSIVE also follows parents.
     */
    public enum Mode {
        EXACT, RECURSIVE
    }

    private final Kind _kind;
    private Mode _mode;

    /**
     * Private, so instances come only from onData or onMetaData. add spreads the array into the
     * list, so a null array fails there.
     */
    private DataConstraintImpl(Kind kind, Mode mode, DataProperty[] properties) {
        _kind = kind;
        _mode = mode;
        add(properties);
    }

    public static DataConstraintImpl onData(DataProperty[] properties) {
        return new DataConstraintImpl(Kind.DATA, Mode.RECURSIVE, properties);
    }

    public static DataConstraintImpl onMetaData(DataProperty[] properties) {
        return new DataConstraintImpl(Kind.META, Mode.RECURSIVE, properties);
    }

    public Kind getKind() {
        return _kind;
    }

    /**
     * The mode can be switched any number of times; the last call wins.
     */
    public MetaDataConstraint exact() {
        setMode(Mode.EXACT);
        return this;
    }

    public MetaDataConstraint recursive() {
        setMode(Mode.RECURSIVE);
        return this;
    }

    public Mode getMode() {
        return _mode;
    }

    private void setMode(Mode mode) {
        _mode = mode;
    }

    public void visit(ElementConstraintVisitor visitor) {
        visitor.visit(this);
    }
}
