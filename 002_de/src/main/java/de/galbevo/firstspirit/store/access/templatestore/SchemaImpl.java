/*
 * Backs a template-store schema element with an object-relational schema that is kept as XML in
 * the repository and cached, compiled, in the element's external attribute map. Sessions for the
 * current and release side are obtained through a handler identifier built from project id,
 * element id, uid and release flag; when the user service has a revision set, a temporal session
 * pinned to that revision's creation time is cached and returned instead. Saving writes the schema
 * XML back to the repository, syncing it with the database first on syncable layers, and then
 * notifies the session factory for both sides. Zip export writes the schema and, in
 * schema-plus-data mode, table data, entity map files and references; import is split between
 * importData, which only records where the data lies, and afterImport, which parses, syncs and
 * stores the schema and loads the data. As a session listener it stamps user ids on entities
 * before commit and checks and records their GIDs in a registry.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.SimpleXmlParser;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.ApplicationException;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.reference.ContentRefDTO;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ExternalAttributeMap;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.feature.EntityIdMap;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.or.CaseMode;
import de.galbevo.or.Session;
import de.galbevo.or.SessionListener;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.ContentDataExport;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.impl.TemporalSession;
import de.galbevo.or.impl.schema.SchemaUtil;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The mode and helper fields hold per-export state that exportData resets after every call, while
 * _importData carries state from importData to afterImport on the same instance.
 */
public class SchemaImpl extends DefaultStoreElement implements Schema, ZipExportHook, OrSchemaProvider, SessionListener
{
  public static final String ATTRIBUTE_LAYER = "layer";
  public static final String ATTRIBUTE_NAME = "name";

  public static final String SCHEMA_FILE_NAME = "schema.xml";
  public static final String DATA_FILE_NAME = "data.xml";
  public static final String REFERENCES_FILE_NAME = "references.xml";
  public static final String ENTITIES_MAP_FILE_NAME = "entities.map";
  public static final String REFERENCED_ENTITIES_MAP_FILE_NAME = "ref_entities.map";
  public static final String REFERENCED_AGGREGATING_ENTITIES_MAP_FILE_NAME = "ref_aggregating_entities.map";
  public static final String EXPORT_FILE_ENCODING = "UTF-8";
  /**
   * The class object itself serves as the logging key for every Logging call in this class.
   */
  private static final Class<SchemaImpl> LOGGER = SchemaImpl.class;

  /**
   * SCHEMA exports and imports only the schema definition; SCHEMA_DATA also makes exportData write
   * table data and afterImport load it.
   */
  public static enum ExportImportMode
  {
    SCHEMA,
    SCHEMA_DATA;
  }

  public static final String DATA_TAG_NAME = "DATA";

  public static final String LAYOUT = "layout";

  /**
   * Keys into the external attribute map: the compiled schema object and its XML text.
   */
  private static final String KEY_SCHEMA = "schema";
  private static final String KEY_SCHEMA_XML = "schemaxml";
  /**
   * Keys under which getSession caches the temporal session for the release and the current side.
   */
  private static final String RELEASE_SESSION_KEY = "r";
  private static final String CURRENT_SESSION_KEY = "c";

  /**
   * exportData resets this to SCHEMA in its finally block, so SCHEMA_DATA must be set again before
   * each export; afterImport reads it but leaves it unchanged.
   */
  private ExportImportMode _exportImportMode = ExportImportMode.SCHEMA;
  private TableDataListener _tableDataListener;
  /**
   * Set by importData and consumed and cleared by afterImport.
   */
  private SchemaImpl.ImportData _importData;
  /**
   * Created lazily by getGidRegistry; stays null while the registry manager cannot be found, and
   * creation is retried on the next call.
   */
  private GidRegistry _gidRegistry;
  private SchemaExportHelper _exportHelper;


  /**
   * The attribute map carries the element's attributes, among them the uid under "name" and the
   * layer under "layer".
   */
  SchemaImpl(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes)
  {
    super(store, parent, attributes);
  }

  @Override
  public String getTagName()
  {
    return "SCHEMA";
  }

  @Override
  public String getName()
  {
    // The name is the uid, which getUidAttribute says is stored in the "name" attribute.
    return getUid();
  }

  @Override
  public String getUidAttribute()
  {
    return ATTRIBUTE_NAME;
  }

  @Override
  public boolean hasUid()
  {
    return true;
  }

  @Override
  public IDProvider.UidType getUidType()
  {
    return UID_TYPE;
  }

  public void setName(final String name)
  {
    setUid(name);
  }

  @Override
  public String getLayer()
  {
    return getAttribute(ATTRIBUTE_LAYER);
  }

  @Override
  public void setLayer(final String layer)
  {
    // A null layer removes the attribute instead of storing a null value.
    if (layer != null)
    {
      setAttribute(ATTRIBUTE_LAYER, layer);
    }
    else
    {
      removeAttribute(ATTRIBUTE_LAYER);
    }
  }

  @Override
  public Session getSession()
  {
    // The side is chosen by the store: a release store yields the release session.
    return getSession(getStore().isRelease());
  }

  @Override
  public Session getSession(boolean release)
  {
    return getSession(release, createSessionHandlerIdentifier(release));
  }

  private SessionHandlerIdentifier createSessionHandlerIdentifier(final boolean release)
  {
    // Every session lookup, sync, case-mode query and schemaChanged call in this class uses this
    // four-part identifier, except the setLayerName call in afterImport, which uses a form without
    // the uid.
    return new SessionHandlerIdentifier(getProject().getId(), getId(), getUid(), release);
  }

  /**
   * Returns a session for a given temporal context
   * @param release true for the release session, false for the current one
   * @param id identifier of the session
   * @return the temporal session for the user's revision, if one is set, otherwise the session for the identifier passed in
   */
  Session getSession(boolean release, SessionHandlerIdentifier id)
  {
    // A revision set on the user service switches to a temporal session; otherwise the live
    // session from the factory is used.
    Revision rev = getUserService().getRevision();
    if (rev != null)
    {
      TemporalSession ts = (TemporalSession) getExternalAttributeMap().get(release ? RELEASE_SESSION_KEY : CURRENT_SESSION_KEY);
      // The cached temporal session is reused only while its timestamp equals the revision's
      // creation time; switching to a revision created at another time replaces the cached entry,
      // which is stored non-sticky.
      if (ts == null || ts.getTimestamp() != rev.getCreationTime())
      {
        ts = createSession(rev, id);
        getExternalAttributeMap().put(release ? RELEASE_SESSION_KEY : CURRENT_SESSION_KEY, ts, false);
      }
      return ts;
    }
    else
    {
      // The schema listens to the session only when both the layer and the session are writable,
      // so preCommit and postCommit run only for writable sessions.
      final Session result = getConnection().getOrSessionFactory().getSession(id);
      if (!isReadOnly() && !result.isReadOnly())
      {
        result.addSessionListener(this);
      }
      return result;
    }
  }

  public TemporalSession createSession(boolean release, Revision envRevision)
  {
    return createSession(envRevision, createSessionHandlerIdentifier(release));
  }

  public TemporalSession createSession(Revision envRevision, SessionHandlerIdentifier id)
  {
    final TemporalSession ts;
    // The handler reads the schema through a read-only wrapper of the current compiled schema, so
    // getOrSchema may load and parse the XML here.
    SessionHandler sessionHandler = new SessionHandlerImpl(id, getManager(ContentManager.class), new ReadOnlyOrSchemaProvider(getOrSchema()));
    // The revision's creation time becomes the session timestamp that getSession compares against.
    ts = new TemporalSession(sessionHandler, envRevision.getCreationTime());
    return ts;
  }

  @Override
  public void setOrSchema(final de.galbevo.or.schema.Schema orSchema)
  {
    // The schema object is cached non-sticky while its XML is stored sticky; the sticky XML flag
    // is what makes saveExternalAttributes write the schema back.
    if (orSchema != null)
    {
      getExternalAttributeMap().put(KEY_SCHEMA, orSchema, false);
      getExternalAttributeMap().put(KEY_SCHEMA_XML, orSchema.toXML(), true);
    }
    else
    {
      // Removing both keys makes the next getOrSchema reload the XML from the repository and
      // compile it again.
      getExternalAttributeMap().remove(KEY_SCHEMA);
      getExternalAttributeMap().remove(KEY_SCHEMA_XML);
    }
  }

  public String getSchemaXml()
  {
    // On a cache miss the XML is loaded from the repository as the nearest content for this
    // element's revision and cached non-sticky.
    String schemaXml = (String) getExternalAttributeMap().get(KEY_SCHEMA_XML);
    if (schemaXml == null)
    {
      try
      {
        final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
        schemaXml = repositoryManager.getNearestContentString(getProject().getId(), getRevisionId(), Types.DATA_XML, getLongID());
        // set non-sticky value here -> schema always compiled from xml
        getExternalAttributeMap().put(KEY_SCHEMA_XML, schemaXml, false);
      }
      catch (IOException e)
      {
        // The IOException is rethrown unchecked, so callers of getSchemaXml and getOrSchema need
        // not declare it.
        throw new DataAccessException("couldn't load schema xml!", e);
      }
    }

    return schemaXml;
  }

  @Override
  public de.galbevo.or.schema.Schema getOrSchema()
  {
    final ExternalAttributeMap externalAttributeMap = getExternalAttributeMap();
    // Double-checked lookup: the first read is unlocked, the second runs under the element's
    // monitor so only one thread compiles the schema.
    de.galbevo.or.schema.Schema schema = (de.galbevo.or.schema.Schema) externalAttributeMap.get(KEY_SCHEMA);
    if (schema == null)
    {
      synchronized (this)
      {
        schema = (de.galbevo.or.schema.Schema) externalAttributeMap.get(KEY_SCHEMA);
        if (schema == null)
        {
          final String schemaXml = getSchemaXml();
          // A missing or empty XML yields a new empty schema named from project and element id;
          // its XML is cached non-sticky, so saveExternalAttributes does not count it as a change.
          if (schemaXml == null || schemaXml.isEmpty())
          {
            final String name = SchemaUtil.createSchemaName(getProject().getId(), getId());
            schema = new de.galbevo.or.impl.schema.SchemaImpl(name, true);
            externalAttributeMap.put(KEY_SCHEMA_XML, schema.toXML(), false);
          }
          else
          {
            try
            {
              schema = parseSchema(schemaXml);
            }
            catch (XmlParsingError x)
            {
              // Parse errors surface as the unchecked XMLSchemaException.
              throw new XMLSchemaException(x);
            }
          }
          // Stored non-sticky, so the compiled object itself never triggers a save.
          externalAttributeMap.put(KEY_SCHEMA, schema, false);
        }
      }
    }
    return schema;
  }

  private de.galbevo.or.schema.Schema parseSchema(final String schemaXml)
  {
    // The shared name cache is handed to the parser before parsing; the DOM is then read by the
    // serializer.
    final SimpleXmlParser xmlParser = new SimpleXmlParser(schemaXml);
    xmlParser.setNameCache(SchemaParserNameCache.MAP);
    final Document document = XmlUtilities.createDocument();
    document.appendChild(XmlUtilities.parse(document, xmlParser));
    final SchemaSerializer schemaSerializer = new SchemaSerializer();
    // Names are matched using the case mode that the ContentManager reports for this schema's
    // current side.
    schemaSerializer.setCaseMode(getLayerCaseMode());
    return schemaSerializer.read(document, new SerializerContext());
  }

  private CaseMode getLayerCaseMode()
  {
    final ContentManager contentManager = getConnection().getManager(ContentManager.class);
    return contentManager.getLayerCaseMode(new SessionHandlerIdentifier(getProject().getId(), getId(), getUid(), false));
  }

  @Override
  protected void loadExternalAttributes()
  {
    // Putting the XML with the sticky flag marks it so that the next saveExternalAttributes writes
    // the schema back.
    getExternalAttributeMap().put(KEY_SCHEMA_XML, getSchemaXml(), true);
  }

  @Override
  public void saveExternalAttributes(Revision revision) throws IOException
  {
    // Nothing is written unless the XML is sticky, as after setOrSchema with a schema or after
    // loadExternalAttributes.
    if (getExternalAttributeMap().isSticky(KEY_SCHEMA_XML))
    {
      try
      {
        // The revision is set before getOrSchema, which may still have to compile the schema from
        // the cached XML.
        setRevision(revision);
        de.galbevo.or.schema.Schema schema = getOrSchema();
        getExternalAttributeMap().get(KEY_SCHEMA_XML, true);

        // On layers outside the no-sync list the schema is synced with the database through the
        // current-side session, and the schema it returns is what gets written.
        if (isSyncable())
        {
          final Session session = getConnection().getOrSessionFactory().getSession(createSessionHandlerIdentifier(false));
          schema = session.syncSchemaWithDB(schema, false);
          getExternalAttributeMap().get(KEY_SCHEMA, true);
        }
        final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
        // The repository file is fetched or created for the given revision and receives the XML of
        // the possibly synced schema.
        final File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(), Types.DATA_XML, getLongID());
        repositoryManager.setContent(getProject().getId(), file, schema.toXML());
        // Both the current and the release side are told of the change.
        getConnection().getOrSessionFactory().schemaChanged(createSessionHandlerIdentifier(false));
        getConnection().getOrSessionFactory().schemaChanged(createSessionHandlerIdentifier(true));
      }
      catch (Error | RuntimeException | IOException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new AccessIOException("Unable to save schema xml: " + e.getMessage(), e);
      }
    }
  }

  @Override
  public String getLayout() throws IOException
  {
    // Reading needs CAN_SEE, but the fallback branches call setLayout, which checks CAN_CHANGE.
    checkAccess(Permission.CAN_SEE);
    String result;

    // The layout lives in the schema metadata; when it is missing there, an older layout attribute
    // is used first, then the element's text content, and the found value is moved into the
    // metadata.
    result = (String) getOrSchema().getMetaData(LAYOUT);
    if (result == null)
    {
      if (hasAttribute(LAYOUT))
      {
        result = getAttribute(LAYOUT);
        removeAttribute(LAYOUT);
        setLayout(result);
      }
      else if (getTextContent() != null)
      {
        result = getTextContent();
        // The "scale" attribute is dropped along with the text-content layout.
        removeAttribute("scale");
        setLayout(result);
      }
      else
      {
        // With no stored layout at all the result is the empty string, not null.
        result = "";
      }
    }

    return result;
  }

  @Override
  public void setLayout(String value) throws IOException
  {
    checkAccess(Permission.CAN_CHANGE);
    // Both attributes are removed so getLayout's fallback branches cannot find a stale value once
    // the metadata holds the layout.
    removeAttribute(LAYOUT);
    removeAttribute("scale");
    getOrSchema().setMetaData(LAYOUT, value);
  }

  @Override
  public TableTemplate addTableTemplate(final EntityType entityType, final String uid) throws LockException, ElementDeletedException
  {
    // Added templates are always non-unified.
    return createTableTemplate(entityType, uid, false);
  }

  @Override
  public TableTemplate createTableTemplate(EntityType entityType, String uid, boolean unified) throws LockException, ElementDeletedException
  {
    return createTableTemplate(entityType, uid, null, unified);
  }

  public TableTemplate createTableTemplate(EntityType entityType, String uid, Map<Language, String> langToName, boolean unified) throws LockException, ElementDeletedException
  {
    // The append check runs before the factory creates the template, which is bound to the entity
    // type by name.
    checkAccess(Permission.CAN_APPEND_LEAF);
    return TemplateStoreElementFactory.createTableTemplate(this, entityType.getName(), uid, langToName, unified);
  }

  @Override
  public Query addQuery(final String uid) throws LockException, ElementDeletedException
  {
    // Added queries are always non-unified; the uid is passed as a suggestion.
    return createQuery(uid, false);
  }

  @Override
  public Query createQuery(String uidSuggestion, boolean unified) throws LockException, ElementDeletedException
  {
    return createQuery(uidSuggestion, null, unified);
  }

  public QueryImpl createQuery(String uidSuggestion, Map<Language, String> langToName, boolean unified) throws LockException, ElementDeletedException
  {
    checkAccess(Permission.CAN_APPEND_LEAF);
    return TemplateStoreElementFactory.createQuery(this, uidSuggestion, langToName, unified);
  }

  @Override
  public boolean isExportSupported()
  {
    return true;
  }

  @Override
  public boolean isImportSupported()
  {
    return true;
  }

  public void setExportImportMode(final SchemaImpl.ExportImportMode mode)
  {
    _exportImportMode = mode;
  }

  public void setExportHelper(final SchemaExportHelper exportHelper)
  {
    _exportHelper = exportHelper;
  }

  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException
  {
    // The schema XML is written first, always; the data part depends on the mode and on a helper.
    final String xml = getOrSchema().toXML();

    // add xml definition of this schema
    final String datadir = entry.getDataDirPrefix(this);
    // Entries are named with the data directory prefix for this element, for example
    // "<prefix>/schema.xml", and encoded as UTF-8.
    ZipEntry zEntry = new ZipEntry(datadir + '/' + SCHEMA_FILE_NAME);
    zipOut.putNextEntry(zEntry);
    zipOut.write(xml.getBytes(EXPORT_FILE_ENCODING));
    zipOut.closeEntry();
    zipOut.flush();

    // prepare data export if applicable
    if (_exportImportMode == ExportImportMode.SCHEMA_DATA)
    {
      // In SCHEMA_DATA mode a fresh helper stamped with the current time replaces any helper given
      // through setExportHelper; in SCHEMA mode such a given helper is used as it is.
      _exportHelper = new SchemaExportHelper(this, null, new ContentDataExport.ExportParameter(System.currentTimeMillis()), null);
    }

    try
    {
      // add data if any exists
      if (_exportHelper != null)
      {
        // The data.xml entry is opened before the helper writes table data into the stream and
        // closed right after.
        final ZipEntry dataEntry = new ZipEntry(datadir + '/' + DATA_FILE_NAME);
        zipOut.putNextEntry(dataEntry);

        _exportHelper.exportTableData(zipOut);

        zipOut.closeEntry();

        // The map files and references.xml are written only when the helper has collected
        // entities.
        if (_exportHelper.hasEntities())
        {
          exportEntityMapFiles(zipOut, datadir, _exportHelper.getEntityReferences());
          exportEntityReferences(zipOut, datadir, _exportHelper);
        }

        zipOut.flush();
      }
    }
    finally
    {
      // reset export mode
      _exportImportMode = ExportImportMode.SCHEMA;
      // Clearing both fields in finally means a failed export does not leak its mode or helper
      // into the next one.
      _exportHelper = null;
    }
  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException
  {
    // Only the element id and data directory are recorded; reading the zip happens later in
    // afterImport.
    _importData = new ImportData(getId(), entry.getDataDirPrefix(this));
  }


  private void importTableData(final InputStream in, final AbstractImportHandler handler) throws IOException
  {
    try
    {
      // The handler serves as both content and error handler, and the table data listener is
      // attached only while this parse runs.
      final XMLReader xr = XmlUtilities.getSAXParser();

      xr.setContentHandler(handler);
      xr.setErrorHandler(handler);
      handler.addImportListener(_tableDataListener);
      final InputSource source = new InputSource(new InputStreamReader(in, EXPORT_FILE_ENCODING));
      xr.parse(source);

      handler.removeImportListener(_tableDataListener);
    }
    catch (final ApplicationException e)
    {
      // ApplicationExceptions are reported with their root cause's message and the root cause as
      // the cause.
      throw new AccessIOException("Unable to import data: " + e.getRootCause().getMessage(), e.getRootCause());
    }
    catch (final SAXException e)
    {
      // A SAXException that wraps another exception is reported with the wrapped one; otherwise
      // the SAXException itself is the cause.
      if (e.getException() != null)
      {
        throw new AccessIOException("Unable to import data: " + e.getException(), e.getException());
      }
      throw new AccessIOException("Unable to import data: " + e, e);
    }
  }

  private void importForeignKeyData(final InputStream in, final EntityIdMap entityIdMap) throws IOException
  {
    try
    {
      final XMLReader xr = XmlUtilities.getSAXParser();

      // The handler resolves foreign keys with the entity id map and collects the entities it
      // changed.
      final FeatureForeignKeyHandler handler = new FeatureForeignKeyHandler(this, entityIdMap);
      xr.setContentHandler(handler);
      xr.setErrorHandler(handler);
      final InputSource source = new InputSource(new InputStreamReader(in, EXPORT_FILE_ENCODING));
      xr.parse(source);

      // Only a feature listener is told, with an empty set of new entities and the changed
      // entities from this pass.
      if (_tableDataListener instanceof FeatureTableDataListener)
      {
        ((FeatureTableDataListener) _tableDataListener).importFinished(Collections.emptySet(), handler.getChangedEntities());
      }
    }
    catch (final SAXException e)
    {
      if (e.getException() != null)
      {
        throw new AccessIOException("Unable to import data: " + e.getException(), e.getException());
      }
      throw new AccessIOException("Unable to import data: " + e, e);
    }
  }

  @Override
  public void adjustAttributes(final ZipExportFileEntry entry, final StoreElement parent) throws IOException
  {
    // The default layer is checked after the inherited attributes have been adjusted.
    super.adjustAttributes(entry, parent);

    // check default layer
    createCheckDefaultLayer();
  }

  /**
   * Check / create default layer (if no layer attribute is set or a non-existent layer attribute is found)
   */
  public void createCheckDefaultLayer()
  {
    // assure that this schema has a default 'derby'/layer attribute
    final String currentLayer = getLayer();

    final Project project = getProject();
    // A layer counts as valid when it is in either the writable or the read-only layer list;
    // otherwise a new default layer is created for this schema.
    if (!project.getLayers().contains(currentLayer) && !project.getReadOnlyLayers().contains(currentLayer))
    {
      // new derby layer - old layer missing
      final boolean locked = project.isLocked();
      try
      {
        // may lock for adding derby layer if not already locked
        if (!locked)
        {
          project.lock();
        }

        // add new derby and set as layer
        final String layer = project.addDefaultLayer();
        project.save();
        setLayer(layer);

        final String msg = "Existing layer '" + currentLayer + "' not valid - created a new default derby layer '" + layer + "' for project '" + project.getName() + '\'';
        // With trace enabled the message is logged with a stack trace; otherwise a warning is
        // logged.
        if (Logging.isTraceEnabled(LOGGER))
        {
          Logging.logTrace(msg, new Exception("debug-trace"), LOGGER);
        }
        else
        {
          Logging.logWarning(msg, LOGGER);
        }
      }
      catch (LockException e)
      {
        // Lock failures are turned into an unchecked IllegalArgumentException.
        throw new IllegalArgumentException("Lock error", e);
      }
      finally
      {
        // unlock project if it wasn't locked before
        if (!locked)
        {
          project.unlock();
        }
      }
    }
  }

  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException
  {
    // Runs only after importData on this instance; the field is cleared at once, so a repeated
    // call does nothing.
    if (_importData != null)
    {
      final String datadir = _importData.datadir;
      _importData = null;
      // Without a schema.xml entry the import ends here.
      final InputStream in = entry.getZipExportFile().getInputStream(datadir + '/' + SCHEMA_FILE_NAME);
      if (in != null)
      {
        // set layer (if available)
        final String layer = getLayer();
        final Project project = getProject();
        long elementId = getId();
        // Unlike createCheckDefaultLayer, this accepts only writable layers, so a schema on a
        // read-only layer is not imported.
        if (!project.getLayers().contains(layer))
        {
          // layer is missing -> nothing to import
          return;
        }

        // possible new layer -> affect changes
        final ContentManager cm = getManager(ContentManager.class);
        // The ContentManager is given the layer name for the current side; this identifier has no
        // uid.
        cm.setLayerName(new SessionHandlerIdentifier(project.getId(), elementId, false), layer);

        de.galbevo.or.schema.Schema importSchema;
        try
        {
          final Document schemaDoc = XmlUtilities.parse(in);

          String schemaName;
          // On syncable layers the schema name is built from the element id mapped through the
          // import id map; for example an element exported with id 10 and remapped to 25 gets a
          // name built from 25. Other layers use a null name.
          if (isSyncable())
          {
            final ImportIdMap importIdMap = entry.getZipExportFile().getImportIdMap();
            if (importIdMap.containsOldId(elementId))
            {
              elementId = importIdMap.getNewId(elementId);
            }
            schemaName = SchemaUtil.createSchemaName(project.getId(), elementId);
          }
          else
          {
            schemaName = null;
          }
          final SerializerContext serializerContext = new SerializerContext(schemaName);

          importSchema = new SchemaSerializer().read(schemaDoc, serializerContext);
        }
        catch (IOException e)
        {
          // IOExceptions pass unchanged, other failures become AccessIOException, and the schema
          // stream is closed in every case.
          throw e;
        }
        catch (Exception e)
        {
          throw new AccessIOException("Unable to parse schema xml: " + e.getMessage(), e);
        }
        finally
        {
          in.close();
        }

        // The unsynced schema is stored first and stored again after syncing; if the sync or the
        // data import throws, the unsynced schema stays set.
        setOrSchema(importSchema);

        if (isSyncable())
        {
          // sync schema if needed & allowed
          if (TsFeatures.TS_205644.isEnabled())
          {
            importSchema = getManager(ContentManager.class).syncSchema(createSessionHandlerIdentifier(false), importSchema, false);
          }
          else
          {
            importSchema = getSession().syncSchemaWithDB(importSchema, false);
          }

          // Table data is loaded only in SCHEMA_DATA mode and only on a writable layer, against
          // the synced schema and the current-side session.
          if (_exportImportMode == ExportImportMode.SCHEMA_DATA && !isReadOnly())
          {
            // import data
            final InputStream data = entry.getZipExportFile().getInputStream(datadir + '/' + DATA_FILE_NAME);
            if (data != null)
            {
              try
              {
                final AbstractImportHandler handler = new DataImportHandler(null, getSession(false), importSchema, false);
                importTableData(data, handler);
              }
              finally
              {
                data.close();
              }
            }
          }
        }
        setOrSchema(importSchema);
      }
    }
  }

  public void importOrSchema(String schemaXml) throws IOException
  {
    // set layer (if available)
    final String layer = getLayer();
    final Project project = getProject();
    if (!project.getLayers().contains(layer))
    {
      // layer is missing -> nothing to import
      return;
    }

    // possible new layer -> affect changes
    final ContentManager cm = getManager(ContentManager.class);
    cm.setLayerName(createSessionHandlerIdentifier(false), layer);

    de.galbevo.or.schema.Schema importSchema;
    try
    {
      final Document schemaDoc = XmlUtilities.parse(schemaXml);

      String schemaName;
      if (isSyncable())
      {
        schemaName = SchemaUtil.createSchemaName(project.getId(), getId());
      }
      else
      {
        schemaName = null;
      }
      final SerializerContext serializerContext = new SerializerContext(schemaName);

      importSchema = new SchemaSerializer().read(schemaDoc, serializerContext);
    }
    catch (Exception e)
    {
      // Every parse failure, an IOException included, is wrapped in an AccessIOException.
      throw new AccessIOException("Unable to parse schema xml: " + e.getMessage(), e);
    }

    // On syncable layers the parsed schema is synced through getSession before being stored.
    if (isSyncable())
    {
      // sync schema if needed
      importSchema = getSession().syncSchemaWithDB(importSchema, false);
    }

    setOrSchema(importSchema);
  }

  public void importFeatureEntities(final ZipExportFileEntry entry, EntityIdMap entityIdMap) throws IOException
  {
    // Reads data.xml and references.xml from the entry's base directory; a missing entry arrives
    // as null and is skipped below.
    final String dataDir = entry.getEntryBaseDir();
    importFeatureEntities(
        entry.getZipExportFile().getInputStream(dataDir + '/' + DATA_FILE_NAME),
        entry.getZipExportFile().getInputStream(dataDir + '/' + REFERENCES_FILE_NAME),
        entityIdMap, null);
  }


  public void importFeatureEntities(final InputStream entityData, final InputStream referenceData, final EntityIdMap entityIdMap, final String commitComment) throws IOException
  {
    // On a read-only layer nothing is imported and neither stream is read or closed here.
    if (!isReadOnly())
    {
      if (entityData != null)
      {
        // Entity data is imported before references, and the commit comment goes to the data
        // handler.
        final FeatureDataHandler handler = new FeatureDataHandler(this, commitComment);
        try
        {
          importTableData(entityData, handler);
        }
        finally
        {
          // The feature listener is notified in finally, so it hears of the new and changed
          // entities collected even when the import fails.
          if (_tableDataListener instanceof FeatureTableDataListener)
          {
            ((FeatureTableDataListener) _tableDataListener).importFinished(handler.getNewEntities(), handler.getChangedEntities());
          }
          entityData.close();
        }
      }
      if (referenceData != null)
      {
        try
        {
          importForeignKeyData(referenceData, entityIdMap);
        }
        finally
        {
          // The reference stream is closed whether or not the foreign key import succeeds.
          referenceData.close();
        }
      }
    }
  }

  public void setDataImportListener(final TableDataListener tableDataListener)
  {
    _tableDataListener = tableDataListener;
  }

  @Override
  public boolean isReadOnly()
  {
    // Read-only means the schema's layer is in the project's read-only layer list.
    return getProject().getReadOnlyLayers().contains(getLayer());
  }

  @Override
  public boolean isSyncable()
  {
    // Syncable means the layer is not in the project's no-sync list.
    return !getProject().getNoSchemaSyncLayers().contains(getLayer());
  }

  @Override
  public long getUserId()
  {
    return getConnection().getUser().getId();
  }

  protected GidRegistry getGidRegistry()
  {
    // Lazily created; when the registry manager is missing the field stays null and callers skip
    // the GID checks.
    if (_gidRegistry == null)
    {
      try
      {
        _gidRegistry = new GidRegistry(getConnection().getManager(RegistryManager.class), getProject().getId(), getSessionId());
      }
      catch (ManagerNotFoundException ignored)
      {
        // registry manager not available -> registry stays null
      }
    }
    return _gidRegistry;
  }

  @Override
  public IDProvider getSubRootInStore(UserService us, boolean release) throws IOException {
    // Returns the template store's schemes root, fetched through the given user service.
    TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
    return ts.getSchemes();
  }

  /**
   * Holds the element id and data directory between importData and afterImport.
   */
  private static class ImportData
  {
    final long oldId;
    final String datadir;

    ImportData(final long oldId, final String datadir)
    {
      this.oldId = oldId;
      this.datadir = datadir;
    }
  }

  @Override
  public void preCommit(Iterable<? extends Entity> changedEntities)
  {
    // New, changing and deleting entities get change stamps, releasing ones get release stamps;
    // other states are left alone.
    for (Entity entity : changedEntities)
    {
      switch (entity.getState())
      {
        case NEW:
        case CHANGING:
        case DELETING:
          entityChanged(entity);
          break;
        case RELEASING:
          entityReleased(entity);
          break;
      }
    }
  }

  /**
   * for changed/created/deleted entities
   */
  private void entityChanged(Entity entity)
  {
    // A change clears "released by" and records the current user in "changed by" after the GID
    // check.
    checkGidRegistryEntry(entity);
    setReleasedBy(entity, null);
    setValue(entity, "changed by", getUserId());
  }

  /**
   * for released / about to be released entities
   */
  private void entityReleased(Entity entity)
  {
    checkGidRegistryEntry(entity);
    // A release records the current user in "released by" and leaves "changed by" untouched.
    setReleasedBy(entity, getUserId());
  }

  private void setReleasedBy(Entity entity, Long value)
  {
    setValue(entity, "released by", value);
  }

  private void setValue(Entity entity, String name, Long value)
  {
    // The attribute is looked up by name with Long type; when the entity type has no such
    // attribute the value is silently not set.
    final Attribute<Long> attribute = entity.getEntityType().getAttribute(name, Long.class);
    if (attribute != null)
    {
      entity.setValue(attribute, value);
    }
  }

  private void checkGidRegistryEntry(Entity orEntity)
  {
    final GidRegistry gidRegistry = getGidRegistry();
    if (gidRegistry != null)
    {
      // The registry is keyed by this schema's id, the entity's table name and the numeric value
      // of the id attribute named by the session schema; ids that are not numbers skip the check.
      final String fsIdAttr = ((de.galbevo.or.impl.schema.SchemaImpl) getSession().getSchema()).getFSID();
      final Object idValue = orEntity.getIdentifier().getValue(fsIdAttr);
      if (idValue instanceof Number)
      {
        final long fsId = ((Number) idValue).longValue();
        final EntityGidEntry gidEntry = gidRegistry.getEntityGidEntry(getId(), orEntity.getEntityType().getTable().getName(), fsId);
        // When the registry knows the entity, its GID must be present and equal to the recorded
        // one, else an IllegalStateException is thrown from preCommit.
        if (gidEntry != null)
        {
          final UUID gid = orEntity.getGid();
          if (gid == null)
          {
            throw new IllegalStateException("Missing GID detected for entity '" + orEntity.getIdentifier() + "', expected: " + gidEntry);
          }
          if (!gid.equals(gidEntry.getGid()))
          {
            throw new IllegalStateException("GID mismatch detected for entity '" + gid + ", " + orEntity.getIdentifier() + "', expected: " + gidEntry);
          }
        }
      }
    }
  }

  @Override
  public void postCommit(Iterable<? extends Entity> changedEntities, boolean committed)
  {
    // checks for changed entities
    if (committed)
    {
      // set the GID registry entries
      final GidRegistry gidRegistry = getGidRegistry();
      if (gidRegistry != null)
      {
        final String fsIdAttr = ((de.galbevo.or.impl.schema.SchemaImpl) getSession().getSchema()).getFSID();
        for (Entity changedEntity : changedEntities)
        {
          // Entities that no longer exist or carry no GID are skipped; the rest have their GID
          // recorded under schema id, table name and numeric id, which later preCommit checks
          // compare against.
          if (changedEntity.getState() != Entity.PersistentState.NOT_EXISTS && changedEntity.getGid() != null)
          {
            final Object idValue = changedEntity.getIdentifier().getValue(fsIdAttr);
            if (idValue instanceof Number)
            {
              final long fsId = ((Number) idValue).longValue();
              gidRegistry.setGidEntry(new EntityGidEntry(changedEntity.getGid(), getId(), changedEntity.getEntityType().getTable().getName(), fsId));
            }
          }
        }

      }
    }
  }

  /**
   * No work is needed before a schema sync.
   */
  @Override
  public void preSchemaSync(de.galbevo.or.schema.Schema schema)
  {
  }


  @Override
  public ReferenceEntry[] getIncomingReferences(Entity entity)
  {
    return getIncomingReferences(entity, entity.getSession().isRelease());
  }

  @Override
  public ReferenceEntry[] getIncomingReferences(Entity entity, boolean release)
  {
    // Entities that are new or no longer exist cannot be reference targets, so an empty array is
    // returned without asking the ReferenceManager.
    if (entity.getState() == Entity.PersistentState.NOT_EXISTS || entity.getState() == Entity.PersistentState.NEW)
    {
      return new ReferenceEntry[0];
    }
    // For non-temporal schemas every key attribute must be numeric; no key or any non-numeric key
    // attribute yields an empty array.
    if (!entity.getSession().getSchema().isTemporal())
    {
      // only numeric keys are allowed
      final Key key = entity.getEntityType().getKey();
      if (key == null)
      {
        return new ReferenceEntry[0];
      }
      for (SimpleAttribute<?> attribute : key.getAttributes())
      {
        Class<?> type = attribute.getType();
        if (!Number.class.isAssignableFrom(type))
        {
          return new ReferenceEntry[0];
        }
      }
    }
    final ReferenceManager rm = getManager(ReferenceManager.class);
    final Revision revision = getUserService().getRevision();
    // Without a user revision the largest possible revision id is passed.
    final long revId = revision != null ? revision.getId() : Long.MAX_VALUE;
    try
    {
      final RefDTO[] targetRefs = ContentRefDTO.createTargetRefs(this, entity);
      final Set<RefDTO> refDTOs = rm.getIncomingReferences(getProject().getId(), revId, targetRefs, release);

      final List<ReferenceEntry> refs = new ArrayList<>(refDTOs.size());
      for (final RefDTO dto : refDTOs)
      {
        refs.add(ReferenceUtil.createReferenceEntry(getUserService(), release, dto));
      }
      return refs.toArray(new ReferenceEntry[0]);
    }
    catch (RuntimeException e)
    {
      // if method has failed we just return an empty list
      Logging.logDebug("failed to get incoming references - " + e, e, LOGGER);
      return new ReferenceEntry[0];
    }
  }

  @Override
  public ReferenceEntry[] getOutgoingReferences(final Entity entity)
  {
    return getOutgoingReferences(entity, entity.getSession().isRelease());
  }

  @Override
  public ReferenceEntry[] getOutgoingReferences(final Entity entity, boolean release)
  {
    // Unlike the incoming lookup, this one does no state or key checks and lets runtime exceptions
    // propagate.
    final ReferenceManager rm = getManager(ReferenceManager.class);
    final Revision revision = getUserService().getRevision();
    final long revId = revision != null ? revision.getId() : Long.MAX_VALUE;
    final ContentRefDTO sourceRef = ContentRefDTO.createSourceRefDTO(this, entity);
    final Set<RefDTO> refDTOs = rm.getOutgoingReferences(getProject().getId(), revId, sourceRef, release);

    final List<ReferenceEntry> refs = new ArrayList<>(refDTOs.size());
    for (final RefDTO dto : refDTOs)
    {
      refs.add(ReferenceUtil.createReferenceEntry(getUserService(), release, dto));
    }
    return refs.toArray(new ReferenceEntry[refs.size()]);
  }


  public List<Query> getQueries(TableTemplate tableTemplate)
  {
    // The template must belong to this schema, compared with equals, or an
    // IllegalArgumentException is thrown.
    if (!this.equals(tableTemplate.getSchema()))
    {
      throw new IllegalArgumentException(
          "table template '" + tableTemplate.getUid() + "' ID=(" + tableTemplate.getId() + ") " +
              "doesn't belongs to schema '" + this.getUid() + "' (ID=" + this.getId() + ')');
    }

    final List<Query> validQueries = new ArrayList<>();
    // Privileged access is held while listing the children and is returned in finally.
    requestPrivilegedAccess();
    try
    {
      final String tableName = tableTemplate.getEntityType().getName();
      for (Query query : getChildren(Query.class, true))
      {
        final String rtn = query.getResultTableName();
        // A query matches when its result table name equals the template's entity type name;
        // queries without a result table name never match.
        if (rtn != null && rtn.equals(tableName))
        {
          validQueries.add(query);
        }
      }
    }
    finally
    {
      returnPrivilegedAccess();
    }
    return validQueries;
  }

  @Override
  public void resetReadTimestamp()
  {
    // Only the current side's read timestamp is reset.
    getManager(ContentManager.class).resetReadTimestamp(createSessionHandlerIdentifier(false));
  }

  /**
   * Builds three section-style texts sorted by type name; for example a type "news" with entity
   * ids 3 and 7 mapped to "a" and "b" yields "[news]\n3=a\n7=b\n\n". Each file is written only
   * when its text is not empty.
   */
  private static void exportEntityMapFiles(
      final ZipOutputStream zipOut, final String datadir,
      final SortedMap<String, EntityReferences> entityReferences) throws IOException
  {
    final StringBuilder entities = new StringBuilder();
    final StringBuilder refEntities = new StringBuilder();
    final StringBuilder aggregatingRefEntities = new StringBuilder();
    for (Map.Entry<String, EntityReferences> references : entityReferences.entrySet())
    {
      String typeName = references.getKey();
      EntityReferences refs = references.getValue();
      if (refs.hasEntities())
      {
        entities.append('[').append(typeName).append("]\n");
        for (Map.Entry<Long, String> ids : refs.getEntityIds().entrySet())
        {
          entities.append(ids.getKey()).append('=').append(ids.getValue()).append('\n');
        }
        entities.append('\n');
      }
      if (refs.hasRefEntities())
      {
        refEntities.append('[').append(typeName).append("]\n");
        for (Map.Entry<Long, String> ids : refs.getRefEntityIds().entrySet())
        {
          refEntities.append(ids.getKey()).append('=').append(ids.getValue()).append('\n');
        }
        refEntities.append('\n');
      }
      if (refs.hasAggregatingRefEntities())
      {
        aggregatingRefEntities.append('[').append(typeName).append("]\n");
        for (Map.Entry<Long, String> ids : refs.getAggregatingRefEntityIds().entrySet())
        {
          aggregatingRefEntities.append(ids.getKey()).append('=').append(ids.getValue()).append('\n');
        }
        aggregatingRefEntities.append('\n');
      }
    }

    if (entities.length() > 0)
    {
      final ZipEntry zEntry = new ZipEntry(datadir + '/' + ENTITIES_MAP_FILE_NAME);
      zipOut.putNextEntry(zEntry);
      zipOut.write(entities.toString().getBytes(EXPORT_FILE_ENCODING));
      zipOut.closeEntry();
    }
    if (refEntities.length() > 0)
    {
      final ZipEntry zEntry = new ZipEntry(datadir + '/' + REFERENCED_ENTITIES_MAP_FILE_NAME);
      zipOut.putNextEntry(zEntry);
      zipOut.write(refEntities.toString().getBytes(EXPORT_FILE_ENCODING));
      zipOut.closeEntry();
    }
    if (aggregatingRefEntities.length() > 0)
    {
      final ZipEntry zEntry = new ZipEntry(datadir + '/' + REFERENCED_AGGREGATING_ENTITIES_MAP_FILE_NAME);
      zipOut.putNextEntry(zEntry);
      zipOut.write(aggregatingRefEntities.toString().getBytes(EXPORT_FILE_ENCODING));
      zipOut.closeEntry();
    }
  }

  /**
   * The writer is flushed but not closed, since closing it would close the zip stream that later
   * entries still need.
   */
  private static void exportEntityReferences(final ZipOutputStream zipOut, final String datadir,
                                             final SchemaExportHelper helper) throws IOException
  {
    final ZipEntry zEntry = new ZipEntry(datadir + '/' + REFERENCES_FILE_NAME);
    zipOut.putNextEntry(zEntry);
    final OutputStreamWriter writer = new OutputStreamWriter(zipOut, EXPORT_FILE_ENCODING);
    helper.exportReferences(writer);
    writer.flush();
    zipOut.closeEntry();
  }

  @Override
  public synchronized void refresh(StoreElementDTO dto, boolean force, boolean informListeners)
  {
    // When the DTO carries a newer revision than this element, both sides are told of a schema
    // change before the inherited refresh runs.
    if (getRevisionId() < dto.getRevisionId())
    {
      getConnection().getOrSessionFactory().schemaChanged(createSessionHandlerIdentifier(false));
      getConnection().getOrSessionFactory().schemaChanged(createSessionHandlerIdentifier(true));
    }
    super.refresh(dto, force, informListeners);
  }

  /**
   * Identity map of the element and attribute names that appear in schema XML, handed to the
   * parser in parseSchema as its name cache.
   */
  private static class SchemaParserNameCache
  {
    static final Map<String, String> MAP;

    static {
      final String[] names = {
          "autoIncrement",
          "cascadingDelete",
          "dbName",
          "field",
          "hidden",
          "javaType",
          "length",
          "meta",
          "name",
          "nullable",
          "readonly",
          "refer",
          "source",
          "temporal",
          "tfield",
          "type",
          "version",
          "visible",
          "xmlns:xs",
          "xpath",
          "xs:attribute",
          "xs:complexType",
          "xs:element",
          "xs:key",
          "xs:keyref",
          "xs:schema",
          "xs:selector",
          "xs:sequence"
      };
      final float loadFactor = 0.7f;
      // Sized to the name count with load factor 0.7 and concurrency level 4; it is filled once in
      // the static block and shared by all parsers.
      MAP = new ConcurrentHashMap<String,String>(names.length, loadFactor, 4);
      for (final String string : names)
      {
        MAP.put(string, string);
      }
    }
  }
}
