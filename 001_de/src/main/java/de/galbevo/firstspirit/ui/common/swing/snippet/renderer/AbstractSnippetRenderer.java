/*
 * Base cell renderer that reuses one SnippetPanel, wrapped in one ColorBarPanel, for every item.
 * Each render call resets the panel and then applies the bar colour, background, font style, text
 * colour, corner colour, focus and drop indicator. After that the subclass hook fills in the item
 * content, and the same wrapper instance is returned. Because that instance is shared, a caller
 * must finish with it before the next render call. The inner panel can also paint a translucent
 * overlay with a marker showing where a drop would land.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropIndicator;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;

public abstract class AbstractSnippetRenderer<T> implements SnippetRenderer<T> {
	private final SnippetGridModel<T> _model;
	private final DropTargetSnippetPanel _snippetPanel;
	private final ColorBarPanel _colorBarPanel;

	public AbstractSnippetRenderer(final SpecialistsBroker broker, final SnippetGridModel<T> model, final boolean compact) {
		_model = model;
		_snippetPanel = new DropTargetSnippetPanel(broker, compact);
		_colorBarPanel = new ColorBarPanel(_snippetPanel);
		// A one-pixel bottom border, coloured from the look-and-feel key, separates stacked cells.
		_colorBarPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")));
	}

	protected SnippetGridModel<T> getModel() {
		return _model;
	}

	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public int getHeight() {
		// The cell height follows the wrapper's preferred size, so it depends on the content of
		// the current panel.
		return _colorBarPanel.getPreferredSize().height;
	}

	@Override
	public boolean isDropIndicatorRendering() {
		return true;
	}

	@Override
	public JComponent render(final T item, final boolean selected, final boolean hasFocus, final boolean mouseOver, final boolean dragEnabled, final DropIndicator dropIndicator, final Highlights highlights) {
		_colorBarPanel.setColor(Snippets.getBarColor(_model, item));

		// The panel is reset before any per-item setters run, so those setters apply to the reset
		// state.
		_snippetPanel.reset();

		final Color background = Snippets.getBackground(selected, mouseOver, highlights.getColor());

		_snippetPanel.setTextFontStyle(_model.getFontStyle(item));
		final Color foreground = _model.getForeground(item);
		// The text colour is only changed when the model supplies one; otherwise the panel keeps
		// whatever reset left.
		if (foreground != null) {
			_snippetPanel.setTextColor(foreground);
		}

		_snippetPanel.setBackgroundColor(background);
		_colorBarPanel.setBackground(background);
		_snippetPanel.setCornerColor(_model.getCornerColor(item));
		_snippetPanel.setFocused(hasFocus);
		_snippetPanel.setDropIndicator(dropIndicator);

		// The subclass hook runs after the shared state is applied, so it can add item content on
		// top of it.
		setUp(_snippetPanel, item, highlights);

		// The grip icon appears only while the mouse is over the cell and dragging is enabled.
		_colorBarPanel.setDragIndicatorVisible(mouseOver && dragEnabled);

		return _colorBarPanel;
	}

	protected abstract void setUp(SnippetPanel snippetPanel, T item, Highlights highlights);

	@Override
	public JComponent createToolTip(final T item) {
		return null;
	}

	private static class DropTargetSnippetPanel extends SnippetPanel {

		private DropIndicator _dropIndicator;

		DropTargetSnippetPanel(final SpecialistsBroker broker, final boolean compact) {
			// The compact flag is inverted before it is passed to the SnippetPanel constructor.
			super(broker, !compact);
		}

		public void setDropIndicator(final DropIndicator dropIndicator) {
			_dropIndicator = dropIndicator;
		}

		@Override
		public void paint(final Graphics g) {
			super.paint(g);
			// The field is read once into a local, so all checks below see the same value.
			final DropIndicator dropIndicator = _dropIndicator;
			// NONE paints nothing beyond the normal content.
			if (dropIndicator != DropIndicator.NONE) {
				// Painting happens on a copy of the graphics, so the hint and stroke changes do
				// not leak to the caller. The copy is disposed at the end.
				final Graphics2D g2 = (Graphics2D) g.create();
				final int x = 0;
				final int y = 0;
				final int width = getWidth();
				final int height = getHeight();

				final Color color = g2.getColor();
				// The white fill has an alpha of 200 out of 255 and dims the content underneath
				// the marker.
				g2.setColor(new Color(255, 255, 255, 200));
				g2.fillRect(0, 0, width, height);
				g2.setColor(color);

				g2.setColor(FsColors.Generic.BLACKBERRY);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if (dropIndicator == DropIndicator.AFTER) {
					// AFTER: a small triangle spanning x 7 to 15 sits just above a 2-pixel bar
					// along the bottom edge.
					g2.fillPolygon(new int[]{x + 7, x + 15, x + 11}, new int[]{y + height - 7, y + height - 7, y + height - 3}, 3);
					g2.fillRect(x, y + height - 2, width, 2);
				} else if (dropIndicator == DropIndicator.REPLACE) {
					final Stroke stroke = g2.getStroke();
					g2.setStroke(new BasicStroke(2f));
					// REPLACE: the outline is drawn at width - 1 and height - 1 so the 2-pixel
					// stroke stays inside the cell. The icon is centred; for example, a width of
					// 200 and an icon width of 16 put it at x = 92.
					g2.drawRect(x, y, width - 1, height - 1);
					g2.setStroke(stroke);
					final ImageIcon image = IconLibrary.listsGadgetsDropReplace;
					g2.drawImage(image.getImage(),
							x + (width - image.getIconWidth()) / 2,
							y + (height - image.getIconHeight()) / 2,
							null);
				} else {
					// Any other indicator draws the bar along the top edge with the triangle
					// pointing upward.
					g2.fillRect(x, y, width, 2);
					g2.fillPolygon(new int[]{x + 7, x + 15, x + 11}, new int[]{y + 7, y + 7, y + 3}, 3);
				}
				g2.dispose();
			}
		}
	}
}
