/*
 * Wraps a content-store Dataset as a transfer item, taking its store type, a class-based type icon
 * and the given preview icon at construction.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;

import javax.swing.Icon;

public class DatasetTransferDataItem extends SimpleTransferDataItem<Dataset> {

	public DatasetTransferDataItem(Dataset dataset, Icon previewIcon) {
		super(dataset);

		setStoreType(dataset.getStore().getType());
		setTypeIcon(StoreElementIcons.getSimpleIcon(dataset.getClass()));
		setPreviewIcon(previewIcon);
	}

	@Override
	public String getHeader() {
		// The header is the first value of the entity's identifier; the extract below joins the
		// entity type name and the table template UID with a space.
		return String.valueOf(getData().getEntity().getIdentifier().getValue(0));
	}

	@Override
	public String getExtract() {
		return getData().getEntity().getKeyValue().getEntityTypeName() + ' ' + getData().getTableTemplate().getUid();
	}
}
