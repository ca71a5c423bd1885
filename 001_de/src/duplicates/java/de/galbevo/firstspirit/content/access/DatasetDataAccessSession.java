/*
 * Serves the datasets of one configured table template to a data access framework, translating
 * JSON string identifiers (by gid or by key value) to database entities and back. The constructor
 * may switch to a revision-based context, derives query parameters from the configuration, and
 * then registers one handler per aspect type in a map that getAspect returns. Editing aspects are
 * registered only for an existing writable template, and Restrictable only when a query is
 * configured. Lookups share a template cache and a set of already validated identities that lets
 * findEntity skip the query filter. Changing a restriction clears that set.
 */
package de.galbevo.firstspirit.content.access;

import com.google.common.base.Functions;

import de.galbevo.common.CheckedException;
import de.galbevo.common.WeakValueMap;
import de.galbevo.common.base.Logging;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.ConcurrentHashSet;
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
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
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
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.JsonSupporting;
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
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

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
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>DataAccessSession implementation for datasets.</p>
 */
public class DatasetDataAccessSession implements DataAccessSession<Dataset>
{
    /**
     * Sentinel stored in _tableTemplates for uids that did not resolve to a TableTemplate, so
     * getTemplate can tell "looked up, nothing found" apart from "never looked up" and does not
     * query the store again for the same uid.
     */
    private static final Object NULL = new Object();
    /**
     * Text colour that the DataStyling aspect returns for datasets that are not released; released
     * datasets get null, which leaves the default colour.
     */
    private static final Color COLOR_NOT_RELEASED = new Color(175, 25, 34);

    /**
     * Either the context passed in or one built over the broker of the requested revision; every
     * specialist and store lookup of the session and its helpers goes through this field.
     */
    private final BaseContext _context;
    private final DatasetDataAccessConfiguration _configuration;
    /**
     * Passed to getSession(_release) wherever the database session is opened, so lookups,
     * validation, commits and the parsing of persisted entries all use the same release state.
     */
    private final boolean _release;
    private final SessionAspectMap _aspects;
    private final Store _templateStore;
    /**
     * Cache keyed by template uid whose values are either a TableTemplate or the NULL sentinel.
     */
    private final WeakValueMap<String, Object> _tableTemplates; // values must not reference key.
    /**
     * Null when the configuration has no query; in that case findEntity does a plain lookup and no
     * Restrictable aspect is registered. DatasetRestrictable writes new restriction values into
     * the map from getParams.
     */
    private final QueryParams _queryParameters;
    /**
     * Identities that getData has found; findEntity lets these bypass the query filter. A
     * concurrent set is used because the session can be read from several callers, and it is
     * cleared whenever a restriction value changes, since the new filter may exclude them.
     */
    private final Set<DatasetIdentity> _validatedEntities;

    /**
     * Creates a new data access session.
     *
     * @param context The context of the session.
     * @param configuration The plugin configuration.
     * @param release The state of the datasets.
     * @param revision The revision to use or null for the current state.
     */
    DatasetDataAccessSession(final BaseContext context, final DatasetDataAccessConfiguration configuration, final boolean release, final Revision revision)
    {
      // With a revision, all later lookups use a broker bound to that revision id; an unknown
      // revision fails construction instead of silently falling back to the current state.
      if (revision != null)
      {
        SpecialistsBroker revisionBased = context.requireSpecialist(BrokerAgent.TYPE).getBroker(revision.getId());

        if (revisionBased == null)
        {
          throw new IllegalStateException("There is no revision '" + revision + "'.");
        }

        // The new context combines the revision broker with the original context, so _context and
        // not the constructor argument must be used from here on.
        _context = BaseContextImpl.createContext(revisionBased, context);
      }
      else
      {
        _context = context;
      }

      _configuration = configuration;
      _release = release;

      // The query parameters are derived once per session; DatasetRestrictable and findEntity both
      // work on this same instance.
      if (_configuration.hasQuery())
      {
        final GomQuery query = _configuration.getQuery();
        _queryParameters = QueryParams.from(query);
      }
      else
      {
        _queryParameters = null;
      }

      // Fetched from _context after it is assigned, so in a revision session the template store of
      // that revision is used.
      _templateStore = _context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
      _tableTemplates = new WeakValueMap<>();
      _validatedEntities = new ConcurrentHashSet<>();
      _aspects = new SessionAspectMap();
      // Must run last: it calls getConfiguredTemplate, which needs _templateStore and
      // _tableTemplates, and it reads _queryParameters to decide whether to register Restrictable.
      appendAspects();
    }

  /**
   * Appends all handled aspects to the session configuration.
   */
  private void appendAspects()
  {
    // Identifying turns entities, datasets, gids and gid strings into identifier strings through
    // resolveIdentifier.
    _aspects.put(Identifying.TYPE, this::resolveIdentifier);
    _aspects.put(ReferencesReporting.TYPE, new ReferencesReporting()
    {
      @Override
      public void reportValueReferences(final ValueReferencesJournal journal, final Set<String> identifiers)
      {
        DatasetDataAccessSession.this.reportValueReferences(journal, identifiers);
      }

      @Override
      public void reportModelReferences(final ModelReferencesJournal journal)
      {
        DatasetDataAccessSession.this.reportModelReferences(journal);
      }
    });
    // Validation and indexing are delegated to private methods of this session, so they share its
    // template cache and release state.
    _aspects.put(DataValidating.TYPE, this::appendIssues);
    _aspects.put(ValueIndexing.TYPE, this::appendIndexData);
    _aspects.put(PersistencyConverting.TYPE, new DatasetPersistencyConverting());
    // Every value of this session lives in the content store, whatever the dataset.
    _aspects.put(DataStoreAware.TYPE, (DataStoreAware<Dataset>) value -> Store.Type.CONTENTSTORE);
    _aspects.put(DataStyling.TYPE, new DataStyling<Dataset>()
    {
      @Override
      public int getTextFontStyle(final Dataset value)
      {
        return Font.PLAIN;
      }

      @Override
      public Color getTextColor(final Dataset value)
      {
        return value.isReleased() ? null : COLOR_NOT_RELEASED;
      }

      @Override
      public Color getBorderColor(final Dataset value)
      {
        return null;
      }
    });
    _aspects.put(EntityMapping.TYPE, new DatasetEntityMapping());
    _aspects.put(OrderProcessing.TYPE, new DatasetOrderProcessing());
    _aspects.put(ValueCommitting.TYPE, new DatasetValueCommitting());

    // Locking, creating and accepting form data are offered only when the configured template
    // exists and is not read-only; with a missing template the session still provides reading,
    // styling and form data.
    final TableTemplate template = getConfiguredTemplate();

    if (template != null && !ContentUtil.isReadOnly(template))
    {
      _aspects.put(ValueLocking.TYPE, new DatasetValueLocking());
      _aspects.put(ValueCreating.TYPE, new DatasetValueCreating());
      // Accepting form data writes it back through setFormData of the dataset itself.
      _aspects.put(FormDataAccepting.TYPE, (FormDataAccepting<Dataset>) DataProvider::setFormData);
    }
    _aspects.put(FormDataProviding.TYPE, (FormDataProviding<Dataset>) value -> value.getFormData());
    _aspects.put(FormDataValidating.TYPE, (FormDataValidating<Dataset>) Rules::from);
    _aspects.put(JsonSupporting.TYPE, new JsonSupporting<Dataset>()
    {
      @Override
      public JsonElement<?> handle(final JsonGenerationContext context, final Dataset value)
      {
        return context.handle(value);
      }

      @Override
      public Class<Dataset> getSupportedClass()
      {
        return Dataset.class;
      }
    });
    _aspects.put(QuerySegmentProviding.TYPE, (QuerySegmentProviding<Dataset>) value ->
    {
      // Builds a query segment that compares the ASSOCIATES variable with the index term of the
      // dataset's entity.
      return FsNamespace.Var.ASSOCIATES.reference() + " = " + ContentUtil.getIndexTerm(value.getEntity());
    });
    _aspects.put(TemplateProviding.TYPE, new TemplateProviding<Dataset>()
    {
      @Override
      public Template getTemplate(final Dataset value)
      {
        return value.getTableTemplate();
      }

      @Override
      public Template getTemplate()
      {
        // The value-less variant returns the configured template, which is null when the
        // configured uid no longer names a table template.
        return getConfiguredTemplate();
      }
    });
    _aspects.put(TransferSupplying.TYPE, new DatasetTransferSupplying(_context));
    _aspects.put(TransferHandling.TYPE, new DatasetTransferHandling(_context));

    // Restrictable depends on query parameters, so it exists only when the configuration has a
    // query.
    if (_queryParameters != null)
    {
      _aspects.put(Restrictable.TYPE, new DatasetRestrictable());
    }

  }

  /**
   *
   * @return the session (if defined) for the contents database
   */
    private Session getDBSession()
    {
      // Resolves the session anew on each call from the configured template and the release flag;
      // callers treat null as "nothing to commit or roll back".
      TableTemplate template = getConfiguredTemplate();
      if ( template != null) {
        return template.getSchema().getSession( _release );
      }
      return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <A> A getAspect(final SessionAspectType<A> type)
    {
      // The unchecked cast holds because appendAspects pairs each TYPE key with a handler of that
      // aspect's interface.
      return (A) _aspects.get(type);
    }

    /**
     * @param templateUid The uid of the template.
     * @return A table template instance for the given uid or null, if either the template does not exist in the project or is not a TableTemplate (given GUID is invalid)
     */
    private TableTemplate getTemplate(final String templateUid)
    {
      // getting the template every time is heavy...
      if (!_tableTemplates.containsKey(templateUid))
      {
        // Only store elements of the table template uid type are asked for; any other result,
        // including null, is cached as NULL below.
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
            // A warning is logged only when something of a different class was found, not when the
            // uid names nothing.
            Logging.logWarning("Expected a TableTemplate, but got: " + element.getClass() + " (" + templateUid + ")", DatasetDataAccessSession.class);
          }
          // Negative results are cached too, so a missing template does not cost a store lookup on
          // every call.
          _tableTemplates.put(templateUid, NULL);
        }
      }

      // The value is read back from the map; the NULL sentinel is turned into null here so callers
      // only ever see a TableTemplate or null.
      final Object object = _tableTemplates.get(templateUid);
      return object instanceof TableTemplate ? (TableTemplate) object : null;
    }

    /**
     * @return The table template to use for the dataset contents of the plugin or `null` if the configured template does not exist.
     */
    private TableTemplate getConfiguredTemplate()
    {
      // Every use of the configured template goes through this cached lookup rather than the
      // configuration's template object.
      return getTemplate(_configuration.getTemplate().getUid());
    }

    // --- DataAccess ---------------------------------------------------------------------------

    @Override
    public Dataset getData(final String identifier) throws NoSuchElementException
    {
      // Both an unparseable identifier (getIdentity returns null) and an identity without a
      // matching dataset end in NoSuchElementException carrying the identifier as its message.
      final DatasetIdentity identity = getIdentity(identifier, _context);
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
     * Loads the dataset for the given in identity.
     */
    private Dataset getData(final DatasetIdentity identity)
    {
      // Without a configured template nothing can be loaded, and the validated set is left
      // untouched.
      final TableTemplate tableTemplate = getConfiguredTemplate();
      if (tableTemplate != null)
      {
        final Entity entity = findEntity(tableTemplate, identity);
        if (entity != null)
        {
          // Recording the identity lets later findEntity calls skip the query filter for it.
          _validatedEntities.add(identity);
          return tableTemplate.getDataset(entity);
        }
        // A failed lookup removes the identity, so a previously validated entity must pass the
        // query again next time.
        _validatedEntities.remove(identity);
      }

      return null;
    }

    /**
     * Returns an entity from database by its identifier.
     */
    private Entity findEntity(final TableTemplate template, final DatasetIdentity identity)
    {
      // The session of the session's release state and the template's entity type are used for
      // both the direct path and the query path.
      final Session session = template.getSchema().getSession(_release);
      final EntityType entityType = template.getEntityType();

      // Direct path, taken when the identity was already validated or no query is configured. A
      // found entity of another type yields null without a query, but with a query control falls
      // through to the query below. For example, with a query configured and an identity seen for
      // the first time, the direct lookup is skipped and only the filtered query can return the
      // entity.
      if (_validatedEntities.contains(identity) || _queryParameters == null)
      {
        final Entity entity = identity.find(session);
        if (entity == null || entityType.equals(entity.getEntityType()))
        {
          return entity;
        }
        else if (_queryParameters == null)
        {
          return null;
        }
    }

      final StoreAgent storeAgent = _context.requireSpecialist(StoreAgent.TYPE);
      // The select is built from the configured query for this entity type and template uid; a
      // null select means the entity cannot be found.
      final Select select = _queryParameters.getQuerySelect(storeAgent, entityType, template.getUid());
      if (select != null)
      {
        // The identity constraint narrows the query to the one entity; an identity that cannot be
        // expressed as a constraint for this schema counts as not found.
        final Constraint identityConstraint = identity.toConstraint(template.getSchema());
        if (identityConstraint == null)
        {
          return null;
        }

        // The identity constraint is combined with And so the query's own restrictions still
        // apply; the entity is returned only if it matches both.
        final Constraint originalConstraint = select.getConstraint();
        if (originalConstraint == null)
        {
          select.setConstraint(identityConstraint);
        }
        else
        {
          select.setConstraint(new And(originalConstraint, identityConstraint));
        }

        final EntityList entities = session.executeQuery(select);
        // Exactly one row is required; zero or several matches both give null.
        if (entities.size() == 1)
        {
          return entities.get(0);
        }
      }

      return null;
    }

    @Override
    public List<Dataset> getData(final Collection<String> identifiers)
    {
      // Lazily resolves the identifiers in batches through fetch; an identifier without a dataset
      // leaves a null slot at its index and is only logged, so the list keeps the size and order
      // of the input.
      return new AbstractLazyList<String, Dataset>(identifiers, null)
      {
        @Override
        protected Dataset[] fetch(final List<String> ids)
        {
          final Dataset[] datasets = new Dataset[ids.size()];
          for (int index = 0; index < ids.size(); ++index)
          {
            final String id = ids.get(index);
            try
            {
              datasets[index] = getData(id);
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
          // Maps a dataset back to its identifier, which the lazy list uses alongside the
          // identifiers it was built from.
          return getIdentifier(dataset);
        }
      };
    }

    @Override
    public String getIdentifier(final Dataset dataset) throws NoSuchElementException
    {
      // A MockEntity is the unsaved entity that DatasetValueCreating puts into new datasets; it
      // has no identifier yet.
      if (dataset.getEntity() instanceof MockEntity)
      {
        throw new NoSuchElementException();
      }

      try
      {
        // The identity uses the gid when present, otherwise the key value; an entity with neither
        // raises IllegalArgumentException, which is turned into NoSuchElementException here.
        return getIdentity(dataset.getEntity(), dataset.getTableTemplate()).getIdentifier();
      }
      catch (final IllegalArgumentException e)
      {
        throw new NoSuchElementException("Entity has neither a gid nor a keyValue.");
      }
    }

    @Override
    public DataSnippetProvider<Dataset> createDataSnippetProvider()
    {
      return new DatasetDataSnippetProvider(_context);
    }

    /**
     * Accepts an entity of the configured type, a dataset, a UUID or a string in UUID form. An
     * entity of another type, or any other object, falls through to the gid branch and ends in
     * NoSuchElementException with the object's string form as message.
     */
    private String resolveIdentifier(final Object object) throws NoSuchElementException
    {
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

      // handle GIDs
      Object gidObject = object;
      if (gidObject instanceof String)
      {
        try
        {
          // Strings that are not UUIDs stay strings and so skip the UUID branch; for example "abc"
          // reaches the final exception with the message "abc".
          gidObject = UUID.fromString((String) gidObject);
        }
        catch (final IllegalArgumentException ignored)
        {
        }
      }
      if (gidObject instanceof UUID)
      {
        final String uid = _configuration.getTemplate().getUid();
        final TableTemplate template = getTemplate(uid);
        if (template != null)
        {
          final Session session = template.getSchema().getSession(_release);
          // The identifier is returned only if the gid names an existing entity of the configured
          // type in the session for this release state.
          final Entity entity = session.find(template.getEntityType(), (UUID) gidObject);
          if (entity != null)
          {
            // The identifier is built from the gid string and the configured template, so it names
            // that template's entity type and schema.
            return getIdentity(gidObject.toString(), template).getIdentifier();
          }
        }
      }

      throw new NoSuchElementException(gidObject.toString());
    }

    // --- DataStreamAware ----------------------------------------------------------------------

    @Override
    public DataStreamBuilder<Dataset> createDataStreamBuilder()
    {
      // The stream builder is given the context, release flag, configuration and query parameters
      // of this session.
      return new DatasetDataStreamBuilder(_context, _release, _configuration, _queryParameters);
    }

    // --- ReferenceReporting -------------------------------------------------------------------

    private void reportValueReferences(final ValueReferencesJournal registry, final Set<String> identifiers)
    {
      // Each identifier is reported on its own; identifiers that do not parse, or any identifier
      // while the template is missing, add nothing to the journal.
      for (final String identifier : identifiers)
      {
        reportValueReference(registry, identifier);
      }
    }

    private void reportValueReference(final ValueReferencesJournal journal, final String identifier)
    {
      final DatasetIdentity identity = getIdentity(identifier, _context);
      if (identity != null)
      {
        final TableTemplate template = getConfiguredTemplate();
        if (template != null)
        {
          // The identity reports itself against the schema of the configured template.
          identity.reportValueReference(journal, template.getSchema());
        }
      }
    }

    private void reportModelReferences(final ModelReferencesJournal collector)
    {
      final TableTemplate template = getConfiguredTemplate();
      if (template != null)
      {
        // The configured template is the only model element this session reports.
        collector.addModelElement(template);
      }
    }

    // --- DataValidating -----------------------------------------------------------------------

    private void appendIssues(final DataValidating.IssuesCollector collector, final Set<String> identifiers)
    {
      final TableTemplate template = getConfiguredTemplate();
      if (template == null)
      {
        // Without a template no identifier can be checked, so every identifier is reported as an
        // error.
        for (final String identifier : identifiers)
        {
          collector.addError(identifier);
        }
      }
      else
      {
        // Maps each parsed identity to the identifier it came from, so issues can be reported
        // under the caller's original string; identifiers for which getIdentity returns null are
        // dropped without an issue.
        final Map<DatasetIdentity, String> identities2Identifiers = new HashMap<>();
        for (final String identifier : identifiers)
        {
          try
          {
            final DatasetIdentity identity = getIdentity(identifier, _context);
            if (identity != null)
            {
              identities2Identifiers.put(identity, identifier);
            }
          }
          catch (final IllegalArgumentException e)
          {
            Logging.logDebug("invalid identifier: " + identifier, DatasetDataAccessSession.class);
          }
        }

        final Session session = template.getSchema().getSession(_release);

        // The identities are split by kind so that each kind checks its whole batch against the
        // session in one call; an empty batch is skipped.
        final Map<GidDatasetIdentity, String> gidIdentities2Identifiers = filter(identities2Identifiers, GidDatasetIdentity.class);
        if (!gidIdentities2Identifiers.isEmpty())
        {
          GidDatasetIdentity.appendIssues(collector, session, template, gidIdentities2Identifiers);
        }

        final Map<KeyValueDatasetIdentity, String> keyValueIdentities2Identifiers = filter(identities2Identifiers, KeyValueDatasetIdentity.class);
        if (!keyValueIdentities2Identifiers.isEmpty())
        {
          KeyValueDatasetIdentity.appendIssues(collector, session, template, keyValueIdentities2Identifiers);
        }
      }
    }

    private static <I extends DatasetIdentity> Map<I, String> filter(final Map<DatasetIdentity, String> identities2Identifiers, final Class<I> clazz)
    {
      // Keeps only keys of the given class and maps each to its original identifier; the keys come
      // from a map's key set and are distinct, so toMap meets no duplicate key.
      return identities2Identifiers.keySet().stream()
        .filter(clazz::isInstance)
        .map(clazz::cast)
        .collect(Collectors.toMap(Functions.identity(), identities2Identifiers::get));
    }

    // --- ValueIndexing ------------------------------------------------------------------------

    private void appendIndexData(final String identifier, final Language language, final boolean recursive, final ValueIndexer indexer)
    {
      try
      {
        // getData applies the same template and query checks as any other lookup; an identifier
        // that does not resolve indexes nothing, because the exception is swallowed below.
        final Dataset dataset = getData(identifier);
        final String templateUid = dataset.getTableTemplate().getUid();

        // Records the template uid under "template", then the dataset's entity as associate for
        // the given language and recursion flag.
        indexer.append("template", templateUid);
        indexer.appendAssociate(EntityAssociate.on(dataset), language, recursive);
      }
      catch (final NoSuchElementException ignored)
      {
      }
    }

    // --- utility ------------------------------------------------------------------------------

    /**
     * Converts the given {@link String} identifier to a {@link DatasetIdentity} object.
     */
    static DatasetIdentity getIdentity(final String identifier, final SpecialistsBroker broker)
    {
      // Parsing tries the gid form first, then the key value form, and finally an object whose
      // first key is a gid and whose value is a template uid. For example {"g":"t"} uses g as gid
      // and looks up t in the template store. Malformed JSON, or a template uid that does not name
      // a table template, is logged and yields null.
      try
      {
        final JsonObject jsonObject = new JsonObject(identifier);

        DatasetIdentity identity;

        identity = GidDatasetIdentity.from(jsonObject);
        if (identity == null)
        {
          identity = KeyValueDatasetIdentity.from(jsonObject);
        }

        if (identity != null)
        {
          return identity;
        }
        else
        {
          /* Json object that needs template uid lookup */

          final Iterator<String> keys = jsonObject.keys();
          // An empty JSON object names no dataset and yields null; only the first key of the
          // object is read, any further keys are ignored.
          if (!keys.hasNext())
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

          // The gid is paired with the entity type and schema of the looked-up template.
          return getIdentity(gid, (TableTemplate) element);
        }
      }
      catch (final JsonException | IllegalArgumentException e)
      {
        // The log entry is filed under DatasetDataAccessPlugin as its category.
        Logging.logDebug("Illegal dataset identifier '" + identifier + "'.", DatasetDataAccessPlugin.class);
      }

      return null;
    }

    /**
     * Creates a {@link DatasetIdentity} that identifies the given {@link Entity}.
     */
    private static DatasetIdentity getIdentity(final Entity entity, final TableTemplate tableTemplate) throws IllegalArgumentException
    {
      // The gid takes precedence; the key value is used only for entities without a gid.
      final UUID gid = entity.getGid();
      if (gid != null)
      {
        return getIdentity(gid.toString(), tableTemplate);
      }

      final EntityType entityType = tableTemplate.getEntityType();
      final String schemaUid = tableTemplate.getSchema().getUid();

      final KeyValue keyValue = entity.getKeyValue();
      if (keyValue == null)
      {
        throw new IllegalArgumentException();
      }

      // The key's values are encoded into one string by ContentUtil.encodeKey and stored with the
      // entity type name and schema uid.
      return new KeyValueDatasetIdentity(
        ContentUtil.encodeKey(keyValue.getValues().toArray()),
        entityType.getName(), schemaUid);
    }

    /**
     * Creates a {@link DatasetIdentity} for the given GID and {@link TableTemplate}.
     */
    private static DatasetIdentity getIdentity(final String gid, final TableTemplate tableTemplate)
    {
      // A gid identity records the entity type name and schema uid of the template next to the gid
      // string.
      final EntityType entityType = tableTemplate.getEntityType();
      final String schemaUid = tableTemplate.getSchema().getUid();
      return new GidDatasetIdentity(gid, entityType.getName(), schemaUid);
    }

    /**
     * Carries a lock failure's error code as its descriptor and its context, with every value
     * turned into a string (null stays null), so that the message can be formatted through the
     * Localizable interface.
     */
    private static class LocalizableValueLockException extends ValueLocking.ValueLockException implements Localizable
    {
      private static final long serialVersionUID = 1L;

      private final String _errorCode;
      private final Map<String, String> _context;

      LocalizableValueLockException(final String errorCode, final Map<String, Object> context)
      {
        super(errorCode);
        _errorCode = errorCode;
        _context = new HashMap<>();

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
      public String toFormattedString(final String format)
      {
        // An empty context leaves the format text unchanged.
        if (_context.isEmpty())
        {
          return format;
        }

        StringBuffer result = new StringBuffer(format);
        for (final Map.Entry<String, String> element : _context.entrySet())
        {
          // Each context entry replaces its spacer in turn, in the iteration order of the HashMap.
          result = ExtendedResourceBundle.replaceSpacers(result, element.getKey(), element.getValue());
        }
        return result.toString();
      }
    }

    /**
     * Locking is passed straight to the dataset; lock and deletion failures are rewrapped as
     * localizable lock exceptions.
     */
    private static class DatasetValueLocking implements ValueLocking<Dataset>
    {
      @Override
      public boolean isLocked(final Dataset dataset)
      {
        return dataset.isLocked();
      }

      @Override
      public void setLock(final Dataset dataset, final boolean lock) throws ValueLocking.ValueLockException
      {
        try
        {
          dataset.setLock(lock, false);
        }
        catch (final LockException | ElementDeletedException e)
        {
          // Both caught exception types are read as CheckedException to take their error code and
          // context into the rethrown exception.
          throw new LocalizableValueLockException(((CheckedException) e).getErrorCode(), ((CheckedException) e).getContext());
        }
      }
    }

    /**
     * Exposes the configured query's parameters as restrictions. The set of allowed properties is
     * read once at construction from the select's parameters; reads and writes of any other
     * property throw NoSuchRestrictionException.
     */
    private class DatasetRestrictable implements Restrictable
    {
      private final HashSet<String> _properties;

      public DatasetRestrictable()
      {
        _properties = loadProperties();
      }

      private HashSet<String> loadProperties()
      {
        // Any missing link in the chain (no query parameters, query, select or parameters) leaves
        // _properties null, so hasProperty is false for every property.
        final QueryParams queryParams = _queryParameters;
        if (queryParams == null)
        {
          return null;
        }

        final Query query = queryParams.getQuery(_context.requireSpecialist(StoreAgent.TYPE));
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
        // requireNonNull holds here because this class is registered only when _queryParameters is
        // not null; callers get a read-only view of the parameter names.
        final Map<String, String> params = Objects.requireNonNull(_queryParameters).getParams();
        return Collections.unmodifiableSet(params.keySet());
      }

      @Override
      public String getRestriction(final String property) throws Restrictable.NoSuchRestrictionException
      {
        if (!hasProperty(property))
        {
          throw new NoSuchRestrictionException();
        }
        // The value comes from the same parameter map that setRestriction writes to.
        return Objects.requireNonNull(_queryParameters).getParams().get(property);
      }

      @Override
      public void setRestriction(final String property, final String restriction) throws Restrictable.NoSuchRestrictionException
      {
        if (!hasProperty(property))
        {
          throw new NoSuchRestrictionException();
        }

        final Map<String, String> params = Objects.requireNonNull(_queryParameters).getParams();
        // The map is written only when the value really changes, with nulls compared by
        // NullSafe.equal. Clearing _validatedEntities makes every later lookup pass the changed
        // filter again instead of using the direct path.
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
        final CommentMode mode;
        // The project's revision comment mode for the content store maps YES to REQUIRE, OPTIONAL
        // to REQUEST and every other mode to NONE.
        final Project.CommentMode commentMode = DatasetDataAccessSession.this._templateStore.getProject().getRevisionCommentMode(Store.Type.CONTENTSTORE);
        switch (commentMode)
        {
          case YES:
            mode = CommentMode.REQUIRE;
            break;
          case OPTIONAL:
            mode = CommentMode.REQUEST;
            break;
          default:
            mode = CommentMode.NONE;
        }
        return mode;
      }

      @Override
      public void commitAll(final String comment)
      {
        // Commits the whole database session of the configured template for the current release
        // state, not just one dataset; without a template nothing happens.
        final Session session = DatasetDataAccessSession.this.getDBSession();
        if ( session != null) {
          session.commit(comment);
        }
      }

      @Override
      public void rollbackAll()
      {
        final Session session = DatasetDataAccessSession.this.getDBSession();
        if ( session != null) {
          session.rollback();
        }
      }

      @Override
      public void commit(final Dataset dataset, final String comment)
      {
        // A single dataset is saved with the comment, separately from commitAll.
        dataset.save(comment, false);
      }

      @Override
      public void rollback(final Dataset dataset)
      {
        // Rolling back a dataset that was never stored deletes it; an existing dataset is reloaded
        // by refresh instead.
        if (ContentUtil.isNew(dataset))
        {
          // a newly created dataset is deleted persistently
          try
          {
            dataset.delete();
          }
          catch (final LockException e)
          {
            // A failed delete is only logged, so rollback itself never throws LockException.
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
      @Override
      public Dataset create() throws ValueCreationFailedException
      {
        // Without a template there is nothing to build a dataset from, so creation fails with an
        // exception rather than returning null.
        final TableTemplate template = getConfiguredTemplate();
        if (template == null)
        {
          throw new ValueCreationFailedException("No template to create a dataset.", null);
        }

        final Session session = template.getSchema().getSession();
        // The new dataset wraps a MockEntity, which getIdentifier refuses until the entity becomes
        // real.
        final Entity entity = new MockEntity(session, template.getEntityType());

        return new DatasetImpl(_templateStore.getUserService(), template, entity);
      }
    }

    private class DatasetEntityMapping implements EntityMapping
    {
      @Override
      public Entity getAsEntity(final Object value)
      {
        // Only datasets map to entities; any other value raises IllegalArgumentException.
        if (value instanceof Dataset)
        {
          return ((Dataset) value).getEntity();
        }
        else
        {
          throw new IllegalArgumentException("Unsupported value type '" + value.getClass() + "'.");
        }
      }

      @Override
      public Dataset getAsValue(final Entity entity)
      {
        final TableTemplate template = getConfiguredTemplate();

        // A missing template yields null, while an entity of the wrong type raises an exception.
        if (template == null)
        {
          return null;
        }
        else if (entity.getEntityType().equals(template.getEntityType()))
        {
          // A MockEntity is unwrapped to its real entity before the dataset is built.
          final Entity entity2 = entity instanceof MockEntity ? ((MockEntity) entity).getReal() : entity;
          return template.getDataset(entity2);
        }
        else
        {
          throw new IllegalArgumentException("Type of entity (" + entity.getEntityType().getName()
              + ") does not match configuration of plug-in (" + template.getEntityType().getName() + ").");
        }
      }
    }

    private class DatasetPersistencyConverting implements PersistencyConverting
    {
      @Override
      public List<String> fetchIdentifiers(final HashMap<String, Element> attributes)
      {
        final List<String> identifiers = new ArrayList<>();

        final ElementIterable elementIterable = getElements(attributes);
        if (elementIterable != null)
        {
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

      private ElementIterable getElements(final HashMap<String, Element> attributes)
      {
        // The formats are checked in the fixed order SECTIONS, LIST, SEL, DATA, and the first
        // present one wins; all four are read by the same gid-based iteration.
        Element element = attributes.get("SECTIONS");
        if (element != null)
        {
          return new GidBasedElementIterable(element);
        }

        element = attributes.get("LIST");
        if (element != null)
        {
          return new GidBasedElementIterable(element);
        }

        element = attributes.get("SEL");
        if (element != null)
        {
          return new GidBasedElementIterable(element);
        }

        element = attributes.get("DATA");
        if (element != null)
        {
          return new GidBasedElementIterable(element);
        }

        // For an unsupported format the log names the first key in the map's iteration order.
        final String first = attributes.keySet().iterator().next();
        Logging.logError("Unsupported persistency format '" + first + "'.", DatasetDataAccessSession.class, false);
        return null;
      }
    }

    /**
     * Iterates the identifiers of the direct child elements of a container, skipping non-element
     * nodes and elements for which the subclass returns a null identifier.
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

      abstract String getIdentifier(Element element);

      /**
       * Look-ahead iterator: _element always holds the next element that has an identifier, or
       * null at the end.
       */
      private class ElementIterator implements Iterator<String>
      {
        private Element _element;

        private ElementIterator()
        {
          final Node child = _container.getFirstChild();
          // The constructor positions on the first matching child, so hasNext needs no work.
          _element = findNext(child);
        }

        private Element findNext(Node node)
        {
          while (node != null)
          {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
              final Element element = (Element) node;
              if (getIdentifier(element) != null)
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

          // The identifier is computed again here; requireNonNull expects getIdentifier to return
          // the same non-null result as during the search.
          final String identifier = Objects.requireNonNull(getIdentifier(_element));

          // The iterator advances before returning, so _element already points at the following
          // match.
          _element = findNext(_element.getNextSibling());

          return identifier;
        }

        @Override
        public void remove()
        {
          // The iteration is read-only and cannot remove entries from the container.
          throw new UnsupportedOperationException();
        }
      }
    }

    /**
     * Resolves each persisted entry to an entity of the configured template and turns it into an
     * identifier string.
     */
    private class GidBasedElementIterable extends ElementIterable
    {
      private static final String GID_TAG = "GID";

      GidBasedElementIterable(final Element element)
      {
        super(element);
      }

      /**
       * @param element form element
       * @return The identifier of the element act as form element or `null` if the element does not point to a dataset.
       */
      @Override
      String getIdentifier(final Element element)
      {
        final TableTemplate template = getConfiguredTemplate();
        if (template != null)
        {
          // The entry is parsed against the configured template in the session's release state;
          // entries that do not yield an entity are logged and skipped.
          final Entity entity = ContentDataFactory.parseEntry(element, template, _release);
          if (entity != null)
          {
            try
            {
              return getIdentity(entity, template).getIdentifier();
            }
            catch (final IllegalArgumentException e)
            {
              // An entity with neither gid nor key value cannot be identified, so its entry is
              // skipped.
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
