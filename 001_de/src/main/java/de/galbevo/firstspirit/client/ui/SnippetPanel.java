/*
 * Builds a Swing renderer cell laid out by a four-column TableLayout: an icon, a bold text label
 * with an optional grey description line beneath it, a strip of action buttons, and an optional
 * thumbnail on the right. Callers reuse one instance by calling reset() and then the setters for
 * each rendered value. Thumbnails for media and preview providers are looked up through Images and
 * kept in a per-panel cache, where EMPTY_ICON records a lookup that found nothing. paintComponent
 * adds a coloured corner triangle and a focus outline, and the nested labels fade out text that
 * overflows their width.
 */
package de.galbevo.firstspirit.client.ui;

import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.Snippets;
import org.apache.commons.lang.StringEscapeUtils;

import info.clearthought.layout.TableLayout;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A layout panel which can be used to create renderer components for lists and trees.
 */
public class SnippetPanel extends JPanel {
	public static final int ICON_WIDTH = 50;
	/**
	 * Marker stored in the icon cache for elements whose lookup returned null, so the miss is
	 * remembered and not asked again; getThumbnail compares it by identity.
	 */
	public static final Icon EMPTY_ICON = new ImageIcon();

	/**
	 * Keyed by the IDProvider element (media or preview provider); values are thumbnails or
	 * EMPTY_ICON.
	 */
	protected Cache<Object, Icon> _iconCache;

	private final SpecialistsBroker _broker;
	private final JLabel _icon;
	private final JLabel _textLabel;
	private final JLabel _description;
	private final JPanel _actionsPanel;
	private ThumbLabel _thumb;
	/**
	 * Maps each added Action to its button, so an action is never added twice and its button can
	 * later be hidden, shown or removed.
	 */
	private final Map<Action, ActionButton> _actions;

	private boolean _hasFocus;
	private Color _cornerColor;

	public SnippetPanel(final SpecialistsBroker broker, final boolean complete) {
		// The public constructor fixes the thumbnail cache at 30 entries.
		this(broker, complete, 30);
	}

	/**
	 * complete selects two 20 px rows (text above description) plus a thumbnail column, instead of
	 * a single 22 px row with no description and no thumbnail; in the single-row form _thumb stays
	 * null, which turns every thumbnail setter into a no-op.
	 */
	private SnippetPanel(final SpecialistsBroker broker, final boolean complete, final int iconCacheSize) {
		enableInputMethods(false);
		final double[] rows = complete ? new double[]{20.0, 20.0} : new double[]{22.0};
		// icon, text, actions, thumb
		final double[][] size = {{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED}, rows};

		final TableLayout table = new TableLayout(size);
		setLayout(table);

		_actions = new ConcurrentHashMap<Action, ActionButton>();
		_iconCache = Cache.Factory.create(iconCacheSize, false);
		_broker = broker;

		_icon = new JLabel();
		_icon.setHorizontalAlignment(SwingConstants.CENTER);
		if (complete) {
			// In two-row mode the icon spans both rows, the constraint reading column 0 row 0 to
			// column 0 row 1.
			add(_icon, "0, 0, 0, 1");
		} else {
			add(_icon, "0, 0");
		}

		_textLabel = new RendererLabel();
		if (complete) {
			_textLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		}
		add(_textLabel, "1, 0");

		_description = new RendererLabel();
		_description.setVerticalAlignment(SwingConstants.TOP);
		_description.setForeground(UIManager.getColor("textInactiveText"));
		if (complete) {
			add(_description, "1, 1");
		}

		// GridLayout(1, 0) keeps all buttons in one row, adding a column per button.
		_actionsPanel = new JPanel(new GridLayout(1, 0));
		_actionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		add(_actionsPanel, "2, 0, 2, 1");

		if (complete) {
			_thumb = new ThumbLabel();
			// Hidden until setThumb receives an icon with positive width and height.
			_thumb.setVisible(false);
			add(_thumb, "3, 0, 3, 1");
		}
	}

	public SpecialistsBroker getBroker() {
		return _broker;
	}

	/**
	 * Clears every per-value setting so a reused renderer shows nothing from the previous value;
	 * action buttons are left untouched.
	 */
	public void reset() {
		setText(" ");
		setDescription(null);
		setIcon(null);
		setThumb((Media) null);
		setThumbWidth(ICON_WIDTH);
		setForeground(Color.black);
		setBackgroundColor(null);
		setCornerColor(null);
		setFocused(false);
	}

	public void setIcon(final Icon icon) {
		_icon.setIcon(icon);
	}

	public void setIconWidth(final int width) {
		// Keeps the current preferred height and overrides only the width.
		_icon.setPreferredSize(new Dimension(width, _icon.getPreferredSize().height));
	}

	public void setStoreType(final Store.Type storeType) {
		// The font colour comes from GUIResources for the store type; a null result falls back to
		// black in setTextColor.
		setTextColor(GUIResources.getColor(storeType, "font"));
	}

	public void setTextColor(final Color color) {
		_textLabel.setForeground(color != null ? color : Color.black);
	}

	public void setText(final String text) {
		// Wraps the text in bold, non-wrapping HTML; the text is inserted as given, so markup
		// inside it is rendered by the label.
		_textLabel.setText("<html><span style=\"white-space: nowrap;\"><b>" + text + "</b>");
		// A minimum width of 1 lets TableLayout shrink the FILL column below the text's width,
		// where RendererLabel then fades the overflow.
		_textLabel.setMinimumSize(new Dimension(1, _textLabel.getMinimumSize().height));
	}

	public void setTextFontStyle(int fontStyle) {
		// A style with neither the BOLD nor the ITALIC bit is reduced to plain before deriving the
		// font; e.g. 4 becomes 0, while 3 stays bold italic.
		if ((fontStyle & Font.BOLD) == 0 && (fontStyle & Font.ITALIC) == 0) {
			fontStyle = 0;
		}
		_textLabel.setFont(_textLabel.getFont().deriveFont(fontStyle));
	}

	public void setDescription(final String description) {
		if (description != null) {
			// Text that already starts with "<html" is HTML-escaped, so its markup shows as
			// literal characters after the new prefix; other text keeps its markup except every
			// "<br>", which is removed so the description stays on one line.
			if (description.startsWith("<html")) {
				_description.setText("<html><span align=\"top\" style=\"vertical-align:top; white-space: nowrap;\">" + StringEscapeUtils.escapeHtml(description));
			} else {
				_description.setText("<html><span align=\"top\" style=\"vertical-align:top; white-space: nowrap;\">" + description.replaceAll("<br>", ""));
			}
		} else {
			_description.setText("");
		}
		_description.setMinimumSize(new Dimension(1, _description.getMinimumSize().height));
	}

	public void setThumb(final Image<?> image) {
		if (image != null) {
			// Image hands over its content through this consumer: an icon, a media element or a
			// URL each go to the matching setThumb overload, a URL first being turned into an icon
			// by Images.createIconFromUrl.
			image.supply(new Image.Consumer<Void>() {
				public Void consume(final Icon icon) {
					setThumb(icon);
					return null;
				}

				public Void consume(final Media media) {
					setThumb(media);
					return null;
				}

				public Void consume(final String url) {
					setThumb(Images.createIconFromUrl(url));
					return null;
				}
			});
		} else {
			setThumb((Icon) null);
		}
	}

	public void setThumb(final Media media) {
		if (media != null) {
			// The broker's UIAgent specialist supplies the display language for the thumbnail
			// lookup.
			final Icon icon = getThumbnail(media, getBroker().requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
			setThumb(icon);
		} else {
			setThumb((Icon) null);
		}
	}

	public void setThumb(final Icon thumb) {
		if (_thumb != null) {
			// Only an icon with positive width and height keeps the thumb label in the panel;
			// anything else removes and hides it, so the column takes no space. Adding an existing
			// child again first detaches it, so repeated calls do not duplicate it.
			if ((thumb != null) && (thumb.getIconHeight() > 0) && (thumb.getIconWidth() > 0)) {
				add(_thumb, "3, 0, 3, 1");
			} else {
				remove(_thumb);
			}
			_thumb.setIcon(thumb);
			_thumb.setVisible(thumb != null && thumb.getIconWidth() > 0 && thumb.getIconHeight() > 0);
		}
	}

	public void setPreviewImageProvider(final PreviewImageProvider previewImageProvider) {
		if (previewImageProvider != null) {
			// Preview thumbnails are looked up with a null language.
			final Icon thumb = getThumbnail(previewImageProvider, null);
			setThumb(thumb);
		} else {
			setThumb((Icon) null);
		}
	}

	public void setThumbWidth(final int thumbWidth) {
		if (_thumb != null) {
			_thumb.setWidth(thumbWidth);
		}
	}

	public void addActionIfAbsent(final Action action) {
		// Buttons appear in the order their actions were first added.
		if (!_actions.containsKey(action)) {
			final ActionButton button = new ActionButton(action);
			_actions.put(action, button);
			_actionsPanel.add(button);
		}
	}

	public void removeAction(final Action action) {
		if (action != null) {
			final ActionButton remove = _actions.remove(action);
			if (remove != null) {
				_actionsPanel.remove(remove);
				_actionsPanel.validate();
			}
		}
	}

	/**
	 * Hiding also detaches the button so the grid closes the gap; showing re-attaches it at the
	 * end, which can change the button order.
	 */
	public void setActionVisible(final Action action, final boolean visible) {
		final ActionButton actionButton = _actions.get(action);
		if (actionButton != null) {
			actionButton.setVisible(visible);
			if (visible) {
				_actionsPanel.add(actionButton);
			} else {
				_actionsPanel.remove(actionButton);
			}
			_actionsPanel.validate();
		}
	}

	public void setActionsVisible(final boolean visible) {
		for (final Map.Entry<Action, ActionButton> actionActionButtonEntry : _actions.entrySet()) {
			setActionVisible(actionActionButtonEntry.getKey(), visible);
		}
		_actionsPanel.validate();
	}

	public void clearActions() {
		// Clears the map and the panel together, so later addActionIfAbsent calls create fresh
		// buttons.
		_actions.clear();
		_actionsPanel.removeAll();
	}

	/**
	 * Three outcomes: a cached EMPTY_ICON yields null; a cached icon is returned as is; otherwise
	 * Images.getIcon is asked once and its result, or EMPTY_ICON for null, is cached. Without a
	 * thumb label (single-row mode) nothing is looked up.
	 */
	private Icon getThumbnail(final IDProvider element, final Language language) {
		if (_thumb == null) {
			return null;
		} else {
			Icon result = _iconCache.get(element);
			if (result == EMPTY_ICON) {
				return null;
			}
			if (result != null) {
				return result;
			}

			result = Images.getIcon(element, language);
			_iconCache.set(element, result != null ? result : EMPTY_ICON);
			return result;
		}
	}

	public void setBackgroundColor(final Color backgroundColor) {
		setBackground(backgroundColor);
		// Opaque only with a colour, so a null background leaves the area behind the panel
		// visible.
		setOpaque(backgroundColor != null);
	}

	public void setCornerColor(final Color cornerColor) {
		_cornerColor = cornerColor;
	}

	public void setFocused(final boolean hasFocus) {
		_hasFocus = hasFocus;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The description has a parent only in two-row mode, which gets a larger corner triangle:
		// 15 px instead of 8 px.
		final int cornerSize = _description.getParent() != null ? 15 : 8;
		if (_cornerColor != null) {
			g2.setColor(_cornerColor);
			// Right triangle with its legs along the top and left edges, corners at (1,1),
			// (cornerSize,1) and (1,cornerSize).
			g2.fillPolygon(new int[]{1, cornerSize, 1}, new int[]{1, 1, cornerSize}, 3);
		}

		if (_hasFocus) {
			int width = getWidth();
			if (_thumb != null && _thumb.isVisible()) {
				// The outline ends at the thumbnail's left edge; e.g. panel width 300 with a 50 px
				// thumb puts the right side at x = 248.
				width -= _thumb.getWidth();
			}
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
			g2.setColor(Snippets.FOCUS_COLOR);
			g2.setStroke(Snippets.FOCUS_STROKE);
			final Polygon polygon = new Polygon();
			// With a corner triangle the outline cuts diagonally, one pixel outside the triangle's
			// long side, instead of crossing it.
			if (_cornerColor != null) {
				polygon.addPoint(1, cornerSize + 1);
				polygon.addPoint(cornerSize + 1, 1);
			} else {
				polygon.addPoint(1, 1);
			}
			polygon.addPoint(width - 2, 1);
			polygon.addPoint(width - 2, getHeight() - 2);
			polygon.addPoint(1, getHeight() - 2);
			g2.drawPolygon(polygon);
		}
		// g2 came from g.create(), so disposing it drops the composite, stroke and hints instead
		// of leaking them into later painting.
		g2.dispose();
	}

	/**
	 * Label one point smaller than the default font that fades out text which does not fit.
	 */
	private static class RendererLabel extends JLabel {
		private RendererLabel() {
			final Font font = getFont();
			setFont(font.deriveFont(font.getSize() - 1f));
		}

		@Override
		protected void paintComponent(final Graphics g) {
			GuiUtil.configureGraphics(g);
			try {
				// A ClassCastException from the superclass painting is swallowed, and the fade
				// below still runs.
				super.paintComponent(g);
			} catch (ClassCastException e) {
				// ignored
			}

			// fade out the text end if it does not fit
			final int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), StringUtil.removeTags(getText()));
			// Width is measured with tags stripped; once it reaches the label width, a gradient
			// over the last 40 px goes from transparent to the parent's background at full alpha
			// (white if none), covering from y 2 to 3 px above the bottom.
			if (width >= getWidth()) {
				final Color background = getParent().getBackground();
				final Color c2 = background != null ? new Color(background.getRed(), background.getGreen(), background.getBlue(), 255) : Color.white;
				final Color transparentColor = new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), 0);
				final Paint paint = new GradientPaint(getWidth() - 40, (float) getY(), transparentColor, getWidth(), (float) getY(), c2);
				((Graphics2D) g).setPaint(paint);
				g.fillRect(0, 2, getWidth(), getHeight() - 5);
			}
		}
	}

	private static class ThumbLabel extends JLabel {
		/**
		 * Width used whenever an icon is shown; reset restores ICON_WIDTH.
		 */
		private int _width;

		private ThumbLabel() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorder(BorderFactory.createCompoundBorder(new CustomLineBorder(0, 1, 0, 0), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			setOpaque(true);
			setBackground(FlatTreeUI.HOVER_BACKGROUND);
			_width = ICON_WIDTH;
		}

		/**
		 * Sets the width of the label if it has an icon, else sets it to 0
		 *
		 * @param width the wanted width
		 */
		public void setWidth(final int width) {
			_width = width;
		}

		@Override
		public Dimension getPreferredSize() {
			return adjustWidth(super.getPreferredSize());
		}

		@Override
		public Dimension getMinimumSize() {
			return adjustWidth(super.getMinimumSize());
		}

		@Override
		public Dimension getMaximumSize() {
			return adjustWidth(super.getMaximumSize());
		}

		private Dimension adjustWidth(final Dimension size) {
			// All three size queries report _width when the icon has positive dimensions and 0
			// otherwise, so the column width does not depend on the image; the superclass height
			// is kept.
			size.width = getIcon() != null && getIcon().getIconWidth() > 0 && getIcon().getIconHeight() > 0 ? _width : 0;
			return size;
		}
	}

	private static class ActionButton extends JButton {
		private ActionButton(final Action action) {
			super(action);
			// "LongDescription" is the key Action.LONG_DESCRIPTION names; when set, its text
			// becomes the tooltip.
			final Object description = action.getValue("LongDescription");
			if (description != null) {
				setToolTipText(String.valueOf(description));
			}
			enableInputMethods(false);
			setContentAreaFilled(false);
			setFocusPainted(false);
			setRolloverEnabled(true);
			setBackground(Color.white);
			setOpaque(true);
			setBorder(new CustomLineBorder(UIManager.getColor("activeCaptionBorder"), 0, 1, 0, 0));
			// Gives hover feedback: the opaque background switches to the selection colour on
			// entry and back to white on exit.
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(final MouseEvent e) {
					setBackground(FlatTreeUI.SELECTION_BACKGROUND);
				}

				@Override
				public void mouseExited(final MouseEvent e) {
					setBackground(Color.white);
				}
			});
		}
	}
}
