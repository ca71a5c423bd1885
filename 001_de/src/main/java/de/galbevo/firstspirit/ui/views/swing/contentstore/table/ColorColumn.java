/*
 * Supplies a fixed 16-pixel, non-resizable status column whose cell shows a colour for each
 * dataset, with a localized tooltip and order label read through the broker's LocalizationAgent.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Color;

import javax.swing.table.TableColumn;

class ColorColumn implements Column<RenderableValue>, ToolTipProviding {

	private static final Color COLOR_CHANGED = Color.red;

	private final SpecialistsBroker _broker;

	public ColorColumn(SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public Class<RenderableValue> getValueType() {
		return RenderableValue.class;
	}

	@Override
	public ColorValue getValue(Dataset dataset) {
		return new ColorValue(getColor(dataset));
	}

	/**
	 * A workflow colour wins; otherwise a released dataset gets null (no colour) and an unreleased
	 * one gets red.
	 */
	private Color getColor(Dataset dataset) {
		// try to get color from a workflow
		Color workflowColor = dataset.getColor();
		if (workflowColor != null) {
			return workflowColor;
		}

		// use standard color for changed datasets
		return dataset.isReleased() ? null : COLOR_CHANGED;
	}

	@Override
	public String getDisplayName() {
		// The header caption is empty; getToolTip supplies the localized heading instead.
		return null;
	}

	@Override
	public String getToolTip() {
		return _broker.<LocalizationAgent>requireSpecialist(LocalizationAgent.TYPE)
				.getMessage("de.galbevo.firstspirit.client_StatusHeading");
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public String getAttributeName() {
		// Fixed key, also used as the order attribute name in getAttribute.
		return "wf col";
	}
	
	@Override
	public OrderAttribute getAttribute() {
		return OrderAttribute.on(getAttributeName(), _broker.<LocalizationAgent>requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_StatusHeading"));
	}
	
	@Override
	public void setUp(final TableColumn tableColumn) {
		// Min, preferred and max all equal 16, so the column stays a narrow colour strip.
		tableColumn.setMinWidth(16);
		tableColumn.setPreferredWidth(16);
		tableColumn.setMaxWidth(16);
		tableColumn.setResizable(false);
	}
}
