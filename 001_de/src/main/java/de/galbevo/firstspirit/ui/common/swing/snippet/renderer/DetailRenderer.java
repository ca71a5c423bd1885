/*
 * Full-size renderer that fills each cell with the model's icon, its highlighted header, its
 * highlighted extract as a description, and a thumbnail.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

public class DetailRenderer<T> extends AbstractSnippetRenderer<T> {
	private final Thumbnails<T> _thumbnails;

	public DetailRenderer(final SpecialistsBroker broker, final SnippetGridModel<T> model) {
		super(broker, model, false);
		// A single Thumbnails helper is built from the model when the renderer is created and is
		// queried on every render.
		_thumbnails = new Thumbnails<T>(model, 43, 34);
	}

	@Override
	protected void setUp(final SnippetPanel snippetPanel, final T item, final Highlights highlights) {
		snippetPanel.setIcon(getModel().getIcon(item));
		snippetPanel.setText(Snippets.highlight(getModel().getHeader(item), highlights));
		snippetPanel.setDescription(Snippets.highlight(getModel().getExtract(item), highlights));
		// The thumbnail is looked up per item from the helper created in the constructor.
		snippetPanel.setThumb(_thumbnails.get(item));
	}
}
