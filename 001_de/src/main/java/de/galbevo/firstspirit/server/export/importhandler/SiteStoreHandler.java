/*
 * Handles the site store XML of an export in two passes: analyse reads the working or release
 * sitestore and hands it to analyseStore, and transfer later imports it into the site store
 * through importStore. Repeat handling of an entry name in either pass is guarded by
 * alreadyAnalyzed/addAnalyzed and alreadyTransferred/addTransferred. While elements are adjusted,
 * adjustElement folds the start page and start menu attributes into a single startnodeid.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.io.IOException;
import java.io.InputStream;

public class SiteStoreHandler extends AbstractStoreHandler {

	@Override
	public boolean accept(final String entryName) {
		// Accepts any path ending in "/sitestore.xml", but analyse and transfer act only on the
		// two exact paths below; other matching entries are marked and then ignored.
		return entryName.endsWith("/sitestore.xml");
	}

	@Override
	public Store.Type getStoreType() {
		return Store.Type.SITESTORE;
	}

	/**
	 * {@inheritDoc} - Adds no new logic.
	 */
	@Override
	public void analyseElement(final ImportContext context, final StoreElementDTO elementDTO, final boolean release) {
		defaultAnalyse(context, elementDTO, release);
	}

	/**
	 * {@inheritDoc} - Modifies the startnodeid attributes if needed.
	 */
	@Override
	public void adjustElement(final ImportContext context, final long oldId, final StoreElementDTO elementDTO, final boolean release) {
		defaultAdjust(context, oldId, elementDTO, release);
		final StoreNode node = elementDTO.getNode();
		// Both attributes fold into startnodeid, and startmenueid is written second, so it wins
		// when both are set: startpageid="5" with startmenueid="9" gives startnodeid="9". Empty
		// values are not copied, and both attributes are removed either way.
		if (node.getTag().equals("SITESTORE") || node.getTag().equals("SITENODE")) {
			final String startpageid = node.getAttribute("startpageid");
			if (startpageid != null && startpageid.length() > 0) {
				node.setAttribute("startnodeid", startpageid);
			}
			final String startmenueid = node.getAttribute("startmenueid");
			if (startmenueid != null && startmenueid.length() > 0) {
				node.setAttribute("startnodeid", startmenueid);
			}
			node.removeAttribute("startpageid");
			node.removeAttribute("startmenueid");
		}
	}

	@Override
	public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
		if (alreadyAnalyzed(context, entryName)) {
			return;
		}
		// The entry is marked before parsing, so one that fails here is not analysed again.
		addAnalyzed(context, entryName);
		if (entryName.equals("sitestore/sitestore.xml")) {
			try {
				context.setStatus("Analysing sitestore");
				final byte[] bytes = ExportUtil.readInputStream(inputStream);
				// The charset is taken from the bytes themselves via XmlUtilities.getEncoding
				// rather than fixed.
				final String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
				// false marks the working store; the release branch passes true.
				analyseStore(context, Store.Type.SITESTORE.getName(), xml, false);
			} catch (final IOException e) {
				context.log("Error analysing sitestore - " + e, e, true);
			}
		} else if (entryName.equals("release/sitestore/sitestore.xml")) {
			try {
				context.setStatus("Analysing release sitestore");
				final byte[] bytes = ExportUtil.readInputStream(inputStream);
				final String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
				analyseStore(context, Store.Type.SITESTORE.getName(), xml, true);
			} catch (final IOException e) {
				context.log("Error analysing release sitestore - " + e, e, true);
			}
		}
	}

	@Override
	public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
		if (alreadyTransferred(context, entryName)) {
			return;
		}
		// The entry is marked before importing, so a failed import is not retried under the same
		// entry name.
		addTransferred(context, entryName);
		if (entryName.equals("sitestore/sitestore.xml")) {
			try {
				context.setStatus("Importing sitestore");
				final byte[] bytes = ExportUtil.readStreamContent(streamContent);
				final String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
				final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.SITE_STORE);
				importStore(context, store, xml, false);
			} catch (final IOException e) {
				context.log("Error importing sitestore - " + e, e, true);
			}
		} else if (entryName.equals("release/sitestore/sitestore.xml")) {
			try {
				context.setStatus("Importing release sitestore");
				final byte[] bytes = ExportUtil.readStreamContent(streamContent);
				final String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
				final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.SITE_STORE);
				importStore(context, store, xml, true);
			} catch (final IOException e) {
				context.log("Error importing release sitestore - " + e, e, true);
			}
		}
	}
}
