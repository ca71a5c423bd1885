/*
 * Holds the state of one import run. Elements read from the import files are indexed by id,
 * project id, uid, the parent folder of their XML file and entity gid. These indexes answer entry
 * lookups and the reference checks that decide whether a reference will point nowhere after the
 * import. addImportElement fills the indexes and clearImportElements empties them, so lookups find
 * only what was added since the last clear. Log calls go to the inherited logging and, when
 * setLogListener has supplied one, also to a LogListener. Most reference checks retry with the
 * source id from the inherited id mapping when the local id finds nothing.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.LogLevel;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.EntityReference;
import de.galbevo.firstspirit.store.access.feature.ExportEntryProvider;
import de.galbevo.firstspirit.store.access.feature.ReferenceMismatchException;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Context for import providing properties and methods to access current classes.
 * <p>
 *
 */
public class ImportContext extends AbstractImportContext implements ExportEntryProvider<ImportElement>,
                                                                   ReferenceValidator, ImportElementProvider
{
  private static final Class<?> LOGGER = ImportContext.class;

  private final ImportParameters _importParameters;
  /**
   * Elements keyed by their own id. Entity elements are never added here.
   */
  private final Map<Long, ImportElement> _importElementsById;
  private final Map<Long, ImportElement> _importElementsByProjectId;
  /**
   * Keyed by the parent folder of the element's StoreElement.xml or Entities.xml, so any file in
   * that folder resolves to the element.
   */
  private final Map<String, ImportElement> _importElementsByFile;
  private final Map<Pair<IDProvider.UidType, String>, ImportElement> _importElementsByUid;
  /**
   * Keyed by entity gid. One entity element is stored once for each gid it contains.
   */
  private final Map<UUID, ImportElement> _importEntities;

  /**
   * Stays null until setLogListener is called. While it is null, messages reach only the inherited
   * logging.
   */
  private LogListener _logListener;

  /**
   * Create context from the current user service
   * <p>
   *
   * @param userService owner of this context
   */
  public ImportContext( final UserService userService, final ImportParameters importParameters )
  {
    // Passes null for the gid registry.
    this( userService, importParameters, null );
  }

  /**
   * Create context from the current user service
   * <p>
   *
   * @param userService owner of this context
   */
  public ImportContext( final UserService userService, final ImportParameters importParameters, final GidRegistry gidRegistry )
  {
    super( userService, new ImportIdMap( userService.getProject() ), gidRegistry );
    _importParameters = importParameters;
    _importElementsById = new HashMap<Long, ImportElement>();
    _importElementsByProjectId = new HashMap<Long, ImportElement>();
    _importElementsByUid = new HashMap<Pair<IDProvider.UidType, String>, ImportElement>();
    _importElementsByFile = new HashMap<String, ImportElement>();
    _importEntities = new HashMap<UUID, ImportElement>();
  }

  /**
   * Returns general import config
   *
   * @return import config
   */
  public ImportParameters getImportParameters()
  {
    return _importParameters;
  }

  /**
   * Returns the revision comment of the import parameters.
   * <p>
   *
   * @return revision comment
   */
  public String getRevisionComment()
  {
    return _importParameters.getRevisionComment();
  }

  @Override
  public void logInfo( final String message, final Class<?> loggerClass )
  {
    super.logInfo( message, loggerClass );
    informLogListener( LogLevel.INFO, message, loggerClass );
  }

  @Override
  public void logError( final String message, final Class<?> loggerClass )
  {
    super.logError( message, loggerClass );
    informLogListener( LogLevel.ERROR, message, loggerClass );
  }

  @Override
  public void logError( final String message, final Throwable throwable, final Class<?> loggerClass )
  {
    super.logError( message, throwable, loggerClass );
    informLogListener( LogLevel.ERROR, message, loggerClass );
  }

  @Override
  public void logWarning( final String message, final Class<?> loggerClass )
  {
    super.logWarning( message, loggerClass );
    informLogListener( LogLevel.WARN, message, loggerClass );
  }

  /**
   * Inform and log listener about the message.
   *
   * @param logLevel    log level to be used
   * @param message     message
   * @param loggerClass logger class
   */
  private void informLogListener( final LogLevel logLevel, final String message, final Class<?> loggerClass )
  {
    if( _logListener != null )
    {
      // The listener receives the logger class name as its source and null as the last argument. A
      // throwable passed to logError is not forwarded here, only the message.
      _logListener.addLogText(logLevel, loggerClass.getName(), message, null );
    }
  }

  /**
   * Clears the collected import elements.
   */
  void clearImportElements()
  {
    _importEntities.clear();
    _importElementsById.clear();
    _importElementsByProjectId.clear();
    _importElementsByUid.clear();
    _importElementsByFile.clear();
  }

  /**
   * Adds a new import element to this context.
   */
  void addImportElement( final ImportElement element )
  {
    FileHandle storeElementFile;
    // Entity elements are indexed only by gid and folder, so getEntry(long), getEntry(UidType,
    // String) and getImportElements never return them.
    if( element.isEntityElement() )
    {
      // get entity file
      storeElementFile = element.getFile( "Entities.xml" );
      // and add entities
      for( final EntityReference reference : element.getEntities() )
      {
        _importEntities.put( reference.getGid(), element );
      }
    }
    else
    {
      // get store element file
      storeElementFile = element.getFile( "StoreElement.xml" );
      // and add StoreElement
      _importElementsById.put( element.getId(), element );
      // A project id of -1 means the element has none, so it stays out of the project-id index.
      if( element.getProjectId() != -1 )
      {
        _importElementsByProjectId.put( element.getProjectId(), element );
      }
      final IDProvider.UidType uidType = element.getUidType();
      if( uidType != null )
      {
        _importElementsByUid.put( new Pair<IDProvider.UidType, String>( uidType, element.getUid() ), element );
      }
    }
    // Without a file, the element cannot be found through getEntry(FileHandle).
    if( storeElementFile != null )
    {
      _importElementsByFile.put( ExportUtil.getParentFolder( storeElementFile ), element );
    }
  }

  /**
   * Returns all currently in this context collected import elements.
   *
   * @return a collection with currently in this context collected import elements.
   */
  Collection<ImportElement> getImportElements()
  {
    // This is the live values view of the map, so later adds or clears show through it.
    return _importElementsById.values();
  }

  /**
   * Returns all currently in this context collected entities.
   *
   * @return a collection with currently in this context collected entities
   */
  Collection<ImportElement> getImportEntities()
  {
    // The values are copied into a set because an element with several gids appears once per gid
    // in the map, and the set removes those duplicates.
    return new HashSet<ImportElement>( _importEntities.values() );
  }

  public boolean isReferenceBroken( final ElementReference reference ) throws ReferenceMismatchException
  {
    final IDProvider idProvider = getLocalElement( reference );
    final ImportElement importElement = _importElementsById.get( reference.getId() );
    // The reference is broken only if the element exists neither on the target nor among the
    // import elements.
    return( importElement == null && idProvider == null );
  }

  public boolean isReferenceBroken( final EntityReference reference ) throws ReferenceMismatchException
  {
    final ElementReference schema = reference.getSchema();
    // The schema is resolved lazily, and only when the gid is found neither among the imports nor
    // in the gid registry.
    final Generator<Schema> schemaProvider = new Generator<Schema>()
    {
      @Override
      public Schema invoke()
      {
        return (Schema) getLocalElement( schema );
      }
    };

    return isReferenceBroken( schemaProvider, schema.getUid(), reference.getEntityType(), reference.getGid() );
  }

  private boolean isReferenceBroken( final Generator<Schema> schemaProvider, final String schemaUid, final String entityType, final UUID uuid )
      throws ReferenceMismatchException
  {
    // A gid present among the import entities or in the GidRegistry counts as intact. A missing
    // schema or entity type logs a warning and also counts as intact. The result is true only when
    // the schema and type resolve and the session finds no entity with this gid.
    if( !_importEntities.containsKey( uuid ) )
    {
      final GidRegistry.GidEntry gidEntry = getGidRegistry().getEntityGidEntry( uuid );
      if( gidEntry == null )
      {
        final Schema schema = schemaProvider.invoke();
        if( schema != null )
        {
          final EntityType type = schema.getOrSchema().getEntityType( entityType );
          if( type != null )
          {
            final Entity entity = schema.getSession( false ).find( type, uuid );
            return( entity == null );
          }
          else
          {
            logWarning( "Entity type '" + entityType + "' not found in schema '" + schema.getUid() + '\'', LOGGER );
          }
        }
        else
        {
          logWarning( "Schema '" + schemaUid + "' not found", LOGGER );
        }
      }
    }
    return false;
  }

  @Override
  public boolean isReferenceBroken( final IdReferenceEntry reference ) throws ReferenceMismatchException
  {
    ImportElement element;
    // Store-element ids are checked against the id index and all other id types against the
    // project-id index. Each retries with the registered source id when the direct lookup misses.
    if( reference.getDTO().getIdType() == IdRefDTO.IdType.STORE_ELEMENT_ID )
    {
      // try to access importElement by id
      element = _importElementsById.get( reference.getId() );
      if( element == null )
      {
        final long id = getSourceId( reference.getId() );
        if( id != -1 )
        {
          element = _importElementsById.get( id );
        }
      }
    }
    else
    {
      // try to access importElement by project id
      element = _importElementsByProjectId.get( reference.getId() );
      if( element == null )
      {
        final long id = getSourceProjectId( reference.getId() );
        if( id != -1 )
        {
          element = _importElementsByProjectId.get( id );
        }
      }
    }
    // An element marked DELETE counts as broken because the import removes it.
    return( element == null || element.getElementSync() == ElementSyncState.DELETE );
  }

  @Override
  public boolean isReferenceBroken( final NameReferenceEntry reference ) throws ReferenceMismatchException
  {
    final IDProvider.UidType uidType = reference.getDTO().getUidType();
    final String uid = reference.getReferenceString();
    assert uid != null;
    // The uid is first resolved to an id through the ImportIdMap. A null id simply finds no entry,
    // and the lookup then falls back to the source id of the reference's own id.
    Long id = getImportIdMap().getId( uidType, uid );
    ImportElement element = _importElementsById.get( id );
    if( element == null )
    {
      id = getSourceId( reference.getId() );
      if( id != -1 )
      {
        element = _importElementsById.get( id );
      }
    }
    return( element == null || element.getElementSync() == ElementSyncState.DELETE );
  }

  @Override
  public boolean isReferenceBroken( final ContentReferenceEntry reference ) throws ReferenceMismatchException
  {
    final IDProvider element = reference.getReferencedElement();
    final Generator<Schema> schemaProvider = new Generator<Schema>()
    {
      @Override
      public Schema invoke()
      {
        // The schema comes from the referenced element only if it is a Schema, a TableTemplate or
        // a Content2. Any other type yields null, which leads to a warning and a result of not
        // broken.
        if( element instanceof Schema )
        {
          return (Schema) element;
        }

        if( element instanceof TableTemplate )
        {
          return ( (TableTemplate) element ).getSchema();
        }

        if( element instanceof Content2 )
        {
          return ( (Content2) element ).getSchema();
        }

        return null;
      }
    };

    final UUID uuid = reference.getGid();
    // A reference without a gid never counts as broken.
    return uuid != null && isReferenceBroken( schemaProvider, reference.getSchemaUid(), reference.getEntityTypeName(), uuid );
  }

  @Override
  public ImportElement getEntry( final long id )
  {
    return _importElementsById.get( id );
  }


  @Override
  public ImportElement getEntry( final FileHandle file )
  {
    // The lookup key is the file's parent folder, which matches how addImportElement stored the
    // element.
    return _importElementsByFile.get( ExportUtil.getParentFolder( file ) );
  }

  public ImportElement getEntry( final IDProvider.UidType uidType, final String uid )
  {
    return _importElementsByUid.get( new Pair<IDProvider.UidType, String>( uidType, uid ) );
  }

  public ImportElement getEntry( final IDProvider targetElement )
  {
    // look up the import element by the source id of the given target element
    final Long id = getSourceId( targetElement.getLongID() );
    return _importElementsById.get( id );
  }

  /**
   * Enable "logging" of informations like error or warn message to the given log listener.
   *
   * @param value LogListener that has to "catch" the log message.
   */
  public void setLogListener( final LogListener value )
  {
    _logListener = value;
  }

  /**
   * Returns the admin service from the target connection
   *
   * @return admin service
   */
  public AdminService getAdminService()
  {
    return getConnection().getService( AdminService.class );
  }

  /**
   * Returns the store of the given type
   *
   * @param storeType type of the store to access
   * @return the store for the given type
   */
  public Store getStore( final Store.Type storeType )
  {
    return getUserService().getStore( storeType, false );
  }

}
