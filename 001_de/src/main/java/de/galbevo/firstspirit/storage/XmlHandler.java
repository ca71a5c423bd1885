/*
 * Checks whether a saved store-element file contains a structural XML change and, if so, attaches
 * an XmlChangeDetail to the revision meta data. handle filters by content kind and by six node XML
 * types, then reads the new and old bytes from the wrapper. A missing old version counts as a
 * creation; otherwise both versions are parsed and compared as trees by the recursive equals. It
 * returns true only when a detail was recorded.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * implementation of {@link AbstractChangeHandler}
 */
public class XmlHandler extends AbstractChangeHandler {

	private static final Class<?> LOGGER = XmlHandler.class;

	public XmlHandler() {
		super();
	}

	@Override
	public boolean handle(final ContentMetaData<?> contentMetaData, final ContentWrapper contentWrapper, final ServerStoreManager manager) {
		if (contentMetaData.getType() != ContentMetaData.Type.STOREELEMENT_DATA) {
			return false;
		}
		final Type type = contentWrapper.getFile().getType().getBaseType();

		// Only the six store node XML base types go on; any other file type returns false.
		if (!type.equals(Types.PAGE_STORE_NODE_XML) && !type.equals(Types.CONTENT_STORE_NODE_XML) &&
				!type.equals(Types.MEDIA_STORE_NODE_XML) && !type.equals(Types.SITE_STORE_NODE_XML) &&
				!type.equals(Types.TEMPLATE_STORE_NODE_XML) && !type.equals(Types.GLOBAL_STORE_NODE_XML)) {

			return false;
		}
		try {
			final byte[] newXmlContent = contentWrapper.getByteContent();
			final byte[] oldXmlContent = contentWrapper.getOldByteContent();

			XmlChangeDetail changeDetail = null;

			// Without new content there is nothing to compare, so a warning is logged and no
			// change is reported.
			if (newXmlContent == null || newXmlContent.length <= 0) {
				Logging.logWarning("new xml content string missing " + getDebugIdentifier(contentWrapper), LOGGER);
				return false;
			}
			// Empty or absent old content counts as an initial creation and is always recorded,
			// without comparing.
			if (oldXmlContent == null || oldXmlContent.length <= 0) {
				changeDetail = new XmlChangeDetail();
				if (Logging.isDebugEnabled(LOGGER)) {
					// This parse only feeds the debug message; with debug off the new content is
					// not parsed here.
					final StoreNode newStoreNode = StoreUtil.parse(newXmlContent);
					Logging.logDebug("xml created (initial) " + getDebugIdentifier(contentWrapper) + " - new =" + newStoreNode.getTag() + newStoreNode.getAttributes() + '\'', LOGGER);
				}
			} else {
				final StoreNode newStoreNode = StoreUtil.parse(newXmlContent);
				final StoreNode oldStoreNode = StoreUtil.parse(oldXmlContent);
				// The comparison is structural, so content that parses to the same ids, tags,
				// attributes and child order yields no change detail.
				if (!equals(newStoreNode, oldStoreNode)) {
					changeDetail = new XmlChangeDetail();
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("xml changed " + getDebugIdentifier(contentWrapper) + " - new =" + newStoreNode.getTag() + newStoreNode.getAttributes() + '\'', LOGGER);
					}
				}
			}
			if (changeDetail == null) {
				return false;
			} else {
				contentWrapper.getRevisionMetaData().addStoreElementChangeInfo(((StoreElementContentMetaData) contentMetaData).getContentMetaInfo(), changeDetail);
				return true;
			}
		} catch (IOException e) {
			// A read or parse failure is logged and treated as no change.
			Logging.logError("error checking xml changes for file '" + contentWrapper.getFile() + " - " + e.getMessage(), LOGGER);
		}
		return false;
	}

	private boolean equals(final StoreNode newStoreNode, final StoreNode oldStoreNode) {
		if (newStoreNode.getId() != oldStoreNode.getId()) {
			return false;
		}
		if (!newStoreNode.getTag().equals(oldStoreNode.getTag())) {
			return false;
		}
		final Map<String, String> newAttributes = newStoreNode.getAttributes();
		final Map<String, String> oldAttributes = oldStoreNode.getAttributes();
		if(newAttributes.size() != oldAttributes.size()) {
			return false;
		}
		// The sizes already match, so checking each new key against the old map covers both;
		// Objects.equal lets null values match.
		for (final Map.Entry<String, String> entry : newAttributes.entrySet()) {
			final String oldValue = oldAttributes.get(entry.getKey());
			if (!Objects.equal(entry.getValue(), oldValue)) {
				return false;
			}
		}
		final List<StoreNode> newChilds = newStoreNode.getChilds();
		final List<StoreNode> oldChilds = oldStoreNode.getChilds();

		if(newChilds.size()!= oldChilds.size()) {
			return false;
		}
		// Children are matched by position, so the same children in another order count as a
		// change.
		for(int i = 0; i < newChilds.size(); i++) {
			if(! equals (newChilds.get(i), oldChilds.get(i))) {
				return false;
			}
		}
		return true;
	}

}
