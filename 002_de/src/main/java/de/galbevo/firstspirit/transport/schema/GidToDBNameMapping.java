package de.galbevo.firstspirit.transport.schema;

import de.galbevo.common.xml.DomWriter;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.store.access.feature.FeatureEntry;
import de.galbevo.firstspirit.transport.xml.transformer.schema.MappingImportTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Convenience class holding the table and column {@link Mapping} instances.
 */
public class GidToDBNameMapping {

    private final Mapping _tableGidMapping;
    private final Mapping _columnGidMapping;

    /**
     * Both mappings start empty. This is the result used whenever no mapping data is available.
     */
    public GidToDBNameMapping() {
        this(new Mapping(), new Mapping());
    }

    /**
     * The mappings are stored as given, so the caller and this object share them.
     */
    public GidToDBNameMapping(Mapping tableMapping, Mapping columnMapping) {
        _tableGidMapping = tableMapping;
        _columnGidMapping = columnMapping;
    }

    public Mapping getTableMapping() {
        return _tableGidMapping;
    }

    public Mapping getColumnMapping() {
        return _columnGidMapping;
    }

    /**
     * Reads the {@link Mapping}s from given XML.
     *
     * @param xmlString the XML containing the mapping definition; may be {@code null}, which yields empty mappings
     * @return the mapping; cannot be {@code null}
     */
    public static GidToDBNameMapping fromXml(String xmlString) {
        // Null input means there is no mapping, and yields two empty mappings rather than an
        // error.
        if (xmlString == null) {
            return new GidToDBNameMapping();
        }

        // Two separate transformers collect tables and columns into separate mappings during the
        // same tree walk.
        final MappingImportTransformer tablesTransformer = MappingImportTransformer.forTables();
        final MappingImportTransformer columnsTransformer = MappingImportTransformer.forColumns();

        // Parses the whole document and walks it once with both transformers.
        final Element element = XmlUtilities.nparse(xmlString).getDocumentElement();
        SchemaImportUtil.transformImportedXml(Arrays.asList(tablesTransformer, columnsTransformer), element);

        return new GidToDBNameMapping(tablesTransformer.getMapping(), columnsTransformer.getMapping());
    }

    /**
     * Create the mapping from the given {@link FeatureEntry Feature} containing the mapping file {@code mapping.xml}.
     * <br>
     * If no file called {@code mapping.xml} is contained in the feature an empty {@code Mapping} is returned.
     *
     * @param featureEntry the feature containing the mapping xml; must not be {@code null}
     * @return the mapping
     * @throws IOException if an I/O Error occurs
     * @throws SAXException if a parsing error occurs
     */
    public static GidToDBNameMapping fromFeatureEntry(FeatureEntry featureEntry) throws IOException, SAXException {
        // A missing entry is signalled by null, which yields empty mappings.
        final InputStream schemaMappingInputStream = featureEntry.getInputStream("mapping.xml");

        if (schemaMappingInputStream == null) {
            return new GidToDBNameMapping();
        }

        final Document mappingDoc;

        // The feature switch only selects the parser: explicit UTF-8 decoding when enabled, the
        // parser's own encoding detection otherwise.
        if (TsFeatures.CORE_13013.isEnabled()) {
            mappingDoc = XmlUtilities.nparse(schemaMappingInputStream, "UTF-8");
        } else {
            mappingDoc = XmlUtilities.parse(schemaMappingInputStream);
        }
        // The parsed document is written back to a UTF-8 string so both entry points share the
        // parsing in fromXml.
        String mappingXml = DomWriter.getXml(mappingDoc.getDocumentElement(),
                /* omitXmlHeader */false,
                /* onlyCompactlyFormatTextNodes */ false,
                /* encoding */ "UTF-8");
        return fromXml(mappingXml);
    }
}
