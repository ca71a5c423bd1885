/*
 * Supplies a Boolean column of the extension table, headed by a localized message, whose cells
 * read and write the template extension's replaceable flag.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.extensions;

import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.agency.LocalizationAgent;

/**
 * Mediator for the replaceable boolean column.
 *
 */
public class ReplaceableColumn implements ExtensionColumnMediator {

	private final LocalizationAgent _localizationAgent;

	/**
	 * @param localizationAgent the localization agent
	 */
	public ReplaceableColumn(final LocalizationAgent localizationAgent) {
		this._localizationAgent = localizationAgent;
	}

	@Override
	public Class<?> getType() {
		// Returning Boolean.class makes a JTable render and edit this column as a checkbox.
		return Boolean.class;
	}

	@Override
	public String getColumnName() {
		return _localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.Replaceable");
	}

	@Override
	public Object getValue(final TemplateExtension templateExtension) {
		return templateExtension.isReplaceable();
	}

	@Override
	public void setValue(final TemplateExtension templateExtension, final Object value) {
		// The value is cast to Boolean, so only Boolean values or null may be passed; any other
		// type throws a ClassCastException.
		templateExtension.setReplaceable((Boolean) value);
	}
}
