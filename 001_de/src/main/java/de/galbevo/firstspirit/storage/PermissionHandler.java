/*
 * Detects permission changes on store node XML files by comparing the "perm" attribute in the
 * previous and current XML text. When the attribute differs, it records a
 * PermissionChangeDetailImpl in the revision meta data. handle returns true only when such a
 * detail was recorded. It returns false for data that is not store element data, for file types
 * other than the six node XML types, for empty new content, when nothing changed, and on
 * IOException.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.PermissionChangeDetail.ChangeFlag;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Detects permission changes in the store node xml files.
 */
public class PermissionHandler extends AbstractChangeHandler {

	// static

	private static final Class<PermissionHandler> LOGGER = PermissionHandler.class;

	// methods members

	@Override
	public boolean handle(ContentMetaData<?> contentMetaData, ContentWrapper contentWrapper, ServerStoreManager manager) {
		// The later cast to StoreElementContentMetaData is reached only after this check.
		if (contentMetaData.getType() != ContentMetaData.Type.STOREELEMENT_DATA) {
			return false;
		}
		final Type type = contentWrapper.getFile().getType().getBaseType();
		// Only the node XML of the page, content, media, site, template and global stores carries
		// the perm attribute handled here.
		if (!type.equals(Types.PAGE_STORE_NODE_XML)
				&& !type.equals(Types.CONTENT_STORE_NODE_XML)
				&& !type.equals(Types.MEDIA_STORE_NODE_XML)
				&& !type.equals(Types.SITE_STORE_NODE_XML)
				&& !type.equals(Types.TEMPLATE_STORE_NODE_XML)
				&& !type.equals(Types.GLOBAL_STORE_NODE_XML)) {
			return false;
		}

		try {
			final String newXmlContent = contentWrapper.getStringContent();
			final String oldXmlContent = contentWrapper.getOldStringContent();

			PermissionChangeDetailImpl changeDetail = null;

			String oldPermAttr = null;
			String newPermAttr = null;

			// Without new XML there is nothing to parse, so the file is skipped with a warning
			// rather than being treated as a removal.
			if ((newXmlContent == null) || (newXmlContent.length() <= 0)) {
				Logging.logWarning("new xml content string missing " + getDebugIdentifier(contentWrapper), LOGGER);
				return false;
			}
			final StoreNode storeNode = StoreUtil.parse(newXmlContent);
			// An empty perm attribute is treated the same as a missing one throughout the
			// comparisons below.
			newPermAttr = storeNode.getAttribute("perm");

			// no old xml content: the element has no previous state
			if ((oldXmlContent == null) || (oldXmlContent.length() <= 0)) {
				// new element
				if ((newPermAttr != null) && (newPermAttr.length() > 0)) {
					Logging.logDebug("permission created (initial) " + getDebugIdentifier(contentWrapper) + " - new perm=" + newPermAttr + '\'', LOGGER);
					// Example: a new element whose XML has a non-empty perm value gets DEFINED; if
					// it has none, no detail is created.
					changeDetail = new PermissionChangeDetailImpl(ChangeFlag.DEFINED);
				}
			} else {
				final StoreNode oldNode = StoreUtil.parse(oldXmlContent);
				oldPermAttr = oldNode.getAttribute("perm");
				if (oldPermAttr != null && oldPermAttr.length() > 0) {
					// old and new permission present
					if (newPermAttr != null && newPermAttr.length() > 0) {
						// This message is logged before the values are compared, so equal old and
						// new values still log it but create no detail.
						Logging.logDebug("permission changed " + getDebugIdentifier(contentWrapper) + " - old-perm= " + oldPermAttr + ", new-perm=" + newPermAttr + '\'', LOGGER);
						if (!newPermAttr.equals(oldPermAttr)) {
							changeDetail = new PermissionChangeDetailImpl(ChangeFlag.CHANGED);
						}
					} else {
						// old permission present, new one missing -> removed
						Logging.logDebug("permission removed " + getDebugIdentifier(contentWrapper) + " - old-perm= " + oldPermAttr, LOGGER);
						// Old value non-empty and new value null or empty gives REMOVED.
						changeDetail = new PermissionChangeDetailImpl(ChangeFlag.REMOVED);
					}
				} else {
					if ((newPermAttr != null) && (newPermAttr.length() > 0)) {
						// permission newly defined
						Logging.logDebug("permission created " + getDebugIdentifier(contentWrapper) + " - new perm=" + newPermAttr + '\'', LOGGER);
						changeDetail = new PermissionChangeDetailImpl(ChangeFlag.DEFINED);
					}
				}
			}

			// Example: if the old and new perm are both "x", the detail stays null and the file
			// counts as not handled.
			if (changeDetail == null) {
				return false;
			}
			contentWrapper.getRevisionMetaData().addStoreElementChangeInfo(((StoreElementContentMetaData) contentMetaData).getContentMetaInfo(), changeDetail);
			return true;
		} catch (IOException e) {
			// Covers failures both while reading either content string and while recording the
			// detail; either way the method returns false.
			Logging.logError("error checking permission changes for file '" + contentWrapper.getFile() + " - " + e.getMessage(), LOGGER);
		}
		return false;
	}


}
