/*
 * Holds a reference to a content-store dataset identified by a schema uid, an entity type name and
 * an encoded key string. It resolves the dataset on each call by decoding the key against the
 * entity type's key and finding the entity in the schema session. The deprecated constructor takes
 * only a content uid and sets _convertLegacy, so the first call to getSchema, getSchemaUid or
 * getEntityTypeName loads the Content2 element and derives schema uid and entity type name from
 * it. The factory on builds a holder from an existing dataset by encoding its key values.
 * toReference falls back to a key-only reference when no dataset is found.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.templatestore.SchemaUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyValueBasedContentStoreElementReferenceHolder
    implements IDProviderReferenceHolder
{
  /**
   * Set only by the legacy constructor; convertLegacy clears it with compareAndSet before
   * converting, so the conversion is attempted at most once, even when the content can't be
   * loaded.
   */
  private final AtomicBoolean _convertLegacy = new AtomicBoolean(false);

  private final SpecialistsBroker _broker;
  private final Language _language;
  private final boolean _release;

  /**
   * Not final because convertLegacy may fill _schemaUid and _entityTypeName after construction;
   * for legacy holders they stay null until then, and afterwards too if the content uid can't be
   * resolved.
   */
  private String _contentUid;
  private String _schemaUid;
  private String _entityTypeName;
  private final String _encodedKey;
  private final String _remote;

  @Deprecated
  public KeyValueBasedContentStoreElementReferenceHolder(final String contentUid, final String encodedKey, final String remote,
                                                         final SpecialistsBroker broker, final Language language, final boolean release)
  {
    // Convert at first access
    _convertLegacy.set(true);
    // _schemaUid and _entityTypeName remain null here, which is why their readers call
    // convertLegacy first.
    _contentUid = contentUid;

    _encodedKey = encodedKey;
    _remote = remote;

    _broker = broker;
    _language = language;
    _release = release;
  }

  public KeyValueBasedContentStoreElementReferenceHolder(final String schemaUid, final String entityTypeName, final String encodedKey,
                                                         final String remote, final SpecialistsBroker broker, final Language language,
                                                         final boolean release)
  {
    _schemaUid = schemaUid;
    _entityTypeName = entityTypeName;
    _encodedKey = encodedKey;
    _remote = remote;

    _broker = broker;
    _language = language;
    _release = release;
  }

  /**
   * Builds one reference holder instance to the given dataset.
   *
   * @param dataset
   *     the reference target. If the dataset has no entity or no key value an exception will be thrown.
   * @param remote
   *     the remote name
   * @param broker
   *     a specialists broker instance
   * @param language
   *     the value language
   * @param release
   *     whether the target is resolved in the release state
   *
   * @return a new reference holder instance
   */
  public static KeyValueBasedContentStoreElementReferenceHolder on(final Dataset dataset, final String remote,
                                                                  SpecialistsBroker broker, final Language language,
                                                                  final boolean release)
  {
    // The dataset's table template supplies the schema uid and entity type name that become the
    // holder's identity.
    final TableTemplate tableTemplate = dataset.getTableTemplate();
    final Entity entity = dataset.getEntity();
    if (entity == null)
    {
      throw new IllegalArgumentException("Dataset has no content!");
    }
    final KeyValue keyValue = entity.getKeyValue();
    if (keyValue == null)
    {
      throw new IllegalArgumentException("Dataset has no keys!");
    }
    final List<Object> values = keyValue.getValues();
    // The key values are encoded in KeyValue order into one string; getElement later decodes it
    // against the entity type's key definition.
    final String encodedKey = ContentUtil.encodeKey(values.toArray(new Object[0]));
    return new KeyValueBasedContentStoreElementReferenceHolder(tableTemplate.getSchema().getUid(),
                                                               tableTemplate.getEntityType().getName(),
                                                               encodedKey, remote, broker, language, release);
  }

  @Override
  public Dataset getElement()
      throws IllegalStateException
  {
    final Schema schema = getSchema();
    if (schema != null)
    {
      final TableTemplate table = SchemaUtil.findTableTemplate(schema, _entityTypeName);
      if (table != null)
      {
        // A null from decodeKey ends the lookup with null, as do a missing schema, table or
        // entity.
        final Object[] values = ContentUtil.decodeKey(_encodedKey, table.getEntityType().getKey());
        if (values != null)
        {
          // The session follows _release, so the entity is looked up in the release or the current
          // state.
          final Entity entity = schema.getSession(_release).find(_entityTypeName, values);
          if (entity != null)
          {
            return table.getDataset(entity);
          }
        }
      }
    }

    return null;
  }

  private Schema getSchema()
  {
    // Must run before reading _schemaUid so a legacy holder gets its schema uid from the content
    // element.
    convertLegacy();
    if (_schemaUid != null)
    {
      return (Schema) _broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(_schemaUid, Schema.UID_TYPE, _release);
    }
    return null;
  }

  private void convertLegacy()
  {
    // The flag is cleared before loading, so a failed load is not retried: _schemaUid stays null
    // and getSchema returns null from then on.
    if (_convertLegacy.compareAndSet(true, false))
    {
      // Resolve schema and entity type from the legacy content uid
      if (_contentUid != null)
      {
        final Content2 content2 = (Content2) _broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(_contentUid,
                                                                                                                Content2.UID_TYPE, _release);
        if (content2 != null)
        {
          _schemaUid = content2.getTemplate().getSchema().getUid();
          _entityTypeName = content2.getEntityType().getName();
        }
      }
    }

  }

  public String getSchemaUid()
  {
    convertLegacy();
    return _schemaUid;
  }

  /**
   * Untouched by convertLegacy; null for holders built from a schema uid.
   */
  public String getContentUid()
  {
    return _contentUid;
  }

  public String getEntityTypeName()
  {
    convertLegacy();
    return _entityTypeName;
  }

  public String getEncodedKey()
  {
    return _encodedKey;
  }

  public IDProvider.UidType getUidType()
  {
    return IDProvider.UidType.CONTENTSTORE_DATA;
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
    // Same existence rule as the gid-based holder: a NOT_EXISTS entity means the target is absent.
    return (dataset != null) && (dataset.getEntity().getState() != Entity.PersistentState.NOT_EXISTS);
  }

  @Override
  public Reference toReference(final ChangeCallback changeCallback)
  {
    final Schema schema = getSchema();
    if (schema == null)
    {
      // For a legacy holder whose content couldn't be resolved, _schemaUid is null, so the message
      // reads "Schema 'null' not found".
      throw new IllegalStateException("Schema '" + _schemaUid + "' not found");
    }

    // getElement loads the schema again through getSchema.
    final Dataset dataset = getElement();
    if (dataset != null)
    {
      return new ContentReference(schema, dataset.getEntity(), _language);
    }

    // Fallback when no dataset is found: the reference is built from the decoded key instead of an
    // entity.
    final EntityType type = schema.getOrSchema().getEntityType(_entityTypeName);

    if (type == null)
    {
      throw new IllegalStateException("Entity type '" + _entityTypeName + "' not found");
    }

    // Unlike in getElement, a missing type or an undecodable key here throws IllegalStateException
    // instead of returning null.
    final Object[] keyValue = ContentUtil.decodeKey(_encodedKey, type.getKey());

    if (keyValue == null)
    {
      throw new IllegalStateException("Encoded key value '" + _encodedKey + "' could not be decoded");
    }

    return new ContentReference(schema, _entityTypeName, keyValue, _language);
  }
}
