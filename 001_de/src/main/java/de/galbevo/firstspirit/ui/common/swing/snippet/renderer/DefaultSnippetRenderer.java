/*
 * Compact renderer that shows only String.valueOf of the item, with search highlights applied. A
 * null item therefore renders as the text "null". It sets no icon, description or thumbnail.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

public class DefaultSnippetRenderer<T> extends AbstractSnippetRenderer<T> {
	public DefaultSnippetRenderer(final SpecialistsBroker broker, final SnippetGridModel<T> model) {
		super(broker, model, true);
	}

	@Override
	protected void setUp(final SnippetPanel snippetPanel, final T item, final Highlights highlights) {
		// The text goes through Snippets.highlight, so matches of the highlight pattern are
		// wrapped in highlight spans before display.
		snippetPanel.setText(Snippets.highlight(String.valueOf(item), highlights));
	}
}
