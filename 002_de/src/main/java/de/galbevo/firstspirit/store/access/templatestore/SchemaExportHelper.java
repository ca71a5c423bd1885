/*
 * Writes a schema's content as UTF-8 XML inside a DATA element. The constructor picks one of two
 * modes. The first exports every entity type and relation table through the content manager or the
 * schema's own session. The second exports a given set of entities and records per-type
 * EntityReferences. exportTableData collects per-table failures into the returned text instead of
 * throwing. A deleted or read-only layer yields an empty DATA tag and a message.
 * getEntityReferences, exportReferences and hasEntities belong to the entity-set mode; the
 * references map is only filled by an exportTableData run in that mode.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.DumpData;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.ContentDataExport;
import de.galbevo.or.impl.EntityImpl;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.impl.schema.AbstractComposedAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.io.BufferedWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class SchemaExportHelper
{
  private static final Class<SchemaExportHelper> LOGGER = SchemaExportHelper.class;

  private final SchemaImpl _schema;
  private final TableDataListener _listener;
  private final ContentDataExport.ExportParameter _params;
  private final ContentManager _contentManager;

  /**
   * TreeMap keyed by entity type name, so references iterate alphabetically; only exportEntities
   * fills it.
   */
  private final SortedMap<String, EntityReferences> _entityReferences;
  /**
   * Non-null selects the entity-set mode in exportTableData; hasEntities reports exactly this.
   */
  private Map<EntityType, List<Entity>> _exportEntities;

  /**
   * Creates a new {@link SchemaExportHelper}.
   *
   * @param schema         The {@link SchemaImpl} to export.
   * @param tableListener  A {@link TableDataListener}.
   * @param exportParam    Export parameters.
   * @param contentManager A {@link ContentManager} to delegate data export.
   */
  public SchemaExportHelper(SchemaImpl schema,
                            TableDataListener tableListener,
                            ContentDataExport.ExportParameter exportParam,
                            ContentManager contentManager)
  {
    _schema = schema;
    _listener = tableListener;
    _params = exportParam;
    _contentManager = contentManager;
    _exportEntities = null;
    _entityReferences = new TreeMap<String, EntityReferences>();
  }

  /**
   * With no listener, parameters or content manager, this mode never reaches exportData, because
   * exportTableData branches on _exportEntities first.
   */
  public SchemaExportHelper(final SchemaImpl schema, final Map<EntityType, List<Entity>> exportEntities)
  {
    _schema = schema;
    _listener = null;
    _params = null;
    _contentManager = null;
    _exportEntities = exportEntities;
    _entityReferences = new TreeMap<String, EntityReferences>();
  }

  public String exportTableData(OutputStream out) throws IOException
  {
    // The writer is flushed but never closed, so the caller's stream stays open after the method
    // returns.
    final Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
    writer.write(XmlUtilities.getProlog("UTF-8"));
    // The layer counts as deleted when the project's layer list lacks it: an empty DATA tag is
    // written and the logged warning text is returned.
    if (!_schema.getProject().getLayers().contains(_schema.getLayer())) {
      printDataEmptyTag(writer);
      final String error = "Cannot export data of deleted layer '" + _schema.getLayer() + "' ";
      Logging.logWarning(error, LOGGER);
      return error;
    }
    // A read-only layer also yields an empty DATA tag, but its message is returned without
    // logging.
    if (_schema.isReadOnly()) {
      printDataEmptyTag(writer);
      return "Layer '" + _schema.getLayer() + "' is read only";
    }
    writer.write('<');
    writer.write("DATA");
    writer.write('>');
    final Schema schema = _schema.getOrSchema();
    // Collects the per-table failure text; the returned string is empty when every table exported
    // without error.
    final StringBuilder error = new StringBuilder(512);
    if (_exportEntities != null) {
      exportEntities(writer);
    } else {
      // All entity types are written first; after them come only the tables flagged as relation
      // tables.
      for (final EntityType entityType : schema.getEntityTypes()) {
        final String entityTypeName = entityType.getName();
        exportData(writer, entityTypeName, error);
      }
      for (final Table table : schema.getTables()) {
        if (table.isRelationTable()) {
          final String tableName = table.getName();
          exportData(writer, tableName, error);
        }
      }
    }
    writer.write("</");
    writer.write("DATA");
    writer.write('>');
    writer.flush();
    return error.toString();
  }

  public SortedMap<String, EntityReferences> getEntityReferences()
  {
    return _entityReferences;
  }

  private void exportData(final Writer writer, final String name, final StringBuilder error)
  {
    // Skipped by name, whether it is an entity type or a table.
    if ("RenderedValues".equals(name)) {
      // skip rendered values
      return;
    }

    if (_listener != null) {
      _listener.setCurrentTable(name);
    }
    try {
      // The session for this schema's identifier is opened before delegating. The writer is
      // wrapped in NonCloseWriter so that a close by the content manager leaves it usable for
      // later tables and the closing DATA tag.
      if (_contentManager != null) {
        final SessionHandlerIdentifier sessionId = new SessionHandlerIdentifier(_schema.getProject().getId(), _schema.getId(), _schema.getUid(), false);
        _schema.getSession(false, sessionId);

        _contentManager.exportContentData(sessionId, name, _params, _listener, new NonCloseWriter(writer));
      } else {
        // Without a content manager, the local session's stream is decoded as UTF-8 and copied in;
        // the finally block closes it even when copying fails.
        final InputStream inputStream = ((ContentDataExport) _schema.getSession(false)).exportContentData(name, _params, _listener);
        try {
          FileUtilities.copyStream(new InputStreamReader(inputStream, "UTF-8"), writer, false);
        } finally {
          IoUtil.safeClose(inputStream);
        }
      }
    } catch (final ORException e) {
      // An OR failure appends its message, exception and full stack trace to the returned text,
      // then export continues with the next table.
      final String message = "Export all entities '" + name + "' error";
      error.append(message);
      error.append(" - ");
      error.append(e);
      error.append('\n');
      for (final StackTraceElement traceElement : e.getStackTrace()) {
        error.append("   at ");
        error.append(traceElement);
        error.append('\n');
      }
      Logging.logError(message, e, LOGGER);
    } catch (final IOException e) {
      // An I/O failure appends only a short message and leaves the details to the log.
      final String message = "Export all entities '" + name + "' error. See server log for more details\n";
      error.append(message);
      Logging.logError(message, e, LOGGER);
    }
  }

  private EntityReferences getCreateEntityReferences(final EntityType type)
  {
    // Creates one EntityReferences per type name on first use and reuses it afterwards.
    EntityReferences references = _entityReferences.get(type.getName());
    if (references == null) {
      references = new EntityReferences(type.getName());
      _entityReferences.put(type.getName(), references);
    }
    return references;
  }

  private void exportEntities(final Writer writer)
  {
    // For each type, one DumpData writes the values of the EntityImpl entities. Every entity is
    // also registered with its own type's references. Each aggregate, entity or list attribute
    // registers its targets with the target type's references. The boolean passed is the
    // aggregate-by-value flag, fixed to false for AggregateAttribute.
    for (final Map.Entry<EntityType, List<Entity>> entry : _exportEntities.entrySet()) {
      final EntityType type = entry.getKey();
      final DumpData dumpData = new DumpData(writer, type.getName());
      for (final Entity entity : entry.getValue()) {
        if (entity instanceof EntityImpl) {
          ((EntityImpl) entity).exportValues(dumpData);
        }
        getCreateEntityReferences(entity.getEntityType()).addEntity(entity);
        for (Attribute<?> attribute : type.getAttributes()) {
          if (attribute instanceof AggregateAttribute) {
            AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
            PersistentList list = entity.getValue(aggregateAttribute);
            if (list != null) {
              getCreateEntityReferences(aggregateAttribute.getTargetType()).addTargetReferences(entity, list, false);
            }
          } else if (attribute instanceof EntityAttribute) {
            EntityAttribute entityAttribute = (EntityAttribute) attribute;
            Entity child = (Entity) entity.getValue(attribute);
            if (child != null) {
              getCreateEntityReferences(entityAttribute.getTargetType()).addTargetReference(entity, child, entityAttribute.isAggregateByValue());
            }
          } else if (attribute instanceof ListAttribute) {
            ListAttribute listAttribute = (ListAttribute) attribute;
            PersistentList list = (PersistentList) entity.getValue(attribute);
            if (list != null) {
              getCreateEntityReferences(listAttribute.getTargetType()).addTargetReferences(entity, list, listAttribute.isAggregateByValue());
            }
          }
        }
      }
      // Finishes this type's dump before the next type starts writing to the same writer.
      dumpData.finish();
    }
    // Runs only after all types are processed, so each removeFromRefs call sees the complete set
    // of collected references.
    final Collection<EntityReferences> entityRefs = _entityReferences.values();
    for (final EntityReferences references : entityRefs) {
      references.removeFromRefs(entityRefs);
    }
  }

  public void exportReferences(Writer writer) throws IOException
  {
    // The size counts every type in the export map, including those skipped below. For example,
    // two types where one has no reference attributes give size="2" but only one REFS element.
    writer.write("<ENTITY_REFS size=\"" + _exportEntities.size() + "\">");

    for (final Map.Entry<EntityType, List<Entity>> entry : _exportEntities.entrySet()) {
      EntityType type = entry.getKey();
      final int referenceAttributeCount = getReferenceAttributeCount(type);
      // Types without aggregate, entity or list attributes write no REFS element at all.
      if (referenceAttributeCount > 0) {
        writer.write("<REFS sourceType=\"" + type.getName() + "\" size=\"" + entry.getValue().size() + "\">");
        for (Entity source : entry.getValue()) {
          long sourceId = ContentUtil.getTechnicalId(source);
          String sourceUuid = source.getGid().toString();
          // The size is the number of reference attributes. It holds because each such attribute
          // below writes exactly one ATTR element, even when it has no targets.
          writer.write("<SOURCE id=\"" + sourceId + "\" uuid=\"" + sourceUuid + "\" size=\"" + referenceAttributeCount + "\">");
          for (Attribute<?> attribute : type.getAttributes()) {
            if (attribute instanceof AggregateAttribute) {
              AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;
              PersistentList list = source.getValue(aggregateAttribute);
              writeReferenceTargets(source, writer, aggregateAttribute, list);
            } else if (attribute instanceof EntityAttribute) {
              EntityAttribute entityAttribute = (EntityAttribute) attribute;
              Entity child = (Entity) source.getValue(attribute);
              // A null single reference is written as an empty ATTR, so the stated size holds.
              writeReferenceTargets(source, writer, entityAttribute, child != null ? Collections.singletonList(child) : null);
            } else if (attribute instanceof ListAttribute) {
              ListAttribute listAttribute = (ListAttribute) attribute;
              PersistentList list = (PersistentList) source.getValue(attribute);
              writeReferenceTargets(source, writer, listAttribute, list);
            }
          }
          writer.write("</SOURCE>");
        }
        writer.write("</REFS>");
      }
    }

    writer.write("</ENTITY_REFS>");
  }

  public boolean hasEntities()
  {
    return _exportEntities != null;
  }

  private static void printDataEmptyTag(Writer writer) throws IOException
  {
    writer.write('<');
    writer.write("DATA");
    writer.write("/>");
    writer.flush();
  }

  private static void writeReferenceTargets(Entity source, Writer writer, AbstractComposedAttribute<?> attribute, List<Entity> list) throws IOException
  {
    // A null or empty target list becomes a self-closing ATTR with size="0".
    if (list != null && !list.isEmpty()) {
      // Null entries are filtered out first so that size counts only the TARGET elements written;
      // for example, [a, null, b] gives size="2".
      final List<Entity> entities = new ArrayList<Entity>(list.size());
      for (Entity listEntity : list) {
        if (listEntity != null) {
          entities.add(listEntity);
        }
      }
      writer.write("<ATTR name=\"" + attribute.getName() + "\" targetType=\"" + attribute.getTargetType().getName() + "\" size=\"" + entities.size() + "\">");
      for (Entity target : entities) {
        if (target != null) {
          long targetId = ContentUtil.getTechnicalId(target);
          final UUID uuid = target.getGid();
          // A target without a gid aborts the export, naming the target and the source in
          // 'Type#id' form.
          if (uuid == null) {
            throw new IllegalStateException("entity " + getEntityLogString(target) + " referenced by "+ getEntityLogString(source) +" has no gid");
          }
          String targetUuid = uuid.toString();
          writer.write("<TARGET id=\"" + targetId + "\" uuid=\"" + targetUuid + "\"/>");
        }
      }
      writer.write("</ATTR>");
    } else {
      writer.write("<ATTR name=\"" + attribute.getName() + "\" targetType=\"" + attribute.getTargetType().getName() + "\" size=\"0\"/>");
    }
  }

  private static int getReferenceAttributeCount(EntityType type)
  {
    int result = 0;
    for (Attribute<?> attribute : type.getAttributes()) {
      // Must count the same three attribute kinds that exportReferences handles, or the SOURCE
      // size would not match its ATTR elements.
      if (attribute instanceof AggregateAttribute || attribute instanceof EntityAttribute || attribute instanceof ListAttribute) {
        result += 1;
      }
    }
    return result;
  }

  private static String getEntityLogString(Entity entity) {
    return '\'' + entity.getEntityType().getName() + '#' + ContentUtil.getTechnicalId(entity) + '\'';
  }

  /**
   * Writer that does not close the underlying writer.
   */
  private static class NonCloseWriter extends FilterWriter
  {
    NonCloseWriter(Writer writer)
    {
      super(writer);
    }

    @Override
    public void close() throws IOException
    {
    }
  }
}
