/*
 * Identifies a dataset by an encoded key value plus table name and schema uid. It decodes that key
 * against the entity type's key whenever it has to find the entity, build a query constraint or
 * report a value reference. If the entity type is unknown or the key does not decode, these
 * methods return null or do nothing. appendIssues decodes all identities first, fetches them as
 * one entity list and reports each identifier whose entity cannot be loaded.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencesJournal;
import de.galbevo.firstspirit.common.ApplicationException;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class KeyValueDatasetIdentity implements DatasetIdentity
{
	final String keyValue;
	final String entityType;
	final String schemaUid;

	KeyValueDatasetIdentity(String keyValue, String entityType, String schemaUid)
	{
		this.keyValue = keyValue;
		this.entityType = entityType;
		this.schemaUid = schemaUid;
	}

	@Override
	public String getIdentifier()
	{
		try
		{
			return new JsonObject().put("keyValue", keyValue).put("table", entityType).put("schema", schemaUid).toString();
		} catch (JsonException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	@Override
	public de.galbevo.or.schema.Entity find(Session session)
	{
		EntityType entityType = session.getSchema().getEntityType(this.entityType);
		if (entityType != null)
		{
			// Splits the stored key into values for the entity type's key; a null or empty result
			// cannot address an entity, so find returns null.
			final Object[] keyValues = ContentUtil.decodeKey(this.keyValue, entityType.getKey());
			if (keyValues != null && keyValues.length > 0)
			{
				return session.find(entityType.getName(), keyValues);
			}
		}
		return null;
	}

	@Override
	public Constraint toConstraint(Schema schema)
	{
		final EntityType entityType = schema.getOrSchema().getEntityType(this.entityType);
		if (entityType != null)
		{
			final Object[] keyValues = ContentUtil.decodeKey(this.keyValue, entityType.getKey());
			List<SimpleAttribute<?>> attributes = entityType.getKey().getAttributes();
			// The value count must equal the number of key attributes because values are paired
			// with attributes by index. For example, attributes (id, lang) and values [7, "de"]
			// give And(Equal(id, 7), Equal(lang, "de")); a count mismatch returns null.
			if (keyValues != null && keyValues.length > 0 && attributes.size() == keyValues.length)
			{
				And and = new And();
				for (int i = 0; i < attributes.size(); i++)
				{
					SimpleAttribute<?> attribute = attributes.get(i);
					Object value = keyValues[i];
					and.add(new Equal(attribute.getName(), value));
				}
				return and;
			}
		}
		return null;
	}

	@Override
	public void reportValueReference(final ValueReferencesJournal journal, final Schema schema)
	{
		final EntityType entityType = schema.getOrSchema().getEntityType(this.entityType);
		if (entityType != null)
		{
			Object[] values = ContentUtil.decodeKey(this.keyValue, entityType.getKey());
			// Unlike find and toConstraint, this method still reports an empty decoded array and
			// skips only a null one.
			if (values != null)
			{
				KeyValue key = new KeyValue(entityType.getName(), values);
				journal.addReferenceToDataset(schema, entityType.getName(), key);
			}
		}
	}

	@Override
	public int hashCode()
	{
		// The hash is built from the same three fields that equals compares, so equal identities
		// land in the same hash bucket as map keys.
		return new HashCodeBuilder(13).append(this.keyValue).append(this.schemaUid).append(this.entityType).toHashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof KeyValueDatasetIdentity) {
			KeyValueDatasetIdentity opposite = (KeyValueDatasetIdentity) obj;
			return Objects.equals(this.keyValue, opposite.keyValue) && Objects.equals(this.schemaUid, opposite.schemaUid) && Objects.equals(this.entityType, opposite.entityType);
		}
		return false;
	}

	static KeyValueDatasetIdentity from(JsonObject jsonObject) throws JsonException
	{
		if (jsonObject.has("keyValue"))
		{
			String keyValue = jsonObject.getString("keyValue");
			String table = jsonObject.getString("table");
			String schema = jsonObject.getString("schema");
			return new KeyValueDatasetIdentity(keyValue, table, schema);
		}
		return null;
	}

	static void appendIssues(final DataValidating.IssuesCollector collector, final Session session, final TableTemplate template, final Map<KeyValueDatasetIdentity, String> identities2Identifiers)
	{
		// Every key is decoded with the template's entity type, not with the table name stored in
		// each identity.
		EntityType entityType = template.getEntityType();
		Map<KeyValue, String> keyValues2Identifiers = new HashMap<>();
		for (Map.Entry<KeyValueDatasetIdentity, String> entry : identities2Identifiers.entrySet())
		{
			final Object[] keyValues = ContentUtil.decodeKey(entry.getKey().keyValue, entityType.getKey());
			if (keyValues != null)
			{
				KeyValue keyValue = new KeyValue(entityType.getName(), keyValues);
				// If two identities decode to keys the map treats as equal, the later put replaces
				// the earlier identifier, so only the later one can be reported.
				keyValues2Identifiers.put(keyValue, entry.getValue());
			} else
			{
				// An undecodable key is reported at once and left out of the batch fetch.
				collector.addError(entry.getValue());
			}
		}
		EntityList entities = session.createEntityList(new ArrayList<>(keyValues2Identifiers.keySet()));
		for (int i = 0; i < entities.size(); i++)
		{
			Entity entity;
			try
			{
				entity = entities.get(i);
			}
			catch(IllegalStateException e)
			{
				entity = null;
			}
			if (entity == null)
			{
				// The key at index i leads back, through the map filled above, to the identifier
				// it came from.
				KeyValue keyValue = entities.getKeyValue(i);
				String identifier = keyValues2Identifiers.get(keyValue);
				collector.addError(identifier);
			}
		}
	}
}
