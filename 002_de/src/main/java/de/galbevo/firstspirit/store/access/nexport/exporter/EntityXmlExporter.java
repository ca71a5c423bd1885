/*
 * Renders every entity of one entity type, or only a given list of them, into two XML documents
 * held in file-backed buffers. One is a DATA/TABLE document with one ROW per entity; the other is
 * an ENTITY_REFS document listing, per entity, the gids of the entities it references. Every
 * accessor locks the exporter and calls export(), which does the whole run and returns early when
 * both buffers report being buffered, so the first accessor call pays for the work. During a run
 * one entity iterator feeds each entity to EntitiesExporter and then ReferencesExporter, both
 * writing through the shared write() helper. The counters, the latest validity timestamp and the
 * EntityReferences map are filled along the way.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.store.access.nexport.BackgroundActionListener;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.EntityReferences;
import de.galbevo.firstspirit.store.access.templatestore.FeatureDataHandler;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.impl.EntityImpl;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.impl.schema.AbstractComposedAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Exports the entity data and the entity references of one entity type as XML.
 */
public class EntityXmlExporter {
	/**
	 * Passed as the source class to Logging for every warning written in this file.
	 */
	private static final Class<EntityXmlExporter> LOGGER = EntityXmlExporter.class;

	/**
	 * Orders reference targets by gid so the TARGET lines inside one ATTR come out in the same
	 * order on every run, whatever order the source list held.
	 */
	private static final Comparator<Entity> ENTITY_GID_COMPARATOR = new Comparator<Entity>() {
		@Override
		public int compare(final Entity e1, final Entity e2) {
			return NullSafe.compare(e1.getGid(), e2.getGid());
		}
	};

	private final Session _session;
	private final EntityType _entityType;
	private final String _encoding;
	private final boolean _includeProlog;
	/**
	 * When true, write() indents each line with one tab per level and ends it with a newline; when
	 * false the elements follow each other with no whitespace between them.
	 */
	private final boolean _intend;
	private final Collection<EntityIdentifier> _exportEntities;
	private final BackgroundActionListener _listener;
	private final EntityReferences _entityReferences;
	private final FileBufferedOutputStream _entityBuffer;
	private final FileBufferedOutputStream _referencesBuffer;
	/**
	 * Rebuilt by each export run; _lastModified stays -1 when no exported entity carries a
	 * TemporalIdentifier.
	 */
	private int _entityCount;
	private int _referenceCount;
	private long _lastModified;

	EntityXmlExporter(final Session session, final EntityType entityType, final Collection<EntityIdentifier> exportEntities, final BackgroundActionListener listener, final String encoding, final boolean includeProlog, final boolean intend) {
		_session = session;
		_entityType = entityType;
		_encoding = encoding;
		_includeProlog = includeProlog;
		_intend = intend;
		_exportEntities = exportEntities;
		_listener = listener;
		_entityReferences = new EntityReferences(entityType.getName());
		_entityBuffer = new FileBufferedOutputStream();
		_referencesBuffer = new FileBufferedOutputStream();
		// Starts from empty buffers and zeroed counters; nothing is exported until the first
		// accessor calls export().
		reset();
	}

	/**
	 * Clears both buffers and the counters so a new run starts from nothing; the EntityReferences
	 * map is not cleared here.
	 */
	public void reset() {
		_entityBuffer.reset();
		_referencesBuffer.reset();
		_entityCount = 0;
		_referenceCount = 0;
		_lastModified = -1L;
	}

	public EntityType getEntityType() {
		return _entityType;
	}

	/**
	 * Like every accessor below, this locks only around export(), which fills the buffers on first
	 * use; the value itself is read after the lock is released.
	 */
	boolean hasEntities() throws IOException {
		synchronized (this) {
			export();
		}
		return _entityCount > 0;
	}

	boolean hasReferences() throws IOException {
		synchronized (this) {
			export();
		}
		return _referenceCount > 0;
	}

	public EntityReferences getEntityReferences() throws IOException {
		synchronized (this) {
			export();
		}
		return _entityReferences;
	}

	InputStream getEntitiesStream() throws IOException {
		synchronized (this) {
			export();
		}
		return _entityBuffer.getInputStream();
	}

	long getEntitiesCrc() throws IOException {
		synchronized (this) {
			export();
		}
		return _entityBuffer.getCrc();
	}

	long getEntitiesSize() throws IOException {
		synchronized (this) {
			export();
		}
		return _entityBuffer.getLength();
	}

	InputStream getReferencesStream() throws IOException {
		synchronized (this) {
			export();
		}
		return _referencesBuffer.getInputStream();
	}

	long getReferencesCrc() throws IOException {
		synchronized (this) {
			export();
		}
		return _referencesBuffer.getCrc();
	}

	long getReferencesSize() throws IOException {
		synchronized (this) {
			export();
		}
		return _referencesBuffer.getLength();
	}

	public long getLastModified() throws IOException {
		synchronized (this) {
			export();
		}
		return _lastModified;
	}

	void export() throws IOException {
		// The run is skipped only when both buffers report being buffered; otherwise both are
		// reset and rewritten, so the two documents come from the same pass.
		if (_entityBuffer.isBuffered() && _referencesBuffer.isBuffered()) {
			return;
		}

		reset();

		final String actionName = "Entity type '" + _entityType.getName() + "' export";

		// The listener is optional; with null, progress reporting is skipped but the export output
		// is the same.
		if (_listener != null) {
			_listener.actionStarted(actionName);
		}

		try {
			final Writer entityWriter = new OutputStreamWriter(_entityBuffer, _encoding);
			final Writer referenceWriter = new OutputStreamWriter(_referencesBuffer, _encoding);

			if (_includeProlog) {
				entityWriter.write(XmlUtilities.getProlog(_encoding));
				referenceWriter.write(XmlUtilities.getProlog(_encoding));
			}

			// The count is fixed before iteration. For a given identifier list it is the number of
			// identifiers, including ones later skipped as mismatched or not found. It feeds the
			// rows and size attributes and the progress total.
			final EntityIterator entities = getEntityIterator();
			final EntitiesExporter entitiesExporter = new EntitiesExporter(entityWriter, entities.getCount());
			final ReferencesExporter referencesExporter = new ReferencesExporter(referenceWriter,  entities.getCount());

			for (final Entity entity : entities) {
				_entityCount++;
				final Identifier identifier = entity.getIdentifier();
				if (identifier instanceof TemporalIdentifier) {
					// Keeps the largest validFrom seen, e.g. values 100, then 250, then 180 leave
					// 250.
					_lastModified = Math.max(_lastModified, ((TemporalIdentifier) identifier).getValidFrom());
				}

				if (_listener != null) {
					_listener.setStateInfo(actionName, "Exporting entity " + ExportUtil.getEntityLogString(entity) + " - " + _entityCount + '/' + entities.getCount());
					// The count is at least one whenever the loop body runs; e.g. entity 3 of 8
					// gives round(37.5) = 38 percent.
					final int percent = Math.round(_entityCount / (float) entities.getCount() * 100f);
					_listener.setProgress(actionName, percent);
				}

				// Each entity goes to both documents in the same order, so ROW n and SOURCE n
				// describe the same entity when the type has reference attributes.
				entitiesExporter.next(entity, _entityCount);
				referencesExporter.next(entity);
			}

			entitiesExporter.finish();
			referencesExporter.finish();
			// The writers are closed only after a complete run, and closing them flushes the
			// encoded characters into the buffers.
			IoUtil.safeClose(entityWriter, referenceWriter);

		} finally {
			// Runs even when writing throws, so the listener sees the action end; on that path the
			// buffers are left unclosed.
			if (_listener != null) {
				_listener.actionFinished(actionName);
			}
		}

		// Reached only after a complete run; the stream, CRC and length accessors read from the
		// buffers after this point.
		_entityBuffer.close();
		_referencesBuffer.close();
	}

	private EntityIterator getEntityIterator() {
		// A non-null identifier collection limits the export to those entities, even when it is
		// empty; null exports every entity of the type.
		if (_exportEntities != null) {
			return new ListEntityIterator(_session, _entityType, _exportEntities);
		} else {
			return new AllEntityIterator(_session, _entityType);
		}
	}

	/**
	 * E.g. level 2 with indentation on writes two tabs, the string and a newline.
	 */
	void write(final Writer writer, final int level, final String string) throws IOException {
		if (_intend) {
			for (int i = 0; i < level; i++) {
				writer.write('\t');
			}
		}
		writer.write(string);
		if (_intend) {
			writer.write('\n');
		}
	}

	/**
	 * Counts the attributes that ReferencesExporter turns into ATTR elements. The same three
	 * attribute kinds are tested in ReferencesExporter.next, so the SOURCE size equals the number
	 * of ATTR elements written under it.
	 */
	private static int getReferenceAttributeCount(final EntityType type) {
		int count = 0;
		for (final Attribute<?> attribute : type.getAttributes()) {
			if (attribute instanceof AggregateAttribute
					|| attribute instanceof EntityAttribute
					|| attribute instanceof ListAttribute) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes the DATA document: the opening tags in the constructor, one ROW per next() call, and
	 * the closing tags in finish(), which must come last.
	 */
	private class EntitiesExporter {
		private final Writer _writer;

		@SuppressWarnings("boxing")
		EntitiesExporter(final Writer writer, final int count) throws IOException {
			_writer = writer;
			write(_writer, 0, "<DATA>");
			// rows carries the iterator count, known before any entity is read.
			write(_writer, 1, new StringBuilder()
					.append("<TABLE name=\"").append(XmlUtilities.normalizeAttribute(_entityType.getName())).append("\" ")
					.append("rows").append("=\"").append(count).append("\">").toString());
		}

		@SuppressWarnings("boxing")
		public void next(final Entity entity, final int index) throws IOException {
			//Update reference map
			final List<SimpleAttribute<?>> attributes = new ArrayList<SimpleAttribute<?>>();
			// Starts from the table's columns; each simple attribute takes its own column out, so
			// the columns that remain are written after the attributes under their raw column
			// names.
			final List<Column> columns = _entityType.getTable().getColumns();
			for (final Attribute<?> attribute : _entityType.getAttributes()) {
				if (attribute instanceof SimpleAttribute<?>) {
					columns.remove(((SimpleAttribute<?>) attribute).getColumn());
					// An internal attribute has its column removed too, so it is left out of the
					// row entirely; the continue also skips the reference bookkeeping below for
					// that attribute.
					if (FeatureDataHandler.isInternalAttribute(attribute.getName())) {
						continue;
					}
					attributes.add((SimpleAttribute<?>) attribute);
				}

				// Registers the entity once for each attribute that reaches this point, then
				// records the targets of reference attributes. Aggregate attributes always pass
				// false for the by-value flag; entity and list attributes pass their own
				// isAggregateByValue().
				_entityReferences.addEntity(entity);
				if (attribute instanceof AggregateAttribute) {
					final AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
					final PersistentList list = entity.getValue(aggregateAttribute);
					if (list != null) {
						_entityReferences.addTargetReferences(entity, list, false);
					}
				} else if (attribute instanceof EntityAttribute) {
					final EntityAttribute entityAttribute = (EntityAttribute) attribute;
					final Entity child = (Entity) entity.getValue(attribute);
					if (child != null) {
						_entityReferences.addTargetReference(entity, child, entityAttribute.isAggregateByValue());
					}
				} else if (attribute instanceof ListAttribute) {
					final ListAttribute listAttribute = (ListAttribute) attribute;
					final PersistentList list = (PersistentList) entity.getValue(attribute);
					if (list != null) {
						_entityReferences.addTargetReferences(entity, list, listAttribute.isAggregateByValue());
					}
				}
			}
			// Leftover columns with internal names are dropped as well.
			columns.removeIf(column -> FeatureDataHandler.isInternalColumn(column.getName()));

			//Update XML
			write(_writer, 2, "<ROW>");

			// Column values come from EntityImpl.exportValue; for any other Entity implementation
			// the ROW is written empty.
			if (entity instanceof EntityImpl) {
				final EntityImpl entityImpl = (EntityImpl) entity;
				for (final SimpleAttribute<?> attribute : attributes) {
					final Object value = entityImpl.exportValue(attribute.getColumn().getName());
					writeColumn(attribute.getName(), value);
				}
				for (final Column column : columns) {
					final Object value = entityImpl.exportValue(column.getName());
					writeColumn(column.getName(), value);
				}
			}
			write(_writer, 2, "</ROW>");
		}

		void writeColumn(final String columnName, final Object value) throws IOException {
			// A null value produces no COLUMN element, and text that converts to an empty string
			// gives a self-closing one; e.g. column title with value Hi gives <COLUMN
			// name="title">Hi</COLUMN>.
			if (value != null) {
				final StringBuilder sb = new StringBuilder();
				sb.append('<');
				sb.append("COLUMN");
				sb.append(' ');
				sb.append("name");
				sb.append("=\"");
				sb.append(XmlUtilities.normalizeAttribute(columnName));
				sb.append('"');
				final String text = OrUtil.valueToString(value);
				if (!text.isEmpty()) {
					sb.append('>');
					sb.append(XmlUtilities.normalizeText(text));
					sb.append("</");
					sb.append("COLUMN");
					sb.append('>');
				} else {
					sb.append("/>");
				}
				write(_writer, 3, sb.toString());
			}
		}

		public void finish() throws IOException {
			write(_writer, 1, "</TABLE>");
			write(_writer, 0, "</DATA>");
		}
	}

	/**
	 * Writes the ENTITY_REFS document, which holds a single REFS block for this type whose size is
	 * the iterator count.
	 */
	private class ReferencesExporter {
		private final Writer _writer;

		ReferencesExporter(final Writer writer, final int count) throws IOException {
			_writer = writer;
			// The size is fixed at 1 because this document holds exactly one REFS element.
			write(_writer, 0, "<ENTITY_REFS size=\"1\">");
			write(_writer, 1, "<REFS sourceType=\"" + _entityType.getName() + "\" size=\"" + count + "\">");
		}

		public void next(final Entity entity) throws IOException {
			final int referenceAttributeCount = getReferenceAttributeCount(_entityType);
			// A type without aggregate, entity or list attributes gets no SOURCE elements at all,
			// though the REFS size still counts every entity.
			if (referenceAttributeCount > 0) {
				final String sourceUuid;

				final UUID gid = entity.getGid();
				// A missing gid is logged and written as an empty uuid, so the element structure
				// stays intact.
				if (gid == null) {
					Logging.logWarning("Entity " + ExportUtil.getEntityLogString(entity) + " has no gid", LOGGER);
					sourceUuid = "";
				} else {
					sourceUuid = gid.toString();
				}

				write(_writer, 2, "<SOURCE uuid=\"" + sourceUuid + "\" size=\"" + referenceAttributeCount + "\">");

				for (final Attribute<?> attribute : _entityType.getAttributes()) {
					if (attribute instanceof AggregateAttribute) {
						final AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
						final PersistentList list = entity.getValue(aggregateAttribute);
						writeReferenceTargets(entity, aggregateAttribute, list);
					} else if (attribute instanceof EntityAttribute) {
						final EntityAttribute entityAttribute = (EntityAttribute) attribute;
						final Entity child = (Entity) entity.getValue(attribute);
						// A null single reference is written as an empty ATTR element, so the
						// SOURCE size holds.
						writeReferenceTargets(entity, entityAttribute, child != null ? Collections.singletonList(child) : null);
					} else if (attribute instanceof ListAttribute) {
						final ListAttribute listAttribute = (ListAttribute) attribute;
						final PersistentList list = (PersistentList) entity.getValue(attribute);
						writeReferenceTargets(entity, listAttribute, list);
					}
				}

				write(_writer, 2, "</SOURCE>");
			}
		}

		@SuppressWarnings("boxing")
		void writeReferenceTargets(final Entity source, final AbstractComposedAttribute<?> attribute, final List<Entity> list) throws IOException {
			// A null list and an empty list both give a self-closing ATTR with size 0.
			if (list == null || list.isEmpty()) {
				write(_writer, 3, "<ATTR name=\"" + attribute.getName() + "\" targetType=\"" + attribute.getTargetType().getName() + "\" size=\"0\"/>");
			} else {
				//sort before write, to get deterministic results
				final List<Entity> entities = new ArrayList<Entity>(list.size());
				// Null entries are dropped before sorting and counting; e.g. targets b, null, a
				// give size 2, with a written first when a's gid compares lower.
				for (final Entity entity : list) {
					if (entity != null) {
						entities.add(entity);
					}
				}

				Collections.sort(entities, ENTITY_GID_COMPARATOR);
				write(_writer, 3, "<ATTR name=\"" + attribute.getName() + "\" targetType=\"" + attribute.getTargetType().getName() + "\" size=\"" + entities.size() + "\">");

				for (final Entity target : entities) {
					if (target != null) {
						// Counts every TARGET line across all entities; hasReferences() reports
						// whether this is above zero.
						_referenceCount++;
						final String targetUuid;

						final UUID gid = target.getGid();
						if (gid == null) {
							Logging.logWarning("Entity " + ExportUtil.getEntityLogString(target) + " referenced by " + ExportUtil.getEntityLogString(source) + " has no gid", LOGGER);
							targetUuid = "";
						} else {
							targetUuid = gid.toString();
						}


						write(_writer, 4, "<TARGET uuid=\"" + targetUuid + "\"/>");
					}
				}
				write(_writer, 3, "</ATTR>");
			}
		}

		public void finish() throws IOException {
			write(_writer, 1, "</REFS>");
			write(_writer, 0, "</ENTITY_REFS>");
		}
	}

	/**
	 * One object serves as both Iterable and Iterator and iterator() returns itself, so it can be
	 * looped over only once.
	 */
	private interface EntityIterator extends Iterable<Entity>, Iterator<Entity> {
		int getCount();
	}

	/**
	 * Resolves the given identifiers one at a time through the session, keeping one resolved
	 * entity ahead so hasNext() can tell whether a valid entity remains.
	 */
	private static class ListEntityIterator implements EntityIterator {

		private final Session _session;
		private final EntityType _entityType;
		private final Iterator<EntityIdentifier> _entityIdentifiers;
		private final int _count;
		private Entity _nextEntity;

		ListEntityIterator(final Session session, final EntityType entityType, final Collection<EntityIdentifier> entityIdentifiers) {
			_session = session;
			_entityType = entityType;
			_entityIdentifiers = entityIdentifiers.iterator();
			_count = entityIdentifiers.size();

			// Prefetches the first entity so hasNext() answers correctly before next() is first
			// called.
			loadNextEntity();
		}

		@Override
		public int getCount() {
			return _count;
		}

		@Override
		public Iterator<Entity> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			if (_nextEntity != null) {
				return true;
			}
			return false;
		}

		@Override
		public Entity next() {
			if (_nextEntity == null) {
				throw new NoSuchElementException();
			}

			final Entity entity = _nextEntity;
			loadNextEntity();
			return entity;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove not supported!");
		}

		/**
		 * Skips, with a warning each, identifiers of another entity type and ones the session
		 * cannot find; leaves null when the identifiers run out, which ends iteration.
		 */
		private void loadNextEntity() {
			Entity entity = null;

			while (_entityIdentifiers.hasNext()) {
				final EntityIdentifier identifier = _entityIdentifiers.next();

				if (!identifier.getEntityType().equals(_entityType.getName())) {
					Logging.logWarning("Entity type mismatch: " + identifier.getEntityType() + " != " + _entityType.getName(), LOGGER);
					continue;
				}

				entity = _session.find(_entityType, identifier.getGid());
				if (entity != null) {
					break;
				}
				Logging.logWarning("Entity not found: type=" + identifier.getEntityType() + " gid=" + identifier.getGid(), LOGGER);
			}

			_nextEntity = entity;
		}
	}

	/**
	 * Loads all entities of the type with one query, so the count is simply the size of the result
	 * list.
	 */
	private static class AllEntityIterator implements EntityIterator {

		private final Session _session;
		private final Iterator<Entity> _entities;
		private final int _count;

		AllEntityIterator(final Session session, final EntityType entityType) {
			_session = session;

			final Select select = _session.createSelect(entityType.getName());
			// Orders by each key attribute when the type has a key, so repeated exports list rows
			// in the same order.
			if (entityType.getKey() != null) {
				for (final SimpleAttribute<?> keyAttribute : entityType.getKey().getAttributes()) {
					select.add(new Order(keyAttribute.getName(), false));
				}
			}

			final EntityList list = _session.executeQuery(select);
			_count = list.size();
			_entities = list.iterator();
		}

		@Override
		public int getCount() {
			return _count;
		}

		@Override
		public Iterator<Entity> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			return _entities.hasNext();
		}

		@Override
		public Entity next() {
			return _entities.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove not supported!");
		}
	}
}
