/*
 * Supplies one Boolean column of the extension table, headed by a localized message, whose cells
 * read and write the template extension's generate-anchor flag.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.extensions;

import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.agency.LocalizationAgent;

/**
 * Mediator for the anchor boolean column
 */
public class AnchorColumn implements ExtensionColumnMediator {

	private final LocalizationAgent _localizationAgent;

	/**
	 * @param localizationAgent the localization agent
	 */
	public AnchorColumn(final LocalizationAgent localizationAgent) {
		this._localizationAgent = localizationAgent;
	}

	@Override
	public Class<?> getType() {
		// Returning Boolean.class makes a JTable render and edit this column as a checkbox.
		return Boolean.class;
	}

	@Override
	public String getColumnName() {
		return _localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.SectionProperties.anchor");
	}

	@Override
	public Object getValue(final TemplateExtension templateExtension) {
		return templateExtension.getGenerateAnchor();
	}

	@Override
	public void setValue(final TemplateExtension templateExtension, final Object value) {
		// The value is cast to Boolean, so the table must hand over Boolean values or null here;
		// anything else throws a ClassCastException.
		templateExtension.setGenerateAnchor((Boolean) value);
	}
}
