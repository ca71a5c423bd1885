/*
 * Wraps a FormData value as a transfer item, setting its store type, type icon and preview icon
 * when it is built. Header and extract are worked out on first request and cached in fields, so
 * later calls return the same text. The header joins the tag of each element of the data's form,
 * and the extract renders the form text in the persistency language. Each falls back to the
 * superclass value when it comes out empty.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import javax.swing.ImageIcon;

/**
 * Represents a data transfer item for {@link de.galbevo.firstspirit.forms.FormData}.
 */
public class FormDataTransferDataItem extends SimpleTransferDataItem<FormData> {
	private final Language _persistencyLanguage;

	private String _extract;
	private String _header;

	public FormDataTransferDataItem(final FormData object,
	                                final Language persistencyLanguage,
	                                final Store.Type storeType,
	                                final ImageIcon previewIcon) {
		super(object);
		setStoreType(storeType);
		setTypeIcon(TransferUtil.getTypeIcon(storeType, object));
		setPreviewIcon(previewIcon);
		_persistencyLanguage = persistencyLanguage;
	}

	@Override
	public String getHeader() {
		// A null field means not yet computed; once set, the value is never rebuilt, even if the
		// form data changes later.
		if (_header == null) {
			final StringBuilder result = new StringBuilder();
			for (final GomFormElement form : getData().getForm().forms()) {
				// Each tag is followed by a space, so tags x and y give "x y " with a trailing
				// space.
				result.append(form.getGomElementTag()).append(' ');
			}
			_header = result.toString();
			// An empty result happens when the form has no elements, and the superclass header is
			// used instead.
			if (StringUtil.isEmpty(_header)) {
				_header = super.getHeader();
			}
		}
		return _header;
	}

	@Override
	public String getExtract() {
		if (_extract == null) {
			_extract = FsListUtil.toText(getData().getForm(), getData(), _persistencyLanguage);
			if (StringUtil.isEmpty(_extract)) {
				_extract = super.getExtract();
			}
		}
		return _extract;
	}
}
