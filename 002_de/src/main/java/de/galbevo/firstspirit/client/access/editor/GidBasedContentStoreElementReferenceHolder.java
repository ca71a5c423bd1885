/*
 * Holds a reference to a content-store dataset identified by a schema uid, an entity type name and
 * a gid, and resolves it again on every call, with no caching. getElement loads the schema through
 * the broker's StoreElementAgent and finds the entity with
 * ContentUtil.findEntityAndRepairGidRegistry. It then looks up the table template for the entity
 * type and wraps the entity as a Dataset. exists and toReference reuse these lookups, always in
 * the release or current state chosen at construction.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.templatestore.SchemaUtil;
import de.galbevo.or.schema.Entity;

import java.util.UUID;

public class GidBasedContentStoreElementReferenceHolder implements IDProviderReferenceHolder
{
  private final String _schemaUid;
  private final String _entityTypeName;
  private final UUID _gid;
  private final String _remote;
  private final SpecialistsBroker _broker;
  private final Language _language;
  private final boolean _release;

  public GidBasedContentStoreElementReferenceHolder(String schemaUid, String entityTypeName, UUID gid, String remote,
  	                                                SpecialistsBroker broker, Language language, boolean release)
  {
    _schemaUid = schemaUid;
    _entityTypeName = entityTypeName;
    _gid = gid;
    _remote = remote;
    _broker = broker;
    _language = language;
    _release = release;
  }

  @Override
  public Dataset getElement() throws IllegalStateException
  {
  	// Each missing piece (entity, schema or table template) yields null instead of an exception;
  	// getEntity already loads the schema once, so a call loads it twice.
  	final Entity entity = getEntity();
  	if(entity != null)
  	{
  		final Schema schema = getSchema();
  		if(schema != null)
  		{
  			TableTemplate table = SchemaUtil.findTableTemplate(schema, _entityTypeName);
  			return (table != null) ? table.getDataset(entity) : null;
      }
    }
  	return null;
  }

  private Entity getEntity()
  {
  	// getSchema() may return null and is passed on as is.
  	return ContentUtil.findEntityAndRepairGidRegistry(_broker, getSchema(), _entityTypeName, _release, _gid);
  }

  private Schema getSchema()
  {
    return (Schema) _broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(_schemaUid, Schema.UID_TYPE, _release);
  }

  public String getSchemaUid()
  {
    return _schemaUid;
  }

  public String getEntityTypeName()
  {
    return _entityTypeName;
  }

  public IDProvider.UidType getUidType()
  {
    return IDProvider.UidType.CONTENTSTORE_DATA;
  }

  public UUID getGid()
  {
    return _gid;
  }

  @Override
  public String getRemote()
  {
    return _remote;
  }

  @Override
  public boolean exists()
  {
    final Dataset dataset = getElement();
    // A dataset whose entity is in state NOT_EXISTS counts as absent, not just a null dataset.
    return (dataset != null) && (dataset.getEntity().getState() != Entity.PersistentState.NOT_EXISTS);
  }

  @Override
  public Reference toReference(ChangeCallback changeCallback)
  {
    // Only a missing schema throws; a missing entity still produces a reference.
    final Schema schema = getSchema();
    if(schema == null)
    {
      throw new IllegalStateException("Schema '" + _schemaUid + "' not found");
    }

    final Entity entity = getEntity();
    if(entity != null)
    {
      return new ContentReference(schema, entity, _language);
    }
    // Fallback when no entity is found: the reference is built from type name and gid alone.
    return new ContentReference(schema, _entityTypeName, _gid, _language);
  }

}
