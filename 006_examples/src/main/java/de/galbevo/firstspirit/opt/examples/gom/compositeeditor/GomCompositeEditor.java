/*
 * Describes the composite form element in the template under the CMS_INPUT_COMPOSITE_EDITOR tag.
 * It carries a maximum row count for the text area and an embedded GomCombobox.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox.GomCombobox;

public class GomCompositeEditor extends AbstractGomFormElement {
	public static final String TAG = "CMS_INPUT_COMPOSITE_EDITOR";

	private PositiveInteger _maxRows;
	private GomCombobox _combobox;

	public GomCompositeEditor() {
		// Defaults to 10 rows and builds the embedded combobox eagerly through getCombobox.
		_maxRows = PositiveInteger.valueOf(10);

		getCombobox();
	}

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@Override
	public void verify() throws IllegalStateException {
		super.verify();
	}

	@GomDoc(description = "Maximum number of textarea rows.", since = "4.0")
	public PositiveInteger getMaxRows() {
		return _maxRows;
	}

	@GomDoc(description = "Set the maximum number of textarea rows.", since = "4.0")
	public void setMaxRows(PositiveInteger maxRows) {
		_maxRows = maxRows;
	}

	@GomDoc(description = "Get the embedded GomCombox (AbstractGomCombobox)", since = "4.1")
	public GomCombobox getCombobox() {
		// Creates a combobox named "Embedded ComboBox" with id 1 whenever none is set, so this
		// never returns null, even after setCombobox(null).
		if (_combobox == null) {

			_combobox = new GomCombobox("Embedded ComboBox", 1);
		}
		return _combobox;
	}

	public void setCombobox(GomCombobox combobox) {
		_combobox = combobox;
	}
}
