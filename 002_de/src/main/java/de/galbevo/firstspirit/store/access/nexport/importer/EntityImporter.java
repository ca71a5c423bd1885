/*
 * Imports the entity rows of one schema entity type and collects the created and changed entities
 * in the shared import context. sourceInit runs first and loads the optional entity maps from the
 * internal export area into the ImportElement. targetImport then finds the entity type whose
 * element name matches the import element and streams Entities.xml and References.xml into the
 * schema. During that import, an EntityImportListener reports progress and errors, translates
 * entity GIDs to ids through EntityMapper, and at the end adds every created and changed entity to
 * sets stored as context attributes. Other importers read those sets through getCreatedEntities
 * and getChangedEntities.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.database.BasicEntityInfoImpl;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.store.access.feature.EntityIdMap;
import de.galbevo.firstspirit.store.access.nexport.BackgroundActionListener;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.templatestore.FeatureTableDataListener;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.schema.EntityType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class EntityImporter extends AbstractImporter {
  /**
   * Context attribute keys for the created and changed entity sets, which are shared across all
   * entity importers of one import run.
   */
  private static final String CREATED_ENTITIES_ATTRIBUTE = "CreatedEntities";
  private static final String CHANGED_ENTITIES_ATTRIBUTE = "ChangedEntities";

  /**
   * Passed to the context's logError as the logging source rather than a logger instance.
   */
  private static final Class<?> LOGGER = EntityImporter.class;

  /**
   * Each of the three map files is optional. A missing file gives a null stream and is skipped,
   * while a present one is parsed into the matching map on the import element.
   */
  @Override
  public void sourceInit(final ImportContext context, final ImportElement importElement)
      throws IOException {
    // read entries file
    InputStream entriesIn = null;
    InputStream referencedEntriesIn = null;
    InputStream referencedAggregatingEntriesIn = null;
    
    try {
      entriesIn = ExportUtil.getStreamFileContent(context, importElement, true, "Entities.txt");
      if (entriesIn != null) {
        importElement.parseEntitiesMap(entriesIn);
      }
      referencedEntriesIn = ExportUtil.getStreamFileContent(context, importElement, true, "ReferencedEntities.txt");
      if (referencedEntriesIn != null) {
        importElement.parseReferencedEntitiesMap(referencedEntriesIn);
      }
      referencedAggregatingEntriesIn = ExportUtil.getStreamFileContent(context, importElement, true,
          "ReferencedAggregatingEntities.txt");
      if (referencedAggregatingEntriesIn != null) {
        importElement.parseAggregatingReferencedEntitiesMap(referencedAggregatingEntriesIn);
      }
    } finally {
      IoUtil.safeClose(entriesIn);
      IoUtil.safeClose(referencedEntriesIn);
      IoUtil.safeClose(referencedAggregatingEntriesIn);
    }
  }

  @Override
  public void targetImport(final ImportContext context, final ImportElement importElement)
      throws IOException {
    final IDProvider target = importElement.getTargetElement();
    // Entity import runs only when the import parameters enable it and the target is a schema. Any
    // other target or a disabled flag ends the call silently.
    if (!context.getImportParameters().getImportEntities() || !(target instanceof SchemaImpl)) return;
    final SchemaImpl schema = (SchemaImpl) target;
    // find relevant entity type
    EntityType matchType = null;
    Iterator<? extends EntityType> iterator = schema.getOrSchema().getEntityTypes().iterator();
    while (iterator.hasNext() && matchType == null) {
      final EntityType entityType = iterator.next();
      final String name = getEntitiesElementName(schema, entityType);
      if (name.equals(importElement.getName())) {
        matchType = entityType;
      }
    }
    if (matchType == null) return;

    // need to import this one
    final String actionName = "Schema '" + schema.getUid() + "' entity type '" + matchType.getName() + "' import";
    final BackgroundActionListener listener = context.getCompositeListener();

    InputStream entriesIn = null;
    InputStream referencesIn = null;
    try {
      // The listener is installed before the import starts and removed in the finally block, so
      // progress and errors of this run go to this action only and a later import does not inherit
      // a stale listener.
      schema.setDataImportListener(new EntityImportListener(context, actionName, listener, schema.getUid()));
      listener.actionStarted(actionName);
      // Unlike the map files read in sourceInit, the XML payloads are taken from the non-internal
      // area.
      entriesIn = ExportUtil.getStreamFileContent(context, importElement, false, "Entities.xml");
      referencesIn = ExportUtil.getStreamFileContent(context, importElement, false, "References.xml");
      schema.importFeatureEntities(entriesIn, referencesIn, new EntityMapper(context.getGidRegistry()), context.getRevisionComment());
    } finally {
      IoUtil.safeClose(entriesIn);
      IoUtil.safeClose(referencesIn);
      // actionFinished is always paired with the earlier actionStarted, even when the import
      // throws.
      listener.actionFinished(actionName);
      schema.setDataImportListener(null);
    }
  }

  /**
   * Returns the live shared set, so callers see entities added by every entity import that has
   * finished so far in this context.
   */
  public static Set<BasicEntityInfo> getCreatedEntities(final ImportContext context) {
    return getContextEntities(CREATED_ENTITIES_ATTRIBUTE, context);
  }

  public static Set<BasicEntityInfo> getChangedEntities(final ImportContext context) {
    return getContextEntities(CHANGED_ENTITIES_ATTRIBUTE, context);
  }

  /**
   * Lazily creates the set on first access and stores it under the key, so every later call for
   * the same key returns the same instance. The cast is unchecked and relies on nothing else
   * storing another type under these keys.
   */
  private static Set<BasicEntityInfo> getContextEntities(final String key,
                                                         final ImportContext context) {
    Set<BasicEntityInfo> entities = (Set<BasicEntityInfo>) context.getAttribute(key);
    if (entities == null) {
      entities = new HashSet<BasicEntityInfo>();
      context.setAttribute(key, entities);
    }
    return entities;
  }

  /**
   * Builds the element name "<schemaUid>-<typeName>-Entities". For example, schema uid "products"
   * and type "Article" give "products-Article-Entities".
   */
  private static String getEntitiesElementName(final SchemaImpl schema,
                                               final EntityType entityType) {
    return schema.getUid() + '-' + entityType.getName() + "-Entities";
  }

  /**
   * Maps exported entity GIDs, given as UUID strings, to the entity ids recorded in the context's
   * GID registry.
   */
  private static class EntityMapper implements EntityIdMap {
    private final GidRegistry _gidRegistry;

    EntityMapper(final GidRegistry gidRegistry) {
      _gidRegistry = gidRegistry;
    }

    /**
     * Returns null for a null or empty GID and for a GID with no registry entry. A non-UUID string
     * makes UUID.fromString throw IllegalArgumentException.
     */
    @Override
    public Long getFsId(final String gid) {
      if (gid != null && !gid.isEmpty()) {
        final EntityGidEntry entry = _gidRegistry.getEntityGidEntry(UUID.fromString(gid));
        if (entry != null) return entry.getEntityId();
      }
      return null;
    }
  }

  /**
   * Progress and result callback for one entity type import. It keeps the current table for error
   * messages and the row counters for progress reports.
   */
  private static class EntityImportListener implements FeatureTableDataListener {
    private final ImportContext _context;
    private final String _actionName;
    private final BackgroundActionListener _listener;
    private final String _schemaUid;
    /**
     * Set by setCurrentTable and used only to name the table in error messages.
     */
    private String _table;
    private int _rowCount;
    private int _row;

    EntityImportListener(final ImportContext context,
                         final String actionName,
                         final BackgroundActionListener listener,
                         final String schemaUid) {
      _context = context;
      _actionName = actionName;
      _listener = listener;
      _schemaUid = schemaUid;
    }

    @Override
    public void addTaskId(final long taskId) {
    }

    @Override
    public void setCurrentTable(final String tableName) {
      _table = tableName;
    }

    @Override
    public void setTotalRows(final int rows) {
      _rowCount = rows;
    }

    /**
     * Reports both a text state ("<action> row/total") and a percentage. For example, row 25 of
     * 200 gives 12.5, which Math.round turns into 13.
     */
    @Override
    public void setCurrentRow(final int rowNumber) {
      _row = rowNumber;
      _listener.setStateInfo(_actionName, _actionName + ' ' + _row + '/' + _rowCount);
      final int percent = Math.round((float) _row / (float) _rowCount * 100.f);
      _listener.setProgress(_actionName, percent);
    }

    /**
     * Returning false here and in listenToTaskIds declines those callbacks, which is why
     * addTimeStamp and addTaskId do nothing.
     */
    @Override
    public boolean listenToTimeStamps() {
      return false;
    }

    @Override
    public void addTimeStamp(final long timeStamp) {
    }

    @Override
    public boolean listenToTaskIds() {
      return false;
    }

    /**
     * Records the error in the import context log under the current table name instead of aborting
     * the import.
     */
    @Override
    public void logError(final Throwable error) {
      _context.logError("Entity type '" + _table + "' import error - " + error, error, LOGGER);
    }

    /**
     * Converts each identifier into a BasicEntityInfo tagged with this schema's uid. Duplicates
     * collapse in the shared sets according to BasicEntityInfoImpl's equality.
     */
    @Override
    public void importFinished(final Collection<EntityIdentifier> createdEntities,
                               final Collection<EntityIdentifier> changedEntities) {
      final Set<BasicEntityInfo> createdEntitySet = getCreatedEntities(_context);
      for (final EntityIdentifier identifier : createdEntities) {
        createdEntitySet.add(new BasicEntityInfoImpl(identifier.getGid(), identifier.getEntityType(), _schemaUid));
      }
      final Set<BasicEntityInfo> changedEntitySet = getChangedEntities(_context);
      for (final EntityIdentifier identifier : changedEntities) {
        changedEntitySet.add(new BasicEntityInfoImpl(identifier.getGid(), identifier.getEntityType(), _schemaUid));
      }
    }
  }
}
