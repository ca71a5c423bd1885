/*
 * Records a content commit as four sets of entity infos: created, changed, deleted and released.
 * getElements presents them as one live view over the current fields. importOperation remaps the
 * schema ids of all entities through an id mapping. save groups entities by schema id and schema
 * uid and writes each entity with four membership flags. The loader rebuilds each entity and sorts
 * it back into the four sets by those flags.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.CompositeIterator;
import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.impl.schema.EntityInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContentOperationImpl extends RevisionOperationImpl<EntityInfo> implements ContentOperation {

	private static final long serialVersionUID = 0;

	static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

	private Set<EntityInfo> _createdEntities;
	private Set<EntityInfo> _changedEntities;
	private Set<EntityInfo> _deletedEntities;
	private Set<EntityInfo> _releasedEntities;

	/**
	 * Written in place of a null schema uid, and turned back into null on load; a real uid equal
	 * to this value would also load as null.
	 */
	private static final String MISSING_SCHEMA_UID = "$"; // not used from an uuid

	public ContentOperationImpl() {
		super(OperationType.CONTENT_COMMIT);
		_createdEntities = new HashSet<>();
		_changedEntities = new HashSet<>();
		_deletedEntities = new HashSet<>();
		_releasedEntities = new HashSet<>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<EntityInfo> getElements() {
		// The view reads the four fields on every call, so later changes to the sets, or replacing
		// them through the setters, show up in it.
		return new AbstractCollection<EntityInfo>(){
			@Override
			public Iterator<EntityInfo> iterator() {
				return new CompositeIterator<>(_createdEntities.iterator(), _changedEntities.iterator(), _deletedEntities.iterator(), _releasedEntities.iterator());
			}

			@Override
			public boolean contains(Object o) {
				return _createdEntities.contains(o) || _changedEntities.contains(o) || _deletedEntities.contains(o) || _releasedEntities.contains(o);
			}

			@Override
			public int size(){
				// Sums the four sizes, so an entity held in two sets counts twice here, while
				// contains stops at the first set that holds it.
				return _createdEntities.size() + _changedEntities.size() + _deletedEntities.size() + _releasedEntities.size();
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<EntityInfo> getCreatedEntities() {
		// Only the created set is wrapped as unmodifiable; the other getters return the stored
		// sets themselves.
		return java.util.Collections.unmodifiableCollection(_createdEntities);
	}

	/**
	 * Replaces the stored set reference; the caller's set becomes the live one read by getElements
	 * and save.
	 */
	public void setCreatedEntites(final Set<EntityInfo> createdEntities) {
		_createdEntities = createdEntities;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<EntityInfo> getChangedEntities() {
		return _changedEntities;
	}

	public void setChangedEntites(Set<EntityInfo> changedEntities) {
		_changedEntities = changedEntities;
	}

	@Override
	public Set<EntityInfo> getDeletedEntities() {
		return _deletedEntities;
	}

	public void setDeletedEntites(Set<EntityInfo> deletedEntities) {
		_deletedEntities = deletedEntities;
	}

	@Override
	public Set<EntityInfo> getReleasedEntities() {
		return _releasedEntities;
	}

	public void setReleasedEntites(Set<EntityInfo> releasedEntities) {
		_releasedEntities = releasedEntities;
	}

	@Override
	public void importOperation(Dict<Long, Long> idMapping) {
		// An identity set updates an instance held in several sets only once, yet keeps distinct
		// instances that compare equal, so each of them is remapped too.
		final Set<EntityInfo> entities = Collections.newSetFromMap(new IdentityHashMap<EntityInfo, Boolean>());
		entities.addAll(_createdEntities);
		entities.addAll(_deletedEntities);
		entities.addAll(_changedEntities);
		entities.addAll(_releasedEntities);
		updateSchemaIds(entities, idMapping);
	}

	private void updateSchemaIds(Collection<EntityInfo> entities, Dict<Long, Long> context) {
		for (EntityInfo createdEntity : entities) {
			((EntityInfoImpl)createdEntity).setSchemaId(context.get(createdEntity.getSchemaId()));
		}
	}

	@Override
	public void save(DataOutput out) throws IOException {
		// Version marker byte, which the loader reads and discards.
		out.writeByte((byte)'1');
		// Grouping by the pair of schema id and schema uid writes each schema key once, followed
		// by all of its entities.
		final Map<Pair<Long, String>, Set<EntityInfo>> schemaIdentifier2Entity = new HashMap<>();
		addEntities(schemaIdentifier2Entity, _createdEntities);
		addEntities(schemaIdentifier2Entity, _changedEntities);
		addEntities(schemaIdentifier2Entity, _deletedEntities);
		addEntities(schemaIdentifier2Entity, _releasedEntities);
		out.writeInt(schemaIdentifier2Entity.size());
		for (final Map.Entry<Pair<Long, String>, Set<EntityInfo>> schema2Entities : schemaIdentifier2Entity.entrySet()) {
			out.writeLong(schema2Entities.getKey().getKey());
			final String schemaUid = schema2Entities.getKey().getValue();
			out.writeUTF(schemaUid != null ? schemaUid : MISSING_SCHEMA_UID);
			final Set<EntityInfo> entityInfos = schema2Entities.getValue();
			out.writeInt(entityInfos.size());
			for (final EntityInfo entityInfo : entityInfos) {
				out.writeUTF(entityInfo.getEntityTypeName());
				out.writeLong(entityInfo.getEntityId());
				out.writeLong(entityInfo.getValidFrom());
				out.writeLong(entityInfo.getValidTo());
				out.writeLong(entityInfo.getReleaseTo());
				// The four flags let one record restore membership in several sets; load reads
				// them in this same order: created, changed, deleted, released.
				out.writeBoolean(_createdEntities.contains(entityInfo));
				out.writeBoolean(_changedEntities.contains(entityInfo));
				out.writeBoolean(_deletedEntities.contains(entityInfo));
				out.writeBoolean(_releasedEntities.contains(entityInfo));
			}
		}
	}

	/**
	 * Builds the schema key to entity set map, creating a set the first time a key is seen; an
	 * entity in several of the four sets lands in the same group set.
	 */
	private void addEntities(final Map<Pair<Long, String>, Set<EntityInfo>> schemaIdentifier2Entity, final Set<EntityInfo> entitiesToAdd) {
		for (final EntityInfo entityInfo : entitiesToAdd) {
			long schemaId = entityInfo.getSchemaId();
			final Pair<Long, String> schemaKey = Pair.create(schemaId, entityInfo.getSchemaUid());
			Set<EntityInfo> entities = schemaIdentifier2Entity.get(schemaKey);
			if (entities == null) {
				entities = new HashSet<>();
				schemaIdentifier2Entity.put(schemaKey, entities);
			}
			entities.add(entityInfo);
		}
	}

	private static final class PersistenceUtil implements RevisionActionPersistanceUtil<ContentOperationImpl> {
		@Override
		public ContentOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
			// Skips the version marker.
			in.readByte();
			ContentOperationImpl contentOperation = new ContentOperationImpl();
			Set<EntityInfo> createdEntities = new HashSet<>();
			Set<EntityInfo> changedEntities = new HashSet<>();
			Set<EntityInfo> deletedEntities = new HashSet<>();
			Set<EntityInfo> releasedEntities = new HashSet<>();
			final int schemaCount = in.readInt();
			for (int i = 0; i < schemaCount; i++) {
				long schemaId = in.readLong();
				String schemaUid = in.readUTF();
				// Restores the null uid that save replaced with the placeholder.
				if (schemaUid.equals(MISSING_SCHEMA_UID)) {
					schemaUid = null;
				}
				final int entityInfoCount = in.readInt();
				for(int j = 0; j < entityInfoCount; j++) {
					String entityTypeName = in.readUTF();
					long entityId = in.readLong();
					long validFrom = in.readLong();
					long validTo = in.readLong();
					long releasedTo = in.readLong();
					// Each record becomes one new EntityInfoImpl; when several flags are true,
					// that same instance is added to each matching set.
					EntityInfoImpl entityInfo = new EntityInfoImpl(schemaId, schemaUid, entityTypeName, entityId, validFrom, validTo, releasedTo);
					if (in.readBoolean()) {
						createdEntities.add(entityInfo);
					}
					if (in.readBoolean()) {
						changedEntities.add(entityInfo);
					}
					if (in.readBoolean()) {
						deletedEntities.add(entityInfo);
					}
					if (in.readBoolean()) {
						releasedEntities.add(entityInfo);
					}
				}
			}
			// These sets replace the empty ones made by the constructor.
			contentOperation.setCreatedEntites(createdEntities);
			contentOperation.setChangedEntites(changedEntities);
			contentOperation.setDeletedEntites(deletedEntities);
			contentOperation.setReleasedEntites(releasedEntities);
			return contentOperation;
		}
	}


}
