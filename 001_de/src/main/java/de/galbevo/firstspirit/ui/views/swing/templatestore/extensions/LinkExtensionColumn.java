/*
 * Supplies a String column of the extension table, headed by a localized message, whose cells read
 * and write the template extension's link extension value.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.extensions;

import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.agency.LocalizationAgent;

/**
 * The column mediator for link extensions.
 *
 */
public class LinkExtensionColumn implements ExtensionColumnMediator {

	private final LocalizationAgent _localizationAgent;

	/**
	 * @param localizationAgent the localization agent
	 */
	public LinkExtensionColumn(final LocalizationAgent localizationAgent) {
		this._localizationAgent = localizationAgent;
	}

	@Override
	public Class<?> getType() {
		// Returning String.class lets the table edit this column as plain text.
		return String.class;
	}

	@Override
	public String getColumnName() {
		return _localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.LinkExt");
	}

	@Override
	public Object getValue(final TemplateExtension templateExtension) {
		return templateExtension.getLinkExtension();
	}

	@Override
	public void setValue(final TemplateExtension templateExtension, final Object value) {
		// The value is cast to String, so the table must hand over Strings or null; any other type
		// throws a ClassCastException.
		templateExtension.setLinkExtension((String) value);
	}
}
