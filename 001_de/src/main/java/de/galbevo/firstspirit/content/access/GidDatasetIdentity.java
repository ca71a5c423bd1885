/*
 * Identifies a content-store dataset by its gid plus table name and schema uid. It writes that
 * triple to JSON and reads it back, and turns it into an entity lookup, a query constraint or a
 * value reference. The keys written by getIdentifier are the ones that from reads, so the two must
 * change together. appendIssues checks many identities in one batched fetch and reports those
 * whose entity is missing.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencesJournal;
import de.galbevo.firstspirit.common.ApplicationException;
import de.galbevo.or.Session;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

class GidDatasetIdentity implements DatasetIdentity
{
	final String gid;
	final String entityType;
	final String schemaUid;

	GidDatasetIdentity(String gid, String entityType, String schemaUid)
	{
		this.gid = gid;
		this.entityType = entityType;
		this.schemaUid = schemaUid;
	}

	@Override
	public String getIdentifier()
	{
		try
		{
			return new JsonObject().put("gid", gid).put("table", entityType).put("schema", schemaUid).toString();
		}
		catch (JsonException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	@Override
	public Entity find(Session session)
	{
		// If the session's schema does not know the entity type name, find returns null and
		// session.find is never called.
		EntityType entityType = session.getSchema().getEntityType(this.entityType);
		if (entityType != null)
		{
			return session.find(entityType, this.gid);
		}
		return null;
	}

	@Override
	public Constraint toConstraint(Schema schema)
	{
		// The schema argument is ignored, and the constraint matches only on the FS_GID column,
		// with no part for table or schema.
		return new Equal("FS_GID", this.gid);
	}

	@Override
	public void reportValueReference(final ValueReferencesJournal journal, final Schema schema)
	{
		// UUID.fromString throws IllegalArgumentException when gid is not in UUID form.
		journal.addReferenceToDataset(schema, this.entityType, UUID.fromString(this.gid));
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(42).append(this.gid).append(this.schemaUid).append(this.entityType).toHashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof GidDatasetIdentity) {
			GidDatasetIdentity opposite = (GidDatasetIdentity) obj;
			return Objects.equals(this.gid, opposite.gid) && Objects.equals(this.schemaUid, opposite.schemaUid) && Objects.equals(this.entityType, opposite.entityType);
		}
		return false;
	}

	/**
	 * Returns null when the gid key is absent, as in the JSON written by the key-value identity.
	 */
	static GidDatasetIdentity from(JsonObject jsonObject) throws JsonException
	{
		if (jsonObject.has("gid"))
		{
			String gid = jsonObject.getString("gid");
			String table = jsonObject.getString("table");
			String schema = jsonObject.getString("schema");
			return new GidDatasetIdentity(gid, table, schema);
		}
		return null;
	}

	static void appendIssues(final DataValidating.IssuesCollector collector, final Session session, final TableTemplate template, final Map<GidDatasetIdentity, String> identities2Identifiers)
	{
		// Each gid becomes a UUID key mapped to its identifier. Two identities with the same gid
		// but a different table or schema collide here, and Collectors.toMap throws
		// IllegalStateException on such a duplicate key.
		Map<UUID, String> map = identities2Identifiers.keySet().stream().collect(Collectors.toMap(identity -> UUID.fromString(identity.gid), identities2Identifiers::get));
		IdentifierList<UUID, Entity> entities = session.fetchEntities(template.getEntityType().getName(), map.keySet());
		for (int i = 0; i < entities.size(); i++)
		{
			Entity entity = entities.get(i);
			// A null slot means no entity exists for that gid in the template's entity type, so
			// the identifier stored for that UUID is reported as an error.
			if (entity == null)
			{
				UUID gid = entities.getKey(i);
				String identifier = map.get(gid);
				collector.addError(identifier);
			}
		}
	}

}
