/*
 * Constraint on a content table that keeps the schema uid and table name from construction, an
 * optional select and a release flag. It dispatches itself to a content visitor.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.EntityType;

public class ContentConstraintImpl implements ContentConstraint, VisitableContentConstraint {

    private static final long serialVersionUID = 8107646208393328775L;

    private String _schema;
    private String _table;
    Select _select;
    private boolean _releaseFlag;

    /**
     * Delegates with a null select, so getSelect returns null until setSelect is called.
     */
    public ContentConstraintImpl(Schema schema, EntityType entityType) {
        this(schema, entityType, null);
    }

    /**
     * Keeps only the schema uid and the entity type name, not the objects themselves. A null
     * schema or entity type throws NullPointerException here.
     */
    public ContentConstraintImpl(Schema schema, EntityType entityType, Select select) {
        _select = select;
        _table = entityType.getName();
        _schema = schema.getUid();
    }

    /**
     * Leaves schema, table and select null and the release flag false.
     */
    public ContentConstraintImpl() {}

    public String getSchemaUid() {
        return _schema;
    }

    public String getTable() {
        return _table;
    }

    public void setSelect(Select value) {
        _select = value;
    }

    public Select getSelect() {
        return _select;
    }

    public boolean getReleaseFlag() {
        return _releaseFlag;
    }

    public void setReleaseFlag(boolean value) {
        _releaseFlag = value;
    }

    public void visit(ContentConstraintVisitor visitor) {
        visitor.visit(this);
    }
}
