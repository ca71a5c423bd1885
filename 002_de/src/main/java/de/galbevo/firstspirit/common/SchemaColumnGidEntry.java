package de.galbevo.firstspirit.common;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.util.UUID;

/**
 * Gid entry of type {@link GidRegistry.GidEntry.Type#SCHEMA_COLUMN SCHEMA_COLUMN}, identified by schema id, table name and column name.
 */
public class SchemaColumnGidEntry extends GidRegistry.GidEntry {

  /**
   * Wraps an existing value map whose primary key is expected to be a three-part CompositeValue of
   * schema id, table and column.
   */
  public SchemaColumnGidEntry(final ValueMap<CompositeValue> valueMap) {
    super(valueMap);
  }

  /**
   * Creates a new schema column entry.
   * @param gid the new global id.
   * @param schemaId the id of the schema.
   * @param table the name of the table.
   * @param column the name of the column.
   */
  public SchemaColumnGidEntry(final UUID gid, final long schemaId, final String table, final String column) {
    // The key order schema id, table, column must match the indexes 0, 1 and 2 read by the
    // getters.
    super(new ValueMap<CompositeValue>(GidRegistry.SCHEMA_COLUMN_KEY, new CompositeValue(schemaId, table, column)));
    getValueMap().put("uuid", gid);
  }

  /**
   * @return the id of the schema.
   */
  public Long getSchemaId() {
    final CompositeValue v = getValueMap().getPrimaryKeyValue();
    // The cast assumes the id was stored as a long, as the constructor does.
    return (Long) v.getValue(0);
  }

  /**
   * @return the name of the table.
   */
  public String getTableName() {
    final CompositeValue v = getValueMap().getPrimaryKeyValue();
    return (String) v.getValue(1);
  }

  /**
   * @return the name of the column.
   */
  public String getColumnName() {
    final CompositeValue v = getValueMap().getPrimaryKeyValue();
    return (String) v.getValue(2);
  }

  @Override
  public Type getType() {
    return Type.SCHEMA_COLUMN;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal entries hash equally.
    return new HashCodeBuilder().append(getGid()).append(getType()).append(getSchemaId()).append(getTableName()).append(getColumnName()).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SchemaColumnGidEntry)) {
      return false;
    }

    final SchemaColumnGidEntry other = (SchemaColumnGidEntry) obj;

    // Entries with the same schema, table and column but different gids are unequal.
    if (!Objects.equal(other.getGid(), getGid())) {
      return false;
    }

    if (!Objects.equal(other.getType(), getType())) {
      return false;
    }

    if (!Objects.equal(other.getSchemaId(), getSchemaId())) {
      return false;
    }

    if (!Objects.equal(other.getTableName(), getTableName())) {
      return false;
    }

    if (!Objects.equal(other.getColumnName(), getColumnName())) {
      return false;
    }

    return true;
  }

  @Override
  public CompositeValue toCompositeValue() {
    // Returns the stored key itself; its three parts are schema id, table and column.
    return getValueMap().getPrimaryKeyValue();
  }

  @Override
  public String toString() {
    return "SchemaColumnGidEntry[" + getGid() + " | schema=" + getSchemaId() + ", table=" + getTableName() + ", column=" + getColumnName() + ']';
  }
}
