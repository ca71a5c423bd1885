/*
 * Holds the identity of one entity version: schema id and uid, entity type name, entity id, and
 * the valid-from, valid-to and release-to values of a temporal identifier. from() builds it from
 * an Entity. equals compares all seven values, and hashCode delegates to a lazily created inner
 * HashCode that appends the same seven values in the same order.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.common.util.HashCode;
import de.galbevo.common.util.Objects;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.Serializable;

public class EntityInfoImpl implements EntityInfo, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The only non-final field; setSchemaId can replace it after construction, and equals and the
   * hash code both read it.
   */
  private long _schemaId;
  private final long _entityId;
  private final long _validFrom;
  private final long _validTo;
  private final long _releaseTo;
  private final String _schemaUid;
  private final String _entityTypeName;

  /**
   * Created by getHashCode on first use, not in the constructor.
   */
  private HashCode _hashCode;

  public EntityInfoImpl(long schemaId, String schemaUid, String entityTypeName, long entityId, long validFrom, long validTo, long releaseTo) {
    _schemaId = schemaId;
    _schemaUid = schemaUid;
    _entityTypeName = entityTypeName;
    _entityId = entityId;
    _validFrom = validFrom;
    _validTo = validTo;
    _releaseTo = releaseTo;
  }

  public static EntityInfo from(long schemaId, String schemaUid, Entity entity) {
    Identifier identifier = entity.getIdentifier();
    if(identifier instanceof TemporalIdentifier) {
      TemporalIdentifier ident = (TemporalIdentifier) identifier;
      return new EntityInfoImpl(schemaId, schemaUid, entity.getEntityType().getName(), ident.getId(), ident.getValidFrom(), ident.getValidTo(), ident.getReleaseTo());
    }

    // Entities whose identifier is not a TemporalIdentifier give null here rather than an
    // exception, so callers must check the result.
    return null;
  }

  @Override
  public long getSchemaId() {
    return _schemaId;
  }

  public void setSchemaId(long schemaId) {
    this._schemaId = schemaId;
  }

  @Override
  public String getSchemaUid() {
    return _schemaUid;
  }

  @Override
  public String getEntityTypeName() {
    return _entityTypeName;
  }

  @Override
  public long getEntityId() {
    return _entityId;
  }


  @Override
  public long getValidFrom() {
    return _validFrom;
  }

  @Override
  public long getValidTo() {
    return _validTo;
  }

  @Override
  public long getReleaseTo() {
    return _releaseTo;
  }

  @Override
  public String toString() {
    // Validity and release values are left out, so two versions of the same entity that are not
    // equal print the same text.
    StringBuilder buf = new StringBuilder(16);
    buf.append("Entity[Schema=").append(_schemaUid).append('(').append(_schemaId).append(')');
    buf.append(", entityType=").append(_entityTypeName);
    buf.append(", fs-id=").append(_entityId);
    buf.append(']');
    return buf.toString();
  }

  protected final HashCode getHashCode() {
    if(_hashCode == null) {
      _hashCode = new EntityInfoHashCode();
    }
    return _hashCode;
  }

  @Override
  public int hashCode() {
    return getHashCode().toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Any EntityInfoImpl, including a subclass instance, can be equal when the seven values match.
    return obj == this || ((obj instanceof EntityInfoImpl) && equals((EntityInfoImpl) obj));
  }

  /**
   * Reads every value through its getter rather than the field, so a subclass overriding a getter
   * changes what is compared.
   */
  protected boolean equals(EntityInfoImpl other) {
    return Objects.equal(getSchemaId(), other.getSchemaId())
        && Objects.equal(getSchemaUid(), other.getSchemaUid())
        && Objects.equal(getEntityTypeName(), other.getEntityTypeName())
        && Objects.equal(getEntityId(), other.getEntityId())
        && Objects.equal(getValidFrom(), other.getValidFrom())
        && Objects.equal(getValidTo(), other.getValidTo())
        && Objects.equal(getReleaseTo(), other.getReleaseTo());
  }

  /**
   * Non-static inner class, so each instance reads the getters of the EntityInfoImpl that created
   * it, matching the fields compared in equals.
   */
  public class EntityInfoHashCode extends HashCode {
    private static final long serialVersionUID = 0L;

    public EntityInfoHashCode() {
      super(4712);
    }

    @Override
    protected void append() {
      append(EntityInfoImpl.this.getSchemaId());
      append(EntityInfoImpl.this.getSchemaUid());
      append(EntityInfoImpl.this.getEntityTypeName());
      append(EntityInfoImpl.this.getEntityId());
      append(EntityInfoImpl.this.getValidFrom());
      append(EntityInfoImpl.this.getValidTo());
      append(EntityInfoImpl.this.getReleaseTo());
    }
  }
}
