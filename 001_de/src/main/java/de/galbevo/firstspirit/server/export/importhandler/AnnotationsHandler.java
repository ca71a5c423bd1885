/*
 * Imports the annotations.xml entry in two passes over one DOM tree. analyse parses the entry,
 * walks every element to register each numeric id attribute with the context as an old id, and
 * keeps the parsed Document in the context under "annotations". transfer takes that same Document,
 * walks it again to replace each id with the context's new id, and writes it to annotations.xml in
 * the project directory, so transfer has an effect only after analyse has stored the Document.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>The import handler for annotations-files.</p>
 */
public class AnnotationsHandler
    implements ImportEntryHandler {

    /**
     * Charset used to decode the entry when its bytes carry no XML prolog naming one.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    public boolean accept(final String entryName) {
        return "annotations.xml".equals(entryName);
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        context.setStatus("Importing annotations");
        try {
            byte[] bytes = ExportUtil.readInputStream(inputStream);
            String encoding = XmlUtilities.hasProlog(bytes) ? XmlUtilities.getEncoding(bytes) : DEFAULT_ENCODING;

            Document doc = XmlUtilities.parse(new String(bytes, encoding));
            traverseAnnotationsTree(context, doc.getDocumentElement(), false);
            // Stored only after parsing succeeds; if anything before this throws, the attribute
            // stays unset and transfer writes nothing.
            context.setAttribute("annotations", doc);
        }
        catch(Exception e) {
            context.log("Error importing annotations - " + e, e, false);
        }
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        Document doc = (Document)context.getAttribute("annotations");
        if(doc != null) {
            // Ids are rewritten in place on the stored Document before it is serialised.
            traverseAnnotationsTree(context, doc.getDocumentElement(), true);
            File outFile = new File(context.getProjectDir(), "annotations.xml");
            BufferedOutputStream out = null;
            try {
                // The 4 KB buffered stream is closed in the finally block even when writing fails.
                out = new BufferedOutputStream(new FileOutputStream(outFile), 4 * 1024);
                XmlUtilities.write(doc, out, false);
            }
            catch(Exception e) {
                context.log("Error converting annotations.xml - " + e, e, false);
            }
            finally {
                IoUtil.safeClose(out);
            }
        }
    }

    /**
     * Visits the element and then its element descendants depth first. With patchId false it only
     * records each id; with true it replaces it, e.g. id="15" mapped by the context to 812 becomes
     * id="812".
     */
    public static void traverseAnnotationsTree(final ImportContext context, final Element element, final boolean patchId) {
        if(element.hasAttribute("id")) {
            try {
                Long oldId = new Long(element.getAttribute("id"));
                if(patchId) {
                    Long newId = context.getNewId(oldId);
                    element.setAttribute("id", newId.toString());
                }
                else {
                    context.addOldId(oldId);
                }
            }
            catch(Exception e) {
                // ids that cannot be parsed or mapped are left as they are
            }
        }

        // children entries
        NodeList nl = element.getChildNodes();
        // The loop ends when item(i) returns null, which a DOM NodeList does for an index past its
        // length; text and comment children are skipped.
        for(int i = 0; ; i++) {
            Node node = nl.item(i);
            if(node == null) {
                break;
            }
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                traverseAnnotationsTree(context, (Element)node, patchId);
            }
        }
    }
}
