/*
 * Renders a Dataset as field text and an icon. The text joins the display name of the dataset's
 * parent, or of its table template when there is no parent, with the entity's technical id or a
 * localized placeholder. The icon comes from StoreElementIcons.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.gui.FieldRenderer;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;

import javax.swing.Icon;

class DatasetFieldRenderer implements FieldRenderer<Dataset> {
	private SpecialistsBroker _broker;

	DatasetFieldRenderer(final SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public String getText(final Dataset value) {
		// A null value yields an empty string here, and a null icon in getIcon.
		if (value == null) {
			return "";
		}
		return getDisplayName(value);
	}

	@Override
	public String getTooltip(final Dataset value) {
		return null;
	}

	@Override
	public Icon getIcon(final Dataset value) {
		return (value == null) ? null : StoreElementIcons.getIcon(value);
	}

	@Override
	public Icon resolveIcon(final String identifier) {
		return (identifier == null) ? null : StoreElementIcons.getIcon(Dataset.class);
	}

	private String getDisplayName(final Dataset dataset) {
		IDProvider element = dataset.getParent();
		if (element == null) {
			element = dataset.getTableTemplate();
		}
		// Specialists are looked up from the broker on each call. For a technical id of 42, the
		// display-name message receives the source name and "42" as its two arguments.
		final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
		final String sourceName = uiAgent.getDisplayName(element);
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final long entityId = ContentUtil.getTechnicalId(dataset.getEntity());
		final String entityName;
		// A negative technical id is replaced by the localized message for the key global_new.
		if (entityId >= 0) {
			entityName = Long.toString(entityId);
		} else {
			entityName = localizationAgent.getMessage("global_new");
		}

		return localizationAgent.getMessage("fs-resource.gui.ui.gadgets.swing.dataset_DatasetDisplayName", sourceName, entityName);
	}
}
