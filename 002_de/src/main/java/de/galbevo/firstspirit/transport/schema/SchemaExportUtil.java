/*
 * Produces the export XML for a template-store schema: the serialized OR schema enriched by GID
 * and other transformers, a separate GID mapping document, and the normalized layout text. GIDs
 * come from getGidMapping, which reads the context's GidRegistry and, when the export parameters
 * ask for it, registers new random GIDs there, so any caller of it may change the registry. Both
 * schema and mapping export feed a DOM element through transformXml, which offers each element in
 * pre-order to a list of SchemaExportTransformer instances, and then write it with DomWriter as
 * UTF-8 including the XML header.
 */
package de.galbevo.firstspirit.transport.schema;

import de.galbevo.common.StringUtil;
import de.galbevo.common.xml.DomWriter;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.common.SchemaTableGidEntry;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportParameters;
import de.galbevo.firstspirit.transport.xml.transformer.schema.ColumnGidExportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.LayoutExportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.MappingExportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.NameExportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.RootExportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.SchemaExportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.TableGidExportTransformer;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;

import java.io.IOError;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for transformation from {@link org.w3c.dom.Document Document} to XML during the export.
 */
public class SchemaExportUtil {

    /**
     * Serializes the OR schema into a fresh DOM, then transformXml attaches GIDs and applies the
     * root, name and, depending on the flag, layout transformers before the element is written
     * out.
     */
    public static String getSchemaXml(ExportContext context, Schema schema, boolean exportLayout) {
        final Element xmlRootNode = new SchemaSerializer().write(schema.getOrSchema(), new SerializerContext()).getDocumentElement();
        SchemaExportUtil.transformXml(context, schema, xmlRootNode, exportLayout);
        return DomWriter.getXml(xmlRootNode, /*omitXmlHeader*/ false, /*onlyCompactlyFormatKnownTextNodes*/ true, /*encoding*/ "UTF-8");
    }

    public static String getMappingXml(ExportContext context, Schema schema) {
        // Exact-case keys are used here, whereas appendUUIDs asks for lower-case keys.
        final GidToDBNameMapping gidMapping = getGidMapping(context, schema, false);
        // Returns null unless the schema is syncable and the export mode is anything other than
        // DO_NOT_EXPORT; the mapping above is computed before this check, so new GIDs may already
        // be registered even when null is returned.
        if (schema.isSyncable() && context.getExportParameters().getSchemaGidMappingExportMode(schema) != ExportParameters.SchemaGidMappingExportMode.DO_NOT_EXPORT) {
            final Document mappingDocument = XmlUtilities.createNewDocument("xs:mapping");
            // The single MappingExportTransformer is offered every element of the new document,
            // starting at its xs:mapping root.
            final List<SchemaExportTransformer> gidTransformer = Collections.singletonList(new MappingExportTransformer(gidMapping));
            final Element rootElement = mappingDocument.getDocumentElement();
            SchemaExportUtil.transformXml(gidTransformer, schema, rootElement);
            return DomWriter.getXml(rootElement, /*omitXmlHeader*/ false, /*onlyCompactlyFormatKnownTextNodes*/ true, /*encoding*/ "UTF-8");
        }
        return null;
    }

    static void transformXml(ExportContext context, Schema schema, Element xmlRootNode, boolean exportLayout) {
        // The GID pass runs over the whole tree before the root, layout and name transformers see
        // any element.
        SchemaExportUtil.appendUUIDs(context, schema, xmlRootNode);
        final List<SchemaExportTransformer> rootTransformer;
        // When exportLayout is true only the root and name transformers run; when it is false
        // LayoutExportTransformer also runs between them.
        if (exportLayout) {
            rootTransformer = Arrays.asList(
                    new RootExportTransformer(),
                    new NameExportTransformer()
            );
        } else {
            rootTransformer = Arrays.asList(
                    new RootExportTransformer(),
                    new LayoutExportTransformer(),
                    new NameExportTransformer()
            );
        }
        SchemaExportUtil.transformXml(rootTransformer, schema, xmlRootNode);
        // Whitespace is consumed only after every transformer has finished with the tree.
        XmlUtilities.consumeWhiteSpaces(xmlRootNode);
    }

    /**
     * Each element is offered to every transformer in list order before its children are visited,
     * so a parent is fully processed before any descendant.
     */
    public static void transformXml(List<SchemaExportTransformer> transformers, Schema schema, Element xmlRootNode) {
        for (SchemaExportTransformer transformer : transformers) {
            if (transformer.accept(schema, xmlRootNode)) {
                transformer.perform(schema, xmlRootNode);
            }
        }
        if (xmlRootNode.hasChildNodes()) {
            final NodeList childNodes = xmlRootNode.getChildNodes();
            // The child count is read once from the live NodeList; element children are recursed
            // into in document order and text or other non-element nodes are skipped.
            for (int i = 0, n = childNodes.getLength(); i < n; ++i) {
                Node nextChild = childNodes.item(i);
                if (nextChild instanceof Element) {
                    transformXml(transformers, schema, (Element) nextChild);
                }
            }
        }
    }

    /**
     * Lower-case mappings are requested, so the GID transformers find entries regardless of case,
     * e.g. a key "News.Title" is stored and looked up as "news.title".
     */
    public static void appendUUIDs(ExportContext context, Schema schema, Element xmlRootNode) {
        final GidToDBNameMapping gidMapping = getGidMapping(context, schema, true);
        final List<SchemaExportTransformer> gidTransformer = Arrays.asList(
                new TableGidExportTransformer(gidMapping.getTableMapping()),
                new ColumnGidExportTransformer(gidMapping.getColumnMapping())
        );
        SchemaExportUtil.transformXml(gidTransformer, schema, xmlRootNode);
    }

    /**
     * Walks every table of the OR schema and each of its columns, looking up GID entries by schema
     * id and names; with useLowerCaseMode the mapping keys are lowered using the English locale.
     */
    public static GidToDBNameMapping getGidMapping(ExportContext context, Schema schema, boolean useLowerCaseMode) {
        final de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();
        final Mapping tableGidMapping = useLowerCaseMode ? new LowerCaseMapping() : new Mapping();
        final Mapping columnGidMapping = useLowerCaseMode ? new LowerCaseMapping() : new Mapping();
        final GidRegistry gidRegistry = context.getGidRegistry();
        final boolean createGids = context.getExportParameters().getCreateGids();

        orSchema.getTables().forEach(table -> {
            SchemaTableGidEntry tableGidEntry = gidRegistry.getSchemaTableGidEntry(schema.getId(), table.getName());
            // A missing entry gets a random UUID and is stored in the registry only when
            // createGids is set; otherwise the table is left out of the mapping, while its columns
            // are still processed.
            if (tableGidEntry == null && createGids) {
                tableGidEntry = new SchemaTableGidEntry(UUID.randomUUID(), schema.getId(), table.getName());
                gidRegistry.setGidEntry(tableGidEntry);
            }

            if (tableGidEntry != null) {
                tableGidMapping.set(tableGidEntry.getTableName(), tableGidEntry.getGid().toString());
            }

            table.getColumns().forEach(column -> {
                SchemaColumnGidEntry columnGidEntry = gidRegistry.getSchemaColumnGidEntry(schema.getId(), table.getName(), column.getName());
                if (columnGidEntry == null && createGids) {
                    columnGidEntry = new SchemaColumnGidEntry(UUID.randomUUID(), schema.getId(), table.getName(), column.getName());
                    gidRegistry.setGidEntry(columnGidEntry);
                }

                if (columnGidEntry != null) {
                    // Column keys join table and column name with a dot, e.g. table "news" and
                    // column "title" give "news.title".
                    columnGidMapping.set(Mapping.getCombinedKey(columnGidEntry.getTableName(), columnGidEntry.getColumnName()), columnGidEntry.getGid().toString());
                }
            });
        });

        return new GidToDBNameMapping(tableGidMapping, columnGidMapping);
    }

    /**
     * Retrieves layout of the specified schema.
     *
     * @param schema the schema whose layout is to be retrieved; must not be {@code null}
     * @return Retrieved layout of the schema, or {@code null} if the schema has no layout
     */
    public static String getLayoutXml(Schema schema) {
        try {
            final String xml = schema.getLayout();

            // An empty layout yields null rather than an empty document.
            if (StringUtil.isEmpty(xml)) {
                return null;
            }

            final Element layoutXml = XmlUtilities.nparse(xml).getDocumentElement();
            // Whitespace is stripped before writing so the exported layout text does not depend on
            // the stored formatting.
            XmlUtilities.consumeWhiteSpaces(layoutXml);
            return DomWriter.getXml(layoutXml, /*omitXmlHeader*/ false, /*onlyCompactlyFormatKnownTextNodes*/ true, /*encoding*/ "UTF-8");
        } catch (IOException e) {
            // Any IOException raised in this block is rethrown as the unchecked IOError, so
            // callers handle no checked exception.
            throw new IOError(e);
        }
    }
}
