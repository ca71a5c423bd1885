/*
 * Turns a change to a store element's outgoing-references file into a ReferencesChangeDetailImpl
 * and records it in the revision meta data. The added and deleted references come from the content
 * meta data itself, not from parsing the file.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;

public class ReferencesHandler extends AbstractChangeHandler {

	// static
	private final static Class<ReferencesHandler> LOGGER = ReferencesHandler.class;

	@Override
	public boolean handle(ContentMetaData<?> contentMetaData, ContentWrapper contentWrapper, ServerStoreManager manager){

		if (contentMetaData.getType() != ContentMetaData.Type.STOREELEMENT_DATA) {
			return false;
		}
		final Type type = contentWrapper.getFile().getType().getBaseType();
		// Only the REFS_OUTGOING_BY_ID file type is handled here; every other type is left to
		// other handlers.
		if (!type.equals(Types.REFS_OUTGOING_BY_ID)) {
			return false;
		}

		// The cast assumes that store element data for this file type is always a
		// ReferencesContentMetaData.
		final ReferencesContentMetaData metaData = (ReferencesContentMetaData) contentMetaData;
		final ReferencesChangeDetailImpl changeDetail = new ReferencesChangeDetailImpl(metaData.getChangedReferences());
		try {
			// The counts in the log message are the lengths of the added and deleted reference
			// arrays.
			Logging.logDebug("References changed " + getDebugIdentifier(contentWrapper) + " - added: " + metaData.getChangedReferences().getAddedRefs().length + ", deleted:" + metaData.getChangedReferences().getDeletedRefs().length, LOGGER);
			contentWrapper.getRevisionMetaData().addStoreElementChangeInfo(metaData.getContentMetaInfo(), changeDetail);
		} catch (IOException e) {
			Logging.logError("Failed adding details for file '" + contentWrapper.getFile() + " - " + e.getMessage(), LOGGER);
		}
		// The file is reported as handled once its type matches; an IOException while recording is
		// only logged.
		return true;

	}


}
