/*
 * Compact renderer that puts only the model's icon and highlighted header in the cell. The item's
 * extract is not drawn in the cell; it is offered as a plain label tooltip instead.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HeadingRenderer<T> extends AbstractSnippetRenderer<T> {
	public HeadingRenderer(final SpecialistsBroker broker, final SnippetGridModel<T> model) {
		super(broker, model, true);
	}

	@Override
	protected void setUp(final SnippetPanel snippetPanel, final T item, final Highlights highlights) {
		snippetPanel.setIcon(getModel().getIcon(item));
		snippetPanel.setText(Snippets.highlight(getModel().getHeader(item), highlights));
	}

	@Override
	public JComponent createToolTip(final T item) {
		String text = getModel().getExtract(item);
		// When StringUtil reports the extract as empty, null is returned, which under the renderer
		// contract means no tooltip.
		if (!StringUtil.isEmpty(text)) {
			return new JLabel(text);
		} else {
			return null;
		}
	}
}
