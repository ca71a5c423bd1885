/*
 * Imports the page store XML, both `pagestore/pagestore.xml` and its `release/` copy, in two
 * passes. `analyse` makes sure a "dataXmlTypes" map exists in the context and then analyses the
 * store. `analyseElement` records each PAGE id as PAGE_DATA_XML and each SECTION id as
 * SECTION_DATA_XML in that map. `adjustElement` adds name language info nodes to PAGE, PAGENODE
 * and SECTION elements before the default adjustment, and `transfer` imports the store XML into
 * the page store.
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

public class PageStoreHandler extends AbstractStoreHandler {
  @Override
  public boolean accept(final String entryName) {
    // Any entry ending in "/pagestore.xml" is accepted, but only the two exact paths below are
    // processed.
    return entryName.endsWith("/pagestore.xml");
  }

  @Override
  public Store.Type getStoreType() {
    return Store.Type.PAGESTORE;
  }

  @Override
  public void analyseElement(final ImportContext context, final StoreElementDTO elementDTO, final boolean release) {
    defaultAnalyse(context, elementDTO, release);

    // The map must already exist in the context; `analyse` creates it before it analyses the store
    // XML.
    final Map<Long, Type> dataXmlTypes = context.getAttribute("dataXmlTypes");
    if (elementDTO.getNode().getTag().equals("PAGE")) {
      dataXmlTypes.put(elementDTO.getId(), Types.PAGE_DATA_XML);
    } else if (elementDTO.getNode().getTag().equals("SECTION")) {
      dataXmlTypes.put(elementDTO.getId(), Types.SECTION_DATA_XML);
    }
  }

  @Override
  public void adjustElement(final ImportContext context, final long oldId, final StoreElementDTO elementDTO, final boolean release) {
    final String tagName = elementDTO.getNode().getTag();
    if (tagName.equals("PAGE") || tagName.equals("PAGENODE") || tagName.equals("SECTION")) {
      createLangaugeInfoNodes(context, elementDTO, "name");
    }

    defaultAdjust(context, oldId, elementDTO, release);
  }

  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    // Each entry name is analysed at most once per context.
    if (alreadyAnalyzed(context, entryName)) {
      return;
    } else {
      addAnalyzed(context, entryName);
    }

    // The map is created even for entries that are not analysed further, so later readers of
    // "dataXmlTypes" find it.
    Map<Long, Type> dataXmlTypes = context.getAttribute("dataXmlTypes");
    if (dataXmlTypes == null) {
      dataXmlTypes = new HashMap<Long, Type>();
      context.setAttribute("dataXmlTypes", dataXmlTypes);
    }

    if (entryName.equals("pagestore/pagestore.xml")) {
      try {
        context.setStatus("Analysing pagestore");
        final byte[] bytes = ExportUtil.readInputStream(inputStream);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        // The false/true flag tells the store analysis whether it is reading the current store or
        // the release store.
        analyseStore(context, Store.Type.PAGESTORE.getName(), xml, false);
      } catch (IOException e) {
        context.log("Error analysing pagestore - " + e, e, true);
      }
    } else if (entryName.equals("release/pagestore/pagestore.xml")) {
      try {
        context.setStatus("Analysing release pagestore");
        final byte[] bytes = ExportUtil.readInputStream(inputStream);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        analyseStore(context, Store.Type.PAGESTORE.getName(), xml, true);
      } catch (IOException e) {
        context.log("Error analysing release pagestore - " + e, e, true);
      }
    }
  }

  @Override
  public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
    // A repeated transfer of the same entry returns without importing again.
    if (alreadyTransferred(context, entryName)) {
      return;
    } else {
      addTransferred(context, entryName);
    }

    if (entryName.equals("pagestore/pagestore.xml")) {
      try {
        context.setStatus("Importing pagestore");
        final byte[] bytes = ExportUtil.readStreamContent(streamContent);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.PAGE_STORE);
        importStore(context, store, xml, false);
      } catch (IOException e) {
        context.log("Error importing pagestore - " + e, e, true);
      }
    } else if (entryName.equals("release/pagestore/pagestore.xml")) {
      try {
        context.setStatus("Importing release pagestore");
        final byte[] bytes = ExportUtil.readStreamContent(streamContent);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.PAGE_STORE);
        // Both variants import into the same page store, and the release flag decides which
        // revision is targeted.
        importStore(context, store, xml, true);
      } catch (IOException e) {
        context.log("Error importing release pagestore - " + e, e, true);
      }
    }
  }
}
