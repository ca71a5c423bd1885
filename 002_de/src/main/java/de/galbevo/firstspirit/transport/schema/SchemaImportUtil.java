/*
 * Rewrites imported schema XML so that it fits the current OR schema. The text is parsed once and
 * then walked twice: first by a NameImportTransformer using the GID registry and the GID-to-name
 * mapping, then by root, primary-key and foreign-key transformers built from the current schema,
 * after which whitespace is removed. Both passes use transformImportedXml, a pre-order walk that
 * offers each element to every transformer in list order before its child elements;
 * GidToDBNameMapping.fromXml relies on the same walk.
 */
package de.galbevo.firstspirit.transport.schema;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.ForeignKeyImportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.NameImportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.PrimaryKeyImportTransformer;
import de.galbevo.firstspirit.transport.xml.transformer.schema.RootImportTransformer;
import de.galbevo.or.schema.Schema;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for transformation from XML to {@link org.w3c.dom.Document Document} during the import.
 */
public class SchemaImportUtil {

    public static Element transformXml(GidRegistry gidRegistry, Schema currentSchema, String schemaXml, GidToDBNameMapping gidToDBNameMapping) {
        final Element document = XmlUtilities.nparse(schemaXml).getDocumentElement();
        // The name pass covers the entire tree before the key pass starts, so the key transformers
        // only see elements the name transformer has already handled.
        SchemaImportUtil.transformImportedXml(Collections.singletonList(new NameImportTransformer(currentSchema, gidRegistry, gidToDBNameMapping)), document);
        SchemaImportUtil.transformImportedXml(currentSchema, document);
        XmlUtilities.consumeWhiteSpaces(document);
        return document;
    }

    private static void transformImportedXml(Schema currentSchema, Element element) {
        // The key mappings are rebuilt from currentSchema on every call and store lower-case keys,
        // so a reference such as "Person.PK_Person" matches the entry "person.pk_person".
        final List<XmlImportTransformer> transformers = Arrays.asList(
                new RootImportTransformer(currentSchema),
                new PrimaryKeyImportTransformer(LowerCaseMapping.createPrimaryKeyMapping(currentSchema)),
                new ForeignKeyImportTransformer(LowerCaseMapping.createForeignKeyMapping(currentSchema)));
        transformImportedXml(transformers, element);
    }

    public static void transformImportedXml(List<XmlImportTransformer> transformers, Element element) {
        for (XmlImportTransformer transformer : transformers) {
            if (transformer.accept(element)) {
                transformer.perform(element);
            }
        }

        if (element.hasChildNodes()) {
            NodeList nodes = element.getChildNodes();
            // The child count is cached from the live NodeList, and only element children are
            // recursed into.
            for (int i = 0, n = nodes.getLength(); i < n; ++i) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    transformImportedXml(transformers, (Element) node);
                }
            }
        }
    }
}
