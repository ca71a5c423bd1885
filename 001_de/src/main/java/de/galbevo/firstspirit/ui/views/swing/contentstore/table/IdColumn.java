/*
 * Shows each dataset's technical id as a right-aligned number, labelled with the localized
 * global_Id message, and sortable under the fixed name fs_id.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;

import javax.swing.table.TableColumn;

class IdColumn implements Column<RenderableValue> {

	private final String _displayName;

	IdColumn(LocalizationAgent localizationAgent) {
		// Looked up once, so a later change of display language does not alter this header.
		_displayName = localizationAgent.getMessage("global_Id");
	}

	@Override
	public Class<RenderableValue> getValueType() {
		return RenderableValue.class;
	}

	@Override
	public RenderableValue getValue(Dataset dataset) {
		return new LongValue(ContentUtil.getTechnicalId(dataset.getEntity()));
	}

	@Override
	public String getDisplayName() {
		return _displayName;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public String getAttributeName() {
		return "fs_id";
	}
	
	@Override
	public OrderAttribute getAttribute() {
		return OrderAttribute.on(getAttributeName(), getDisplayName());
	}
	
	@Override
	public void setUp(final TableColumn tableColumn) {
		// Only the preferred width is set, so the user can still resize the column.
		tableColumn.setPreferredWidth(58);
	}
}
