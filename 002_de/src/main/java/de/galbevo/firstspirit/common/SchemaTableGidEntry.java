package de.galbevo.firstspirit.common;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.util.UUID;

/**
 * Gid entry of type {@link GidRegistry.GidEntry.Type#SCHEMA_TABLE SCHEMA_TABLE}, identified by schema id and table name.
 */
public class SchemaTableGidEntry extends GidRegistry.GidEntry {

  /**
   * Wraps an existing value map whose primary key is expected to be a two-part CompositeValue of
   * schema id and table name.
   */
  public SchemaTableGidEntry(final ValueMap<CompositeValue> valueMap) {
    super(valueMap);
  }

  /**
   * Creates a new schema table entry.
   * @param gid the new global id.
   * @param schemaId the id of the schema.
   * @param table the name of the table.
   */
  public SchemaTableGidEntry(final UUID gid, final long schemaId, final String table) {
    // The key order schema id, table must match the indexes 0 and 1 read by the getters.
    super(new ValueMap<CompositeValue>(GidRegistry.SCHEMA_TABLE_KEY, new CompositeValue(schemaId, table)));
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

  @Override
  public Type getType() {
    return Type.SCHEMA_TABLE;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal entries hash equally.
    return new HashCodeBuilder().append(getGid()).append(getType()).append(getSchemaId()).append(getTableName()).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SchemaTableGidEntry)) {
      return false;
    }

    final SchemaTableGidEntry other = (SchemaTableGidEntry) obj;

    // Entries with the same schema and table but different gids are unequal.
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

    return true;
  }

  @Override
  public CompositeValue toCompositeValue() {
    // Returns the stored key itself; its two parts are schema id and table name.
    return getValueMap().getPrimaryKeyValue();
  }

  @Override
  public String toString() {
    return "SchemaTableGidEntry[" + getGid() + " | schema=" + getSchemaId() + ", table=" + getTableName() + ']';
  }
}
