/*
 * Lets the Berkeley DB DPL store EntityInfoImpl as seven plain fields in its place.
 * initializeProxy copies them out of the instance when storing, and convertProxy builds a new
 * EntityInfoImpl from them when loading. Any value of EntityInfoImpl not captured here is lost on
 * a round trip.
 */
package de.galbevo.firstspirit.storage.archive;

import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PersistentProxy;

import de.galbevo.or.impl.schema.EntityInfoImpl;

@Persistent(proxyFor = EntityInfoImpl.class)
public class EntityInfoImplProxy implements PersistentProxy<EntityInfoImpl> {

  private long _schemaId;
  private String _entityTypeName;
  private String _schemaUid;
  private long _entityId;
  private long _releaseTo;
  private long _validFrom;
  private long _validTo;

  @Override
  public void initializeProxy(final EntityInfoImpl info) {
    _schemaId = info.getSchemaId();
    _schemaUid = info.getSchemaUid();
    _entityTypeName = info.getEntityTypeName();
    _entityId = info.getEntityId();
    _validFrom = info.getValidFrom();
    _validTo = info.getValidTo();
    _releaseTo = info.getReleaseTo();
  }

  @Override
  public EntityInfoImpl convertProxy() {
    return new EntityInfoImpl(_schemaId, _schemaUid, _entityTypeName, _entityId, _validFrom, _validTo, _releaseTo);
  }
}
