/*
 * Analyses and imports the content store XML for the current and the release state, using the
 * store helpers of AbstractStoreHandler with the content store type. Both phases act on exactly
 * two entry names, contentstore/contentstore.xml and release/contentstore/contentstore.xml,
 * passing a release flag of false or true. Other names ending in /contentstore.xml are accepted
 * but only recorded as handled. Each phase checks and records the entry name first, so a repeated
 * call for the same name returns at once. Per-element work uses the default analyse and adjust
 * steps, with one extra rewrite for CONTENT2 nodes.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.TemplateInfos;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>The import handler for the contentstore.xml file and the release contentstore.xml file.</p>
 */
public class ContentStoreHandler
    extends AbstractStoreHandler {

    @Override
    public boolean accept(final String entryName) {
        return entryName.endsWith("/contentstore.xml");
    }

    @Override
    public Store.Type getStoreType() {
        return Store.Type.CONTENTSTORE;
    }

    @Override
    public void analyseElement(final ImportContext context, final StoreElementDTO elementDTO, boolean release) {
        defaultAnalyse(context, elementDTO, release);
    }

    @Override
    public void adjustElement(final ImportContext context, long oldId, final StoreElementDTO elementDTO, boolean release) {
        defaultAdjust(context, oldId, elementDTO, release);

        StoreNode node = elementDTO.getNode();
        // For CONTENT2 nodes, the template attribute is looked up in the TEMPLATE_INFOS object and
        // replaced by a tabletemplate attribute. For example, template="42" whose info has
        // template id 7 becomes tabletemplate="7".
        if(node.getTag().equals("CONTENT2")) {
            TemplateInfos templateInfos = (TemplateInfos)context.getAttribute("TEMPLATE_INFOS");
            if(templateInfos != null) {
                // The template attribute must parse as a long here.
                TemplateInfos.TemplateInfo info = templateInfos.getTemplateInfoById(new Long(node.getAttribute("template")));
                if(info != null) {
                    node.removeAttribute("template");
                    node.setAttribute("tabletemplate", String.valueOf(info.getTemplateId()));
                }
                else {
                    // When no info or no TEMPLATE_INFOS object is found, the node keeps its
                    // template attribute and only a warning is logged.
                    context.log("Warning: Template id for table template with id " + node.getAttribute("template") + " not found");
                }
            }
            else {
                context.log("Warning: Template infos not found, unable to map id " + node.getAttribute("template") + " to template id");
            }
        }
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        if(alreadyAnalyzed(context, entryName)) {
            return;
        }
        // Recorded before the XML is read, so the name counts as analysed even if reading fails.
        addAnalyzed(context, entryName);

        if(entryName.equals("contentstore/contentstore.xml")) {
            try {
                context.setStatus("Analysing contentstore");

                byte[] bytes = ExportUtil.readInputStream(inputStream);
                // Unlike AnnotationsHandler, no prolog check is made before asking the bytes for
                // their encoding.
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                analyseStore(context, Store.Type.CONTENTSTORE.getName(), xml, false);
            }
            catch(IOException e) {
                context.log("Error analysing contentstore - " + e, e, true);
            }
        }
        else if(entryName.equals("release/contentstore/contentstore.xml")) {
            try {
                context.setStatus("Analysing release contentstore");

                byte[] bytes = ExportUtil.readInputStream(inputStream);
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                // Same store type as the current pass; only the release flag differs.
                analyseStore(context, Store.Type.CONTENTSTORE.getName(), xml, true);
            }
            catch(IOException e) {
                context.log("Error analysing release contentstore - " + e, e, true);
            }
        }
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        if(alreadyTransferred(context, entryName)) {
            return;
        }
        // Recorded before importing, so a second transfer for the same name is skipped.
        addTransferred(context, entryName);

        if(entryName.equals("contentstore/contentstore.xml")) {
            try {
                context.setStatus("Importing contentstore");

                // transfer reads from the StreamContent rather than from the raw stream handed to
                // analyse.
                byte[] bytes = ExportUtil.readStreamContent(streamContent);
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.CONTENT_STORE);
                importStore(context, store, xml, false);
            }
            catch(IOException e) {
                context.log("Error importing contentstore - " + e, e, true);
            }
        }
        else if(entryName.equals("release/contentstore/contentstore.xml")) {
            try {
                context.setStatus("Importing release contentstore");

                byte[] bytes = ExportUtil.readStreamContent(streamContent);
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                // Current and release content both go into the store obtained by
                // StoreManager.CONTENT_STORE; the flag passed to importStore tells them apart.
                de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.CONTENT_STORE);
                importStore(context, store, xml, true);
            }
            catch(IOException e) {
                context.log("Error importing release contentstore - " + e, e, true);
            }

        }
    }
}
