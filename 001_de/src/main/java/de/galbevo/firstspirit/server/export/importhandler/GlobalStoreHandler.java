/*
 * Analyses and imports the global store XML for the current and the release state through
 * AbstractStoreHandler, with the global store type. It acts only on globalstore/globalstore.xml
 * and release/globalstore/globalstore.xml, passing a release flag of false or true. It records
 * each entry name, so a repeated call for the same name returns at once. During analysis it also
 * fills the shared dataXmlTypes map, keyed by element id, with the DataXML storage type for
 * GCA_PAGE and GCA_SECTION elements. DataXmlHandler later reads that map to pick the type of each
 * DataXML file.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>The import handler for the globalstore.xml file and the release globalstore.xml file.</p>
 */
public class GlobalStoreHandler
    extends AbstractStoreHandler {

    @Override
    public boolean accept(final String entryName) {
        return entryName.endsWith("/globalstore.xml");
    }

    @Override
    public Store.Type getStoreType() {
        return Store.Type.GLOBALSTORE;
    }

    @Override
    public void analyseElement(final ImportContext context, final StoreElementDTO elementDTO, boolean release) {
        defaultAnalyse(context, elementDTO, release);

        @SuppressWarnings("unchecked")
        Map<Long, Type> dataXmlTypes = (Map<Long, Type>)context.getAttribute("dataXmlTypes");
        // Elements with other tags get no entry, and DataXmlHandler then falls back to the plain
        // DATA_XML type for them.
        if(elementDTO.getNode().getTag().equals("GCA_PAGE")) {
            dataXmlTypes.put(elementDTO.getId(), Types.PAGE_DATA_XML);
        }
        else if(elementDTO.getNode().getTag().equals("GCA_SECTION")) {
            dataXmlTypes.put(elementDTO.getId(), Types.SECTION_DATA_XML);
        }
    }

    @Override
    public void adjustElement(final ImportContext context, long oldId, final StoreElementDTO elementDTO, boolean release) {
        defaultAdjust(context, oldId, elementDTO, release);
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        if(alreadyAnalyzed(context, entryName)) {
            return;
        }
        // Recorded before reading, so a name counts as analysed even when reading fails.
        addAnalyzed(context, entryName);

        @SuppressWarnings("unchecked")
        Map<Long, Type> dataXmlTypes = (Map<Long, Type>)context.getAttribute("dataXmlTypes");
        // The map is created on the first analyse call, even for accepted names other than the two
        // store files. Later calls reuse it, so entries from both passes collect in one map.
        if(dataXmlTypes == null) {
            dataXmlTypes = new HashMap<Long, Type>();
            context.setAttribute("dataXmlTypes", dataXmlTypes);
        }

        if(entryName.equals("globalstore/globalstore.xml")) {
            try {
                context.setStatus("Analysing globalstore");

                byte[] bytes = ExportUtil.readInputStream(inputStream);
                // The charset is taken from the entry's own bytes.
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                analyseStore(context, Store.Type.GLOBALSTORE.getName(), xml, false);
            }
            catch(IOException e) {
                context.log("Error analysing globalstore - " + e, e, true);
            }
        }
        else if(entryName.equals("release/globalstore/globalstore.xml")) {
            try {
                context.setStatus("Analysing release globalstore");

                byte[] bytes = ExportUtil.readInputStream(inputStream);
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                analyseStore(context, Store.Type.GLOBALSTORE.getName(), xml, true);
            }
            catch(IOException e) {
                context.log("Error analysing release globalstore - " + e, e, true);
            }
        }
    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        if(alreadyTransferred(context, entryName)) {
            return;
        }
        // Recorded before importing, so a second transfer for the same name is skipped.
        addTransferred(context, entryName);

        if(entryName.equals("globalstore/globalstore.xml")) {
            try {
                context.setStatus("Importing globalstore");

                byte[] bytes = ExportUtil.readStreamContent(streamContent);
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                // Current and release content both go into the store from
                // StoreManager.GLOBAL_STORE; only the release flag passed to importStore differs.
                de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.GLOBAL_STORE);
                importStore(context, store, xml, false);
            }
            catch(IOException e) {
                context.log("Error importing globalstore - " + e, e, true);
            }
        }
        else if(entryName.equals("release/globalstore/globalstore.xml")) {
            try {
                context.setStatus("Importing release globalstore");

                byte[] bytes = ExportUtil.readStreamContent(streamContent);
                String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
                de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.GLOBAL_STORE);
                importStore(context, store, xml, true);
            }
            catch(IOException e) {
                context.log("Error importing release globalstore - " + e, e, true);
            }
        }
    }
}
