/*
 * Exports the entities of one entity type of a schema as files. For a SchemaImpl whose current
 * export tree node is an EntityTreeNode, createEntityExporter builds an EntityXmlExporter over
 * that node's type and entities and adds Entities.xml and References.xml when they have content.
 * exportFiles then adds three text maps listing entity, referenced and aggregating referenced
 * GIDs. Each file is an anonymous InputStreamFileInfo whose overridden methods call the shared
 * exporter when invoked rather than at creation, so all files of one call depend on that exporter.
 * IOExceptions are rethrown as java.io.IOError.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportFileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.EntityReferences;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.Session;
import de.galbevo.or.schema.EntityType;

import java.io.BufferedWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EntityExporter implements ElementExporter {

  /**
   * Text file that lists the exported entity GIDs under a "[type name]" header.
   */
  public static final String ENTITIES_MAP_FILE_NAME = "Entities.txt";

  /**
   * Text file listing the GIDs of referenced entities in the same layout.
   */
  public static final String REFERENCED_ENTITIES_MAP_FILE_NAME = "ReferencedEntities.txt";

  /**
   * Text file listing the GIDs of referenced aggregating entities in the same layout.
   */
  public static final String REFERENCED_AGGREGATING_ENTITIES_MAP_FILE_NAME = "ReferencedAggregatingEntities.txt";

  /**
   * XML file with the entity data, added only when the exporter has entities.
   */
  public static final String ENTITIES_FILE_NAME = "Entities.xml";

  /**
   * XML file with the references, added only when the exporter has references.
   */
  public static final String REFERENCES_FILE_NAME = "References.xml";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, IDProvider element) {
    // Any element other than a SchemaImpl yields an empty list.
    if (element instanceof SchemaImpl) {
      final SchemaImpl schema = (SchemaImpl) element;
      // The session is chosen by whether the export is a release export.
      final Session session = schema.getSession(context.isRelease());
      final List<ExportFileInfo> files = new ArrayList<ExportFileInfo>();
      EntityXmlExporter xmlExporter = null;

      // Only an EntityTreeNode supplies the entity type and the entities to export; on any other
      // node xmlExporter stays null and the result is empty.
      if (context.getCurrentTreeNode() instanceof ExportFileSystem.EntityTreeNode) {
        final ExportFileSystem.EntityTreeNode entityTreeNode = (ExportFileSystem.EntityTreeNode) context.getCurrentTreeNode();
        xmlExporter = createEntityExporter(context, schema, session, files, entityTreeNode.getEntityType(), entityTreeNode.getEntities());
      }

      // The map files follow only after at least one XML file, so an exporter with neither
      // entities nor references gives an empty list.
      if (xmlExporter != null && !files.isEmpty()) {
        addEntitiesMapFile(files, schema, xmlExporter);
        addReferencedEntitiesMapFile(files, schema, xmlExporter);
        addReferencedAggregatingEntitiesMapFile(files, schema, xmlExporter);
      }

      return files;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Builds the XML exporter for one type and entity set, reporting to the context's composite
   * listener, and adds the XML files it has content for. It returns the exporter even when no file
   * was added, leaving that check to exportFiles.
   */
  private static EntityXmlExporter createEntityExporter(final ExportContext context, final SchemaImpl schema,
                                                        final Session session, final List<ExportFileInfo> files,
                                                        EntityType type, Collection<EntityIdentifier> exportEntities) {
    try {
      final EntityXmlExporter xmlExporter = new EntityXmlExporter(session, type, exportEntities,
                                                                  context.getCompositeListener(), "UTF-8", true, true);
      if (xmlExporter.hasEntities()) {
        addEntitiesFile(files, schema, xmlExporter);
      }
      if (xmlExporter.hasReferences()) {
        addReferencesFile(files, schema, xmlExporter);
      }

      return xmlExporter;
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  private static void addEntitiesFile(final List<ExportFileInfo> files, final SchemaImpl schema,
                                      final EntityXmlExporter xmlExporter) {
    // Adds Entities.xml; its stream, CRC and size are all taken from the exporter's own values
    // rather than worked out here.
    files.add(new InputStreamFileInfo<SchemaImpl>(schema, false) {
      @Override
      InputStream getContentStream() {
        try {
          return xmlExporter.getEntitiesStream();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public boolean hasCrc() {
        // A CRC is declared available because calculateCrc below supplies the exporter's value.
        return true;
      }

      @Override
      Long calculateCrc() {
        try {
          return xmlExporter.getEntitiesCrc();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      Long calculateSize() {
        try {
          return xmlExporter.getEntitiesSize();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      String calculateMimeType() {
        return ExportUtil.getXmlMimeType();
      }

      @Override
      public long getLastModified() {
        try {
          final long lastModified = xmlExporter.getLastModified();
          // A positive exporter timestamp wins; zero or a negative value falls back to the
          // superclass value.
          return lastModified > 0L ? lastModified : super.getLastModified();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public String getName() {
        return ENTITIES_FILE_NAME;
      }
    });
  }

  /**
   * Counterpart of addEntitiesFile for References.xml, using the exporter's reference stream, CRC
   * and size.
   */
  private static void addReferencesFile(final List<ExportFileInfo> files, final SchemaImpl schema, final EntityXmlExporter xmlExporter) {
    files.add(new InputStreamFileInfo<SchemaImpl>(schema, false) {
      @Override
      InputStream getContentStream() {
        try {
          return xmlExporter.getReferencesStream();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public boolean hasCrc() {
        return true;
      }

      @Override
      Long calculateCrc() {
        try {
          return xmlExporter.getReferencesCrc();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      Long calculateSize() {
        try {
          return xmlExporter.getReferencesSize();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      String calculateMimeType() {
        return ExportUtil.getXmlMimeType();
      }

      @Override
      public long getLastModified() {
        try {
          final long lastModified = xmlExporter.getLastModified();
          // Same timestamp rule as for Entities.xml.
          return lastModified > 0L ? lastModified : super.getLastModified();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public String getName() {
        return REFERENCES_FILE_NAME;
      }
    });
  }

  /**
   * Adds Entities.txt, whose text is built in memory from the exporter's entity references each
   * time a content stream is requested.
   */
  private static void addEntitiesMapFile(final List<ExportFileInfo> files, final SchemaImpl schema, final EntityXmlExporter xmlExporter) {
    files.add(new InputStreamFileInfo<SchemaImpl>(schema, true) {
      @Override
      InputStream getContentStream() {
        try {
          final StringBuilder entities = new StringBuilder();
          final String typeName = xmlExporter.getEntityType().getName();
          final EntityReferences refs = xmlExporter.getEntityReferences();
          // With entities the text is a header line, then one GID per line and a blank line, e.g.
          // type Product with GIDs a1 and b2 gives "[Product]\na1\nb2\n\n"; without entities the
          // file is empty.
          if (refs.hasEntities()) {
            entities.append('[').append(typeName).append("]\n");
            for (String gid : refs.getEntityGids()) {
              entities.append(gid).append('\n');
            }
            entities.append('\n');
          }

          // The text is encoded as UTF-8 into a FileBufferedOutputStream and read back through
          // that buffer's input stream.
          final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
          final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buffer, "UTF-8"));
          if (entities.length() > 0) {
            writer.write(entities.toString());
          }
          // Closing flushes the BufferedWriter and the encoder into the buffer, and the input
          // stream is taken only afterwards so that it holds every byte.
          writer.close();
          return buffer.getInputStream();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      // Map files are plain text, unlike the two XML files.
      @Override
      String calculateMimeType() {
        return ExportUtil.getTextMimeType();
      }

      @Override
      public long getLastModified() {
        try {
          final long lastModified = xmlExporter.getLastModified();
          return lastModified > 0L ? lastModified : super.getLastModified();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public String getName() {
        return ENTITIES_MAP_FILE_NAME;
      }
    });
  }

  /**
   * Same layout as Entities.txt, but listing the GIDs of referenced entities.
   */
  private static void addReferencedEntitiesMapFile(final List<ExportFileInfo> files, final SchemaImpl schema, final EntityXmlExporter xmlExporter) {
    files.add(new InputStreamFileInfo<SchemaImpl>(schema, true) {
      @Override
      InputStream getContentStream() {
        try {
          final StringBuilder refEntities = new StringBuilder();
          final String typeName = xmlExporter.getEntityType().getName();
          final EntityReferences references = xmlExporter.getEntityReferences();
          // The heading names the exported type, not the types of the referenced entities; without
          // references the file is still added, only empty.
          if (references.hasRefEntities()) {
            refEntities.append('[').append(typeName).append("]\n");
            for (String gid : references.getRefEntityGids()) {
              refEntities.append(gid).append('\n');
            }
            refEntities.append('\n');
          }

          final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
          final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buffer, "UTF-8"));
          if (refEntities.length() > 0) {
            writer.write(refEntities.toString());
          }
          writer.close();
          return buffer.getInputStream();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      String calculateMimeType() {
        return ExportUtil.getTextMimeType();
      }

      @Override
      public long getLastModified() {
        try {
          final long lastModified = xmlExporter.getLastModified();
          return lastModified > 0L ? lastModified : super.getLastModified();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public String getName() {
        return REFERENCED_ENTITIES_MAP_FILE_NAME;
      }
    });
  }

  /**
   * Same layout again, listing the GIDs of referenced aggregating entities.
   */
  private static void addReferencedAggregatingEntitiesMapFile(final List<ExportFileInfo> files, final SchemaImpl schema,
                                                              final EntityXmlExporter xmlExporter) {
    files.add(new InputStreamFileInfo<SchemaImpl>(schema, true) {
      @Override
      InputStream getContentStream() {
        try {
          final StringBuilder aggregatingRefEntities = new StringBuilder();
          final String typeName = xmlExporter.getEntityType().getName();
          final EntityReferences refs = xmlExporter.getEntityReferences();
          // Without aggregating references the text stays empty, but the file is still part of the
          // result.
          if (refs.hasAggregatingRefEntities()) {
            aggregatingRefEntities.append('[').append(typeName).append("]\n");
            for (String gid : refs.getAggregatingRefEntityGids()) {
              aggregatingRefEntities.append(gid).append('\n');
            }
            aggregatingRefEntities.append('\n');
          }

          final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
          final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buffer, "UTF-8"));
          if (aggregatingRefEntities.length() > 0) {
            writer.write(aggregatingRefEntities.toString());
          }
          writer.close();
          return buffer.getInputStream();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      String calculateMimeType() {
        return ExportUtil.getTextMimeType();
      }

      @Override
      public long getLastModified() {
        try {
          final long lastModified = xmlExporter.getLastModified();
          // Same timestamp rule as for the other files.
          return lastModified > 0L ? lastModified : super.getLastModified();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public String getName() {
        return REFERENCED_AGGREGATING_ENTITIES_MAP_FILE_NAME;
      }
    });
  }
}
