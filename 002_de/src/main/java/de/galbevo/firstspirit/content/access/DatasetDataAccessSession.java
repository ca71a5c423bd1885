/*
 * Exposes the datasets of one configured table template as data-access values addressed by JSON
 * identifier strings. The constructor chooses a context, bound to a revision when one is given,
 * and derives query parameters from the configured query. It then registers one aspect
 * implementation per type in a map, which getAspect serves. Lookups resolve the configured
 * template through a cache that also remembers misses, then call findEntity. findEntity either
 * finds the entity directly or adds a gid constraint to the query's select. Gids already confirmed
 * against the query are kept in a shared set that is cleared whenever a restriction value changes.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.common.WeakValueMap;
import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EntityAssociate;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomQuery;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStoreAware;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStyling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.EntityMapping;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataAccepting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Identifying;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ModelReferencesJournal;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.OrderProcessing;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.PersistencyConverting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.QuerySegmentProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ReferencesReporting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Restrictable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.TemplateProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCommitting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCreating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueIndexing;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueLocking;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencesJournal;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.common.ApplicationException;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The very {@link DataAccessSession} for dataset processing.
 */
public class DatasetDataAccessSession implements DataAccessSession<Dataset> {

	/**
	 * Marker cached for uids that did not resolve to a table template, so a miss is cached as
	 * well; getTemplate turns it back into null.
	 */
	private static final Object NULL = new Object();

	/**
	 * Text colour the styling aspect returns for datasets whose isReleased() is false; released
	 * datasets get null.
	 */
	private static final Color COLOR_NOT_RELEASED = new Color(175, 25, 34);

	/**
	 * Either the given context or one built on the revision's broker; every store and specialist
	 * lookup in this class goes through it.
	 */
	private final BaseContext _context;
	private final DatasetDataAccessConfiguration _configuration;
	/**
	 * Passed to every schema getSession call here except the one in DatasetValueCreating, so
	 * lookups, commits and validation all use the same session variant.
	 */
	private final boolean _release;
	private final SessionAspectMap _aspects;
	private final Store _templateStore;
	/**
	 * Maps a template uid to either a TableTemplate or the NULL marker, filled on demand by
	 * getTemplate.
	 */
	private final WeakValueMap<String, Object> _tableTemplates;
	/**
	 * Null when the configuration has no query; then findEntity relies on a direct find only, and
	 * no Restrictable aspect is registered.
	 */
	private final QueryParams _queryParameters;
	/**
	 * Gids already confirmed to exist and match the query; findEntity uses a direct find for these
	 * instead of rerunning the query.
	 */
	private final Set<String> _validatedEntities;

	/**
	 * Field order matters: _context must exist before _templateStore is fetched, and all fields
	 * must be set before appendAspects, which calls getConfiguredTemplate and reads
	 * _queryParameters.
	 */
	DatasetDataAccessSession(final BaseContext context, final DatasetDataAccessConfiguration configuration, final boolean release, final Revision revision)
	{
		if (revision != null)
		{
			// A revision the broker agent cannot supply makes construction fail with
			// IllegalStateException instead of falling back to the current state.
			final SpecialistsBroker revisionBased = context.requireSpecialist(BrokerAgent.TYPE).getBroker(revision.getId());
			if (revisionBased == null)
			{
				throw new IllegalStateException("There is no revision '" + revision + "'.");
			}

			_context = BaseContextImpl.createContext(revisionBased, context);
		}
		else
		{
			_context = context;
		}

		_configuration = configuration;
		_release = release;
		if (_configuration.hasQuery())
		{
			final GomQuery query = _configuration.getQuery();
			// These parameters hold the restriction values that DatasetRestrictable reads and
			// changes, and that findEntity and the stream builder use to build selects.
			_queryParameters = QueryParams.from(query);
		}
		else
		{
			_queryParameters = null;
		}

		_templateStore = _context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
		_tableTemplates = new WeakValueMap<>();
		_validatedEntities = new ConcurrentHashSet<>();
		_aspects = new SessionAspectMap();

		appendAspects();
	}

	/**
	 * Registers one implementation per aspect type. The anonymous classes forward to private
	 * methods of this session. It runs once, from the constructor, so whether the template is
	 * writable is decided only at construction.
	 */
	private void appendAspects()
	{
		_aspects.put(Identifying.TYPE, new Identifying()
		{
			@Override
			public String getIdentifier(final Object object) throws NoSuchElementException
			{
				return resolveIdentifier(object);
			}
		});

		_aspects.put(ReferencesReporting.TYPE, new ReferencesReporting()
		{
			@Override
			public void reportValueReferences(final ValueReferencesJournal journal, final Set<String> identifiers)
			{
				DatasetDataAccessSession.this.reportValueReferences(journal, identifiers);
			}

			@Override
			public void reportModelReferences(final ModelReferencesJournal collector)
			{
				DatasetDataAccessSession.this.reportModelReferences(collector);
			}
		});

		_aspects.put(DataValidating.TYPE, new DataValidating()
		{
			@Override
			public void appendIssues(final IssuesCollector collector, final Set<String> identifiers)
			{
				DatasetDataAccessSession.this.appendIssues(collector, identifiers);
			}
		});

		_aspects.put(ValueIndexing.TYPE, new ValueIndexing()
		{
			@Override
			public void appendIndexData(final String identifier, final Language language, final boolean recursive, final ValueIndexer indexer)
			{
				DatasetDataAccessSession.this.appendIndexData(identifier, language, recursive, indexer);
			}
		});

		_aspects.put(PersistencyConverting.TYPE, new DatasetPersistencyConverting());

		_aspects.put(DataStoreAware.TYPE, new DataStoreAware<Dataset>()
		{
			@Override
			public Store.Type getStoreType(final Dataset dataset)
			{
				return Store.Type.CONTENTSTORE;
			}
		});

		_aspects.put(DataStyling.TYPE, new DataStyling<Dataset>()
		{
			@Override
			public int getTextFontStyle(final Dataset dataset)
			{
				return Font.PLAIN;
			}

			@Override
			public Color getTextColor(final Dataset dataset)
			{
				return dataset.isReleased() ? null : COLOR_NOT_RELEASED;
			}

			@Override
			public Color getBorderColor(final Dataset dataset)
			{
				return null;
			}
		});

		_aspects.put(EntityMapping.TYPE, new DatasetEntityMapping());

		_aspects.put(OrderProcessing.TYPE, new DatasetOrderProcessing());

		_aspects.put(ValueCommitting.TYPE, new DatasetValueCommitting());

		// Locking, creating and accepting form data are registered only when the configured
		// template resolves and is not read-only.
		final TableTemplate template = getConfiguredTemplate();
		if (template != null && !ContentUtil.isReadOnly(template))
		{
			_aspects.put(ValueLocking.TYPE, new DatasetValueLocking());
			_aspects.put(ValueCreating.TYPE, new DatasetValueCreating());
			_aspects.put(FormDataAccepting.TYPE, new FormDataAccepting<Dataset>()
			{
				@Override
				public void setFormData(final Dataset dataset, final FormData formData)
				{
					dataset.setFormData(formData);
				}
			});
		}

		_aspects.put(FormDataProviding.TYPE, new FormDataProviding<Dataset>()
		{
			@Override
			public FormData getFormData(final Dataset dataset)
			{
				return dataset.getFormData();
			}
		});

		_aspects.put(FormDataValidating.TYPE, new FormDataValidating<Dataset>()
		{
			@Override
			public Collection<Rule> getRuleset(final Dataset dataset)
			{
				return Rules.from(dataset);
			}
		});

		_aspects.put(TemplateProviding.TYPE, new TemplateProviding<Dataset>()
		{
			@Override
			public Template getTemplate(final Dataset dataset)
			{
				return dataset.getTableTemplate();
			}
		});

		_aspects.put(QuerySegmentProviding.TYPE, new QuerySegmentProviding<Dataset>()
		{
			@Override
			public String getQuerySegment(final Dataset dataset)
			{
				// Produces a segment of the form "<associates variable> = <index term>" for the
				// dataset's entity.
				return FsNamespace.Var.ASSOCIATES.reference() + " = " + ContentUtil.getIndexTerm(dataset.getEntity());
			}
		});

		_aspects.put(TransferSupplying.TYPE, new DatasetTransferSupplying(_context));
		_aspects.put(TransferHandling.TYPE, new DatasetTransferHandling(_context));

		// Restrictions are offered only when a query was configured, matching the null check on
		// _queryParameters in findEntity.
		if (_queryParameters != null)
		{
			_aspects.put(Restrictable.TYPE, new DatasetRestrictable());
		}
	}

	/**
	 * Returns null when the configured template does not resolve; commitAll and rollbackAll then
	 * do nothing.
	 */
	private Session getDBSession()
	{
		final TableTemplate template = getConfiguredTemplate();
		if (template != null)
		{
			return template.getSchema().getSession(_release);
		}
		return null;
	}

	@Override
	public <A> A getAspect(final SessionAspectType<A> type)
	{
		return _aspects.get(type);
	}

	/**
	 * Resolves a uid at most once while its cache entry exists. A hit stores the template. A miss
	 * stores NULL, and an element of another type also logs a warning. A uid cached as NULL keeps
	 * yielding null, even if the store later holds a template for it.
	 */
	private TableTemplate getTemplate(final String templateUid)
	{
		if (!_tableTemplates.containsKey(templateUid))
		{
			final IDProvider element = _templateStore.getStoreElement(templateUid, TableTemplate.UID_TYPE);

			if (element instanceof TableTemplate)
			{
				final TableTemplate tableTemplate = (TableTemplate) element;
				_tableTemplates.put(templateUid, tableTemplate);
			}
			else
			{
				if (element != null)
				{
					Logging.logWarning("Expected a TableTemplate, but got: " + element.getClass() + " (" + templateUid + ")", DatasetDataAccessSession.class);
				}
				_tableTemplates.put(templateUid, NULL);
			}

		}

		// Any cached value that is not a TableTemplate, including NULL, yields null.
		final Object object = _tableTemplates.get(templateUid);
		return object instanceof TableTemplate ? (TableTemplate) object : null;
	}

	private TableTemplate getConfiguredTemplate()
	{
		return getTemplate(_configuration.getTemplate().getUid());
	}


	/**
	 * Throws NoSuchElementException carrying the identifier when it cannot be parsed, when no
	 * template is configured, or when findEntity finds nothing.
	 */
	@Override
	public Dataset getData(final String identifier) throws NoSuchElementException
	{
		final Identity identity = Identity.from(identifier, _context);
		if (identity != null)
		{
			final Dataset dataset = getData(identity);
			if (dataset != null)
			{
				return dataset;
			}
		}

		throw new NoSuchElementException(identifier);
	}

	/**
	 * Only the gid of the identity is used; its table and schema are ignored, and the lookup
	 * always runs against the configured template. A success records the gid as validated, and a
	 * failure removes it so the next call runs the query check again.
	 */
	private Dataset getData(final Identity identity)
	{
		final TableTemplate tableTemplate = getConfiguredTemplate();
		if (tableTemplate != null)
		{
			final String gid = identity.gid;
			final Entity entity = findEntity(tableTemplate, gid);

			if (entity != null)
			{
				_validatedEntities.add(gid);
				return tableTemplate.getDataset(entity);
			}

			_validatedEntities.remove(gid);
		}

		return null;
	}

	/**
	 * A direct find is used when the gid is already validated or there is no query, and its result
	 * is accepted if it is null or has exactly the template's entity type. With no query, a type
	 * mismatch returns null. A validated gid with a mismatching type falls through to the query
	 * path. The query path ANDs an FS_GID equality onto the query's own constraint, for example
	 * status='x' becomes And(status='x', FS_GID=g).
	 */
	private Entity findEntity(final TableTemplate template, final String gid)
	{
		final Session session = template.getSchema().getSession(_release);
		final EntityType entityType = template.getEntityType();

		if (_validatedEntities.contains(gid) || (_queryParameters == null))
		{
			final Entity entity = session.find(entityType, gid);

			if (entity == null || entityType.equals(entity.getEntityType()))
			{
				return entity;
			}

			if (_queryParameters == null)
			{
				return null;
			}
		}

		final StoreAgent storeAgent = _context.requireSpecialist(StoreAgent.TYPE);
		final Select select = _queryParameters.getQuerySelect(storeAgent, entityType, template.getUid());
		if (select != null)
		{
			// Narrows the query result to the requested dataset by its gid column.
			final Constraint gidConstraint = new Equal("FS_GID", gid);
			final Constraint originalConstraint = select.getConstraint();
			if (originalConstraint == null)
			{
				select.setConstraint(gidConstraint);
			}
			else
			{
				select.setConstraint(new And(originalConstraint, gidConstraint));
			}

			final EntityList entities = session.executeQuery(select);
			// Zero rows mean the dataset is missing or excluded by the current restrictions; more
			// than one row is also treated as not found.
			if (entities.size() == 1)
			{
				return entities.get(0);
			}
		}
		return null;
	}

	/**
	 * Fetching calls getData(String) for each id. An id that does not resolve is logged at debug
	 * level and leaves a null in its array slot instead of failing the whole batch.
	 */
	@Override
	public List<Dataset> getData(final Collection<String> identifiers)
	{
		return new AbstractLazyList<String, Dataset>(identifiers)
		{
			@Override
			protected Dataset[] fetch(final List<String> ids)
			{
				final Dataset[] datasets = new Dataset[ids.size()];

				for (int index = 0; index < ids.size(); index++)
				{
					final String id = ids.get(index);
					try
					{
						datasets[index] = DatasetDataAccessSession.this.getData(id);
					}
					catch (NoSuchElementException e)
					{
						Logging.logDebug("No dataset found for '" + id + "'.", DatasetDataAccessSession.class);
					}
				}

				return datasets;
			}

			@Override
			protected String getId(final Dataset dataset)
			{
				return DatasetDataAccessSession.this.getIdentifier(dataset);
			}
		};
	}

	/**
	 * Mock entities, as created by DatasetValueCreating, and entities without a gid both end in
	 * NoSuchElementException, so such datasets have no identifier.
	 */
	@Override
	public String getIdentifier(final Dataset dataset) throws NoSuchElementException
	{
		if (dataset.getEntity() instanceof MockEntity)
		{
			throw new NoSuchElementException();
		}

		try
		{
			return Identity.from(dataset.getEntity(), dataset.getTableTemplate()).getIdentifier();
		}
		catch (final IllegalArgumentException e)
		{
			throw new NoSuchElementException("Entity has no GID. The database has to be updated for Index-use.");
		}
	}


	/**
	 * Identification of a dataset by its gid, table and schema.
	 */
	private static class Identity
	{

		final String gid;
		final String entityType;
		final String schemaUid;

		Identity(final String gid, final String entityType, final String schemaUid)
		{
			this.gid = gid;
			this.entityType = entityType;
			this.schemaUid = schemaUid;
		}

		/**
		 * @return the identifier of this dataset.
		 */
		private String getIdentifier()
		{
			try
			{
				// Builds the current identifier format, a JSON object with the keys gid, table and
				// schema.
				return new JsonObject()
						.put("gid", gid)
						.put("table", entityType)
						.put("schema", schemaUid).toString();
			}
			catch (final JsonException e)
			{
				throw new ApplicationException(e.getMessage(), e);
			}
		}

		/**
		 * Accepts two formats. The current one is an object holding gid, table and schema. The
		 * legacy one is an object whose first key is the gid and whose value is a template uid,
		 * for example {"<gid>":"<templateUid>"}; table and schema then come from that template in
		 * the template store. Malformed JSON, missing keys, an empty legacy object, or a uid that
		 * is not a TableTemplate all return null rather than throwing.
		 */
		private static Identity from(final String identifier, final SpecialistsBroker broker) throws IllegalArgumentException
		{
			try
			{
				final JsonObject jsonObject = new JsonObject(identifier);

				if (jsonObject.has("gid")) // Current identification (gid, table, schema)
				{
					final String gid = jsonObject.getString("gid");
					final String table = jsonObject.getString("table");
					final String schema = jsonObject.getString("schema");

					return new Identity(gid, table, schema);
				}
				else // Old identification (gid:template)
				{
					final Iterator<String> keys = jsonObject.keys();
					if (!keys.hasNext()) // no entries?
					{
						return null;
					}

					final String gid = keys.next();
					final String templateUid = jsonObject.getString(gid);
					final Store store = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
					final IDProvider element = store.getStoreElement(templateUid, TableTemplate.UID_TYPE);
					if (!(element instanceof TableTemplate))
					{
						throw new IllegalArgumentException();
					}

					return from(gid, (TableTemplate) element);
				}
			}
			catch (JsonException | IllegalArgumentException e)
			{
				Logging.logDebug("Illegal dataset identifier '" + identifier + "'.", DatasetDataAccessPlugin.class);
				return null;
			}
		}

		/**
		 * Throws IllegalArgumentException for an entity without a gid; getIdentifier and
		 * KeyValueBasedElementIterable turn this into NoSuchElementException or a null identifier.
		 */
		private static Identity from(final Entity entity, final TableTemplate tableTemplate) throws IllegalArgumentException
		{
			final UUID gid = entity.getGid();
			if (gid == null)
			{
				throw new IllegalArgumentException();
			}

			return from(gid.toString(), tableTemplate);
		}

		/**
		 * The table name and schema uid come from the template, not from the entity.
		 */
		private static Identity from(final String gid, final TableTemplate tableTemplate)
		{
			final EntityType entityType = tableTemplate.getEntityType();
			final String schemaUid = tableTemplate.getSchema().getUid();

			return new Identity(gid, entityType.getName(), schemaUid);
		}
	}

	@Override
	public DataSnippetProvider<Dataset> createDataSnippetProvider()
	{
		return new DatasetDataSnippetProvider(_context);
	}

	/**
	 * Accepts an Entity of the configured type, a Dataset, a UUID, or a UUID string. A UUID is
	 * returned as a JSON identifier only if the entity exists in the session.
	 */
	private String resolveIdentifier(Object object) throws NoSuchElementException
	{
		// An entity of another type skips the branch and falls through to the checks below. It
		// matches neither of them and ends in NoSuchElementException.
		if (object instanceof Entity)
		{
			final Entity entity = (Entity) object;
			final TableTemplate template = getConfiguredTemplate();
			if (template != null && entity.getEntityType().equals(template.getEntityType()))
			{
				final Dataset dataset = template.getDataset((Entity) object);
				return getIdentifier(dataset);
			}
		}
		else if (object instanceof Dataset)
		{
			return getIdentifier((Dataset) object);
		}

		// A string that is not a UUID stays a string and fails below; a JSON identifier string is
		// not accepted here.
		if (object instanceof String)
		{
			try
			{
				object = UUID.fromString((String) object);
			}
			catch (final IllegalArgumentException e)
			{
				// ignore and throw exception
			}
		}

		// A UUID resolves only if an entity of the configured type exists in the session; query
		// restrictions are not checked on this path.
		if (object instanceof UUID)
		{
			final String uid = _configuration.getTemplate().getUid();
			final TableTemplate template = getTemplate(uid);
			if (template != null)
			{
				final Session session = template.getSchema().getSession(_release);
				final Entity entity = session.find(template.getEntityType(), (UUID) object);
				if (entity != null)
				{
					return Identity.from(object.toString(), template).getIdentifier();
				}
			}
		}

		throw new NoSuchElementException(object.toString());
	}

	@Override
	public DataStreamBuilder<Dataset> createDataStreamBuilder()
	{
		return new DatasetDataStreamBuilder(_context, _release, _configuration, _queryParameters);
	}

	private void reportValueReferences(final ValueReferencesJournal registry, final Set<String> identifiers)
	{
		for (final String identifier : identifiers)
		{
			reportValueReference(registry, identifier);
		}
	}

	/**
	 * Identifiers that cannot be parsed are skipped silently. A missing dataset is reported as a
	 * broken reference, built from the configured template's schema and table name plus the gid.
	 * The lookup through getData also updates the validated-gid set.
	 */
	private void reportValueReference(final ValueReferencesJournal journal, final String identifier)
	{
		final Identity identity = Identity.from(identifier, _context);
		if (identity == null)
		{
			return;
		}

		final Dataset dataset = getData(identity);
		if (dataset == null)
		{
			final TableTemplate template = getConfiguredTemplate();
			if (template != null)
			{
				journal.addBrokenReferenceToDataset(template.getSchema(), template.getEntityType().getName(), UUID.fromString(identity.gid));
			}
		}
		else
		{
			journal.addReferenceToElement(dataset);
		}
	}

	private void reportModelReferences(final ModelReferencesJournal collector)
	{
		final TableTemplate template = getConfiguredTemplate();
		if (template != null)
		{
			collector.addModelElement(template);
		}
	}

	/**
	 * Without a template, every identifier counts as an error. Otherwise the identifiers are
	 * mapped to gids and fetched in one batch, and each empty slot is mapped back through getKey
	 * to report its identifier. Identifiers that cannot be parsed, or whose gid is not a UUID, are
	 * only logged and are never reported. When two identifiers share a gid, the later one replaces
	 * the earlier in the map.
	 */
	private void appendIssues(final DataValidating.IssuesCollector collector, final Set<String> identifiers)
	{
		final TableTemplate template = getConfiguredTemplate();
		if (template == null)
		{
			for (final String identifier : identifiers)
			{
				collector.addError(identifier);
			}
		}
		else
		{
			final HashMap<UUID, String> gidsToIdentifiers = new HashMap<>(identifiers.size());

			for (final String identifier : identifiers)
			{
				try
				{
					final Identity identity = Identity.from(identifier, _context);
					if (identity != null)
					{
						gidsToIdentifiers.put(UUID.fromString(identity.gid), identifier);
					}
				}
				catch (final IllegalArgumentException e)
				{
					Logging.logDebug("invalid identifier: " + identifier, DatasetDataAccessSession.class);
				}
			}

			final Session session = template.getSchema().getSession(_release);
			final IdentifierList<UUID, Entity> entities = session.fetchEntities(template.getEntityType().getName(), gidsToIdentifiers.keySet());

			for (int i = 0; i < entities.size(); i++)
			{
				final Entity entity = entities.get(i);
				if (entity == null)
				{
					final UUID gid = entities.getKey(i);
					final String identifier = gidsToIdentifiers.get(gid);
					collector.addError(identifier);
				}
			}
		}
	}

	/**
	 * Adds the template uid under "template", then the dataset's associates; an identifier that
	 * does not resolve adds nothing.
	 */
	private void appendIndexData(final String identifier, final Language language, final boolean recursive, final ValueIndexer indexer)
	{
		try
		{
			final Dataset dataset = getData(identifier);
			final String templateUid = dataset.getTableTemplate().getUid();
			indexer.append("template", templateUid);
			indexer.appendAssociate(EntityAssociate.on(dataset), language, recursive);
		}
		catch (final NoSuchElementException e)
		{
			// ignore
		}
	}


	/**
	 * Carries the lock failure's error code as its descriptor and copies the context values as
	 * strings. toFormattedString replaces, in turn, the spacer named by each key with its value.
	 * For example, a context {name -> 5} fills the "name" spacer with "5".
	 */
	private static class LocalizableValueLockException extends ValueLocking.ValueLockException implements Localizable
	{
		private static final long serialVersionUID = 1L;

		private final String _errorCode;

		private final Map<String, String> _context;

		LocalizableValueLockException(final String errorCode, final java.util.Map<String, Object> context)
		{
			super(errorCode);
			_errorCode = errorCode;
			_context = new HashMap<String, String>();

			if (context != null)
			{
				for (final Map.Entry<String, Object> entry : context.entrySet())
				{
					final Object value = entry.getValue();
					_context.put(entry.getKey(), value == null ? null : value.toString());
				}
			}
		}

		@Override
		public String getDescriptor()
		{
			return _errorCode;
		}

		@Override
		public String toFormattedString(final String unformattedMessage)
		{
			if (_context.isEmpty())
			{
				return unformattedMessage;
			}

			StringBuffer result = new StringBuffer(unformattedMessage);

			for (final Map.Entry<String, String> element : _context.entrySet())
			{
				result = ExtendedResourceBundle.replaceSpacers(result, element.getKey(), element.getValue());
			}

			return result.toString();
		}
	}

	/**
	 * Lock and deleted-element failures are turned into a localizable ValueLockException carrying
	 * the original error code and context.
	 */
	private static class DatasetValueLocking implements ValueLocking<Dataset>
	{
		@Override
		public boolean isLocked(final Dataset dataset)
		{
			return dataset.isLocked();
		}

		@Override
		public void setLock(final Dataset dataset, final boolean lock) throws ValueLockException
		{
			try
			{
				dataset.setLock(lock, false);
			}
			catch (LockException | ElementDeletedException e)
			{
				throw new LocalizableValueLockException(e.getErrorCode(), e.getContext());
			}
		}
	}

	/**
	 * Only the parameter names used by the query's select can be read or set. getProperties lists
	 * every key of the parameter map, so a listed key outside _properties still throws
	 * NoSuchRestrictionException.
	 */
	private class DatasetRestrictable implements Restrictable
	{
		/**
		 * All properties, whose changes should result in re-validation of the dataset is persistency (to ensure that the dataset still matches this query).
		 */
		private final HashSet<String> _properties;

		private DatasetRestrictable()
		{
			_properties = loadProperties();
		}

		/**
		 * Returns null if any step yields nothing: no query parameters, no query, no select, or no
		 * parameters. hasProperty is then false for every name.
		 */
		private HashSet<String> loadProperties()
		{
			final QueryParams queryParams = _queryParameters;
			if (queryParams == null)
			{
				return null;
			}

			final StoreAgent storeAgent = _context.requireSpecialist(StoreAgent.TYPE);
			final Query query = queryParams.getQuery(storeAgent);
			if (query == null)
			{
				return null;
			}

			final Select select = query.getSelectStatement();
			if (select == null)
			{
				return null;
			}

			final Collection<Parameter> parametersFromSelect = select.getParameters();
			if (parametersFromSelect == null || parametersFromSelect.isEmpty())
			{
				return null;
			}

			final HashSet<String> properties = new HashSet<>();
			for (final Parameter parameter : parametersFromSelect)
			{
				properties.add(parameter.getIdentifier());
			}
			return properties;
		}

		private boolean hasProperty(final String property)
		{
			return _properties != null && _properties.contains(property);
		}

		@Override
		public Set<String> getProperties()
		{
			final QueryParams queryParams = Objects.requireNonNull(_queryParameters);
			final Map<String, String> params = queryParams.getParams();
			return Collections.unmodifiableSet(params.keySet());
		}

		@Override
		public String getRestriction(final String property) throws NoSuchRestrictionException
		{
			if (!hasProperty(property))
			{
				throw new NoSuchRestrictionException();
			}

			final QueryParams queryParams = Objects.requireNonNull(_queryParameters);
			final Map<String, String> params = queryParams.getParams();
			return params.get(property);
		}

		/**
		 * Only a real change of value clears the validated gids, which forces findEntity to rerun
		 * the query for each gid. Setting the same value, compared null-safely, keeps the cache.
		 */
		@Override
		public void setRestriction(final String property, final String restriction) throws NoSuchRestrictionException
		{
			if (!hasProperty(property))
			{
				throw new NoSuchRestrictionException();
			}

			final QueryParams queryParams = Objects.requireNonNull(_queryParameters);
			final Map<String, String> params = queryParams.getParams();
			if (!NullSafe.equal(params.get(property), restriction))
			{
				params.put(property, restriction);
				_validatedEntities.clear();
			}
		}
	}

	private class DatasetValueCommitting implements ValueCommitting<Dataset>
	{
		@Override
		public CommentMode getCommentMode()
		{
			final CommentMode commentMode;

			// The project's comment setting for the content store is mapped as follows: YES to
			// REQUIRE, OPTIONAL to REQUEST, and anything else to NONE.
			final Project.CommentMode revisionCommentMode = _templateStore.getProject().getRevisionCommentMode(Store.Type.CONTENTSTORE);
			switch (revisionCommentMode)
			{
				case YES:
					commentMode = CommentMode.REQUIRE;
					break;
				case OPTIONAL:
					commentMode = CommentMode.REQUEST;
					break;
				default:
					commentMode = CommentMode.NONE;
			}

			return commentMode;
		}

		/**
		 * Commits the whole session of the template's schema, not a single dataset.
		 */
		@Override
		public void commitAll(final String comment)
		{
			final Session session = getDBSession();
			if (session != null)
			{
				session.commit(comment);
			}
		}

		@Override
		public void rollbackAll()
		{
			final Session session = getDBSession();
			if (session != null)
			{
				session.rollback();
			}
		}

		@Override
		public void commit(final Dataset dataset, final String comment)
		{
			dataset.save(comment, false);
		}

		/**
		 * A dataset that is still new is deleted, and a LockException there is only logged. An
		 * existing dataset is refreshed to drop its unsaved changes.
		 */
		@Override
		public void rollback(final Dataset dataset)
		{
			if (ContentUtil.isNew(dataset))
			{
				try
				{
					dataset.delete();
				}
				catch (final LockException e)
				{
					Logging.logWarning("Failure deleting previously created dataset", e, getClass());
				}
			}
			else
			{
				dataset.refresh();
			}
		}
	}

	private class DatasetValueCreating implements ValueCreating<Dataset>
	{
		/**
		 * Builds an unsaved dataset on a MockEntity. Its session comes from getSession() without
		 * the release flag. getIdentifier rejects such a dataset because of the mock entity.
		 */
		@Override
		public Dataset create() throws ValueCreationFailedException
		{
			final TableTemplate template = getConfiguredTemplate();
			if (template == null)
			{
				throw new ValueCreationFailedException("No template to create a dataset.", null);
			}

			final Session session = template.getSchema().getSession();
			final Entity entity = new MockEntity(session, template.getEntityType());
			return new DatasetImpl(_templateStore.getUserService(), template, entity);
		}
	}

	private class DatasetEntityMapping implements EntityMapping
	{
		@Override
		public Entity getAsEntity(final Object value)
		{
			if (value instanceof Dataset)
			{
				return ((Dataset) value).getEntity();
			}

			throw new IllegalArgumentException("Unsupported value type '" + value.getClass() + "'.");
		}

		/**
		 * Returns null when no template resolves. A mock entity is unwrapped to its real entity
		 * before the dataset is built. An entity of another type throws IllegalArgumentException
		 * naming both types.
		 */
		@Override
		public Dataset getAsValue(final Entity entity)
		{
			final TableTemplate template = getConfiguredTemplate();
			if (template == null)
			{
				return null;
			}
			if (entity.getEntityType().equals(template.getEntityType()))
			{
				final Entity real;
				if (entity instanceof MockEntity)
				{
					real = ((MockEntity) entity).getReal();
				}
				else
				{
					real = entity;
				}

				return template.getDataset(real);
			}

			throw new IllegalArgumentException(
					"Type of entity (" + entity.getEntityType().getName() + ") does not match configuration of plug-in (" + template.getEntityType().getName() + ").");
		}
	}

	private class DatasetPersistencyConverting implements PersistencyConverting
	{
		/**
		 * Collects identifiers from legacy XML and drops null entries; a format that is not
		 * recognised yields an empty list.
		 */
		@Override
		public List<String> fetchIdentifiers(final HashMap<String, Element> attributes)
		{
			final List<String> identifiers = new ArrayList<String>();

			final ElementIterable elementIterable = getElements(attributes);
			if (elementIterable != null)
			{
				Logging.logWarning("Loading dataset references from legacy persistency.", DatasetDataAccessSession.class);
				for (final String identifier : elementIterable)
				{
					if (identifier != null)
					{
						identifiers.add(identifier);
					}
				}
			}

			return identifiers;
		}

		/**
		 * The format is chosen by the first key present, in the order SECTIONS, LIST, SEL, DATA.
		 * SECTIONS reads GID children, and the other three are parsed as key values against the
		 * configured template. An empty map makes iterator().next() throw NoSuchElementException.
		 */
		private ElementIterable getElements(final HashMap<String, Element> attributes)
		{
			ElementIterable elementIterable;

			Element element = attributes.get("SECTIONS");
			if (element != null)
			{
				elementIterable = new GidBasedElementIterable(element);
			}
			else
			{
				element = attributes.get("LIST");
				if (element != null)
				{
					elementIterable = new KeyValueBasedElementIterable(element);
				}
				else
				{
					element = attributes.get("SEL");
					if (element != null)
					{
						elementIterable = new KeyValueBasedElementIterable(element);
					}
					else
					{
						element = attributes.get("DATA");
						if (element != null)
						{
							elementIterable = new KeyValueBasedElementIterable(element);
						}
						else
						{
							final String first = attributes.keySet().iterator().next();
							Logging.logError("Unsupported persistency format '" + first + "'.", DatasetDataAccessSession.class, false);
							elementIterable = null;
						}
					}
				}
			}

			return elementIterable;
		}
	}

	/**
	 * Iterates the direct element children of the container and skips any whose identifier is
	 * null. Because the iterator looks one element ahead, getIdentifier runs twice for each
	 * element it returns.
	 */
	private abstract static class ElementIterable implements Iterable<String>
	{

		private final Element _container;

		ElementIterable(final Element container)
		{
			_container = container;
		}

		@Override
		public Iterator<String> iterator()
		{
			return new ElementIterator();
		}

		abstract String getIdentifier(final Element element);

		private class ElementIterator implements Iterator<String>
		{
			private Element _element;

			private ElementIterator()
			{
				final Node child = _container.getFirstChild();
				_element = findNext(child);
			}

			/**
			 * Walks siblings from the given node, ignoring non-element nodes, and returns the
			 * first element that has an identifier, or null at the end.
			 */
			private Element findNext(Node node)
			{
				while (node != null)
				{
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						final Element element = (Element) node;
						final String identifier = getIdentifier(element);

						if (identifier != null)
						{
							return element;
						}
					}

					node = node.getNextSibling();
				}

				return null;
			}

			@Override
			public boolean hasNext()
			{
				return _element != null;
			}

			@Override
			public String next()
			{
				if (_element == null)
				{
					throw new NoSuchElementException();
				}

				// Computes the identifier again; findNext has already checked that it is non-null
				// for this element.
				final String identifier = Objects.requireNonNull(getIdentifier(_element));

				_element = findNext(_element.getNextSibling());

				return identifier;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		}
	}

	private static class GidBasedElementIterable extends ElementIterable
	{
		private static final String GID_TAG = "GID";

		GidBasedElementIterable(final Element element)
		{
			super(element);
		}

		@Override
		String getIdentifier(final Element element)
		{
			// getElementsByTagName searches all descendants. Exactly one GID element is required,
			// and the text of its first child is returned; for example,
			// <SECTION><GID>abc</GID></SECTION> yields "abc". Zero or several GID elements return
			// null, so the entry is skipped.
			final NodeList nodeList = element.getElementsByTagName(GID_TAG);
			if (nodeList.getLength() == 1)
			{
				final Node uuidElem = nodeList.item(0);
				return uuidElem.getFirstChild().getNodeValue();
			}

			Logging.logDebug("Could not identify entry '" + element.getTagName() + "'.", DatasetDataAccessSession.class);
			return null;
		}
	}

	/**
	 * Not static, because it needs the configured template and the release flag of the enclosing
	 * session.
	 */
	private class KeyValueBasedElementIterable extends ElementIterable
	{
		KeyValueBasedElementIterable(final Element element)
		{
			super(element);
		}

		@Override
		String getIdentifier(final Element element)
		{
			// Returns null when no template resolves, when the element does not parse to an
			// entity, or when the entity has no gid; otherwise it returns the current JSON
			// identifier.
			final TableTemplate template = getConfiguredTemplate();
			if (template != null)
			{
				final Entity entity = ContentDataFactory.parseEntityByKeyValue(element, template, template.getSchema().getSession(_release));
				if (entity != null)
				{
					try
					{
						final Identity identity = Identity.from(entity, template);
						return identity.getIdentifier();
					}
					catch (final IllegalArgumentException e)
					{
						Logging.logDebug("Entity has no GID. The database has to be updated for Index-use.", DatasetDataAccessSession.class);
					}
				}
				else
				{
					Logging.logDebug("Could not identify entry '" + element.getTagName() + "'.", DatasetDataAccessSession.class);
				}
			}

			return null;
		}
	}
}
