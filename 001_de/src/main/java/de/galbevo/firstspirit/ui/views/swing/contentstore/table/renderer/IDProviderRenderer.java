/*
 * Shows an IDProvider in a JLabel, either as an icon or as a display name. The name comes from the
 * label factory in the context's persistency language. If the factory yields no usable name, the
 * element's snippet header is used instead. getComponent runs last and chooses the final layout:
 * an icon suppresses the text and is centred vertically, while text alone is aligned to the top.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Renderer to display an {@link IDProvider}.
 */
public class IDProviderRenderer implements Renderer {
	private final RenderContext _context;
	private final JLabel _label;

	/**
	 * Creates a new ID provider renderer.
	 */
	IDProviderRenderer(final RenderContext context) {
		_context = context;
		_label = new JLabel();
		_label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
	}

	/**
	 * Sets the icon to be rendered.
	 * @param value the icon
	 */
	public void setIcon(final Icon value) {
		_label.setIcon(value);
		// Icons are centred horizontally, and reset is what restores left alignment for text
		// cells.
		_label.setHorizontalAlignment(SwingConstants.CENTER);
	}

	/**
	 * Sets the element to be rendered.
	 * @param element the element
	 * @param labelFactory the element label factory
	 */
	public void setElement(final IDProvider element, final LabelFactory<? extends Label> labelFactory) {
		if (element != null) {
			String displayName = null;
			if (labelFactory != null) {
				final Label label = labelFactory.create(element);
				if (label != null) {
					displayName = label.getLabel(_context.getPersistencyLanguage());
				}
			}
			// Fallback when StringUtil.isVoid accepts the name, including when no factory or label
			// produced one. The snippet provider comes from the broker's SnippetAgent specialist.
			if (StringUtil.isVoid(displayName)) {
				final SnippetProvider snippetProvider = _context.getBroker().requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
				displayName = snippetProvider.getHeader(_context.getPersistencyLanguage());
			}
			_label.setText(displayName);
		} else {
			_label.setText("");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// Restores the alignment that setIcon changes, so a shared instance does not carry
		// centring over into the next text cell.
		_label.setHorizontalAlignment(SwingConstants.LEFT);
		_label.setIcon(null);
		_label.setText(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		// If an icon is set, any text is dropped, so setting both an icon and an element still
		// renders only the icon.
		if (_label.getIcon() != null) {
			_label.setText(null);
			_label.setVerticalAlignment(SwingConstants.CENTER);
		} else {
			_label.setVerticalAlignment(SwingConstants.TOP);
		}
		return _label;
	}
}
