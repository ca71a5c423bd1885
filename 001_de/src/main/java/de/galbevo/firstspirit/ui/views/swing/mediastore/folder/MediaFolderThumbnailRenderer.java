/*
 * Renders a thumbnail cell as a fixed 34x34 wrapper with absolute layout, in which a thumbnail
 * label lies under a preview-triangle label anchored at the top right. Thumbnails come from a
 * LazyLoader backed by the inner ThumbnailProvider. The provider asks the IconAgent for the
 * element's icon in the preview language, falling back to the master language, and scales it.
 * createLoader builds an animated progress icon for the loader. Each render passes a new TableCell
 * so the loader can repaint just that cell. The triangle shows only for Media that ClientUtil
 * reports as probable inline previews. It swaps to its hover icon when this exact cell is the
 * rollover cell.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.views.swing.common.LazyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class MediaFolderThumbnailRenderer extends JPanel implements TableCellRenderer, MediaFolderTableRenderer {

	// ----------------------------------------------------------------------------------------------------
	// STATIC
	// ----------------------------------------------------------------------------------------------------

	private static final int THUMBNAIL_SIZE = 30;
	private static final int THUMBNAIL_BORDER_X = 2;
	private static final int THUMBNAIL_BORDER_Y = 2;

	/**
	 * 2 + 2 + 30 gives 34 pixels for both width and height.
	 */
	private static final int CONTAINER_WIDTH = (THUMBNAIL_BORDER_X * 2) + THUMBNAIL_SIZE;
	private static final int CONTAINER_HEIGHT = (THUMBNAIL_BORDER_Y * 2) + THUMBNAIL_SIZE;
	private static final Dimension CONTAINER_DIMENSION = new Dimension(CONTAINER_WIDTH, CONTAINER_HEIGHT);

	private static final Color DEFAULT_BACKGROUND = Color.white;
	private static final Color ROLLOVER_BACKGROUND = GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
	private static final Color SELECTED_BACKGROUND = GUIResources.getColor(Store.Type.MEDIASTORE, "basic");

	/**
	 * Both triangle icons are used at half their library size.
	 */
	private static final Icon PREVIEW_ICON =
			IconUtil.scaleIcon(IconLibrary.MEDIASTORE_TRIANGLE_PREVIEW_ENABLED, 0.5f);
	private static final Icon ROLLOVER_PREVIEW_ICON =
			IconUtil.scaleIcon(IconLibrary.MEDIASTORE_TRIANGLE_PREVIEW_HOVER, 0.5f);

	/**
	 * This is the size of the half-scaled icon, which getPreviewIconSize returns.
	 */
	private static final Dimension PREVIEW_ICON_SIZE =
			new Dimension(PREVIEW_ICON.getIconWidth(), PREVIEW_ICON.getIconHeight());

	// ----------------------------------------------------------------------------------------------------
	// MEMBERS
	// ----------------------------------------------------------------------------------------------------

	private final SpecialistsBroker _broker;

	private final JLabel _thumbnail;
	private final JLabel _previewButton;

	private final LazyLoader<Icon, IDProvider> _thumbnailLoader;

	/** The row the mouse pointer is hovering over, or -1. */
	private int _rolloverRow = -1;
	/** The column the mouse pointer is hovering over, or -1. */
	private int _rolloverColumn = -1;

	/**
	 * When null, getPreviewLanguage falls back to the master language.
	 */
	private Language _previewLanguage;

	// ----------------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------------------------------------

	MediaFolderThumbnailRenderer(final SpecialistsBroker broker) {
		super(new BorderLayout(0, 0));

		_broker = broker;

		final ThumbnailProvider thumbnailProvider = new ThumbnailProvider(_broker.requireSpecialist(IconAgent.TYPE));
		_thumbnailLoader = new LazyLoader<>(thumbnailProvider);

		_thumbnail = new JLabel();
		_thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
		_thumbnail.setVerticalAlignment(SwingConstants.CENTER);
		_thumbnail.setOpaque(true);
		setOpaque(true);
		_thumbnail.setBackground(MediaFolderThumbnailRenderer.DEFAULT_BACKGROUND);
		// Explicit bounds are needed because the wrapper has a null layout; without them the label
		// would have zero size and paint nothing.
		_thumbnail.setBounds(0, 0, CONTAINER_WIDTH, CONTAINER_HEIGHT);

		_previewButton = new JLabel(PREVIEW_ICON);
		_previewButton.setOpaque(false);
		_previewButton.setHorizontalAlignment(SwingConstants.RIGHT);
		_previewButton.setVerticalAlignment(SwingConstants.TOP);
		// The label spans the wrapper, and its right and top alignment place the triangle in the
		// top-right corner over the thumbnail.
		_previewButton.setBounds(0, 0, CONTAINER_WIDTH, (CONTAINER_HEIGHT - 1));

		final JPanel thumbnailWrapper = new JPanel(null);
		thumbnailWrapper.setOpaque(false);
		thumbnailWrapper.setMinimumSize(CONTAINER_DIMENSION);
		thumbnailWrapper.setPreferredSize(CONTAINER_DIMENSION);
		thumbnailWrapper.setMaximumSize(CONTAINER_DIMENSION);
		thumbnailWrapper.add(_thumbnail);
		thumbnailWrapper.add(_previewButton);
		// Z-order 0 is painted last, so the preview label is drawn over the thumbnail.
		thumbnailWrapper.setComponentZOrder(_thumbnail, 1);
		thumbnailWrapper.setComponentZOrder(_previewButton, 0);

		// NORTH keeps the fixed-size wrapper at the top of the cell however tall the row is.
		add(thumbnailWrapper, BorderLayout.NORTH);
	}

	// ----------------------------------------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------------------------------------

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
												   final boolean hasFocus, final int row, final int column) {
		// As in the text renderer, the background highlight needs only the row to match.
		final boolean isRollover = row == _rolloverRow;
		_thumbnail.setBackground(getBackground(isSelected, isRollover));
		_previewButton.setBackground(getBackground(isSelected, isRollover));
		setBackground(getBackground(isSelected, isRollover));

		if (value instanceof IDProvider) {
			final IDProvider element = (IDProvider)value;
			// A new TableCell is built on each call, with the provider id and the current
			// position, so the loader can repaint exactly this cell.
			final MediaFolderTableTextRenderer.TableCell cell =
					new MediaFolderTableTextRenderer.TableCell(table, element.getId(), row, column);
			_thumbnail.setIcon(_thumbnailLoader.get(table, cell, element));
		} else {
			_thumbnail.setIcon(null);
		}

		// Non-Media values never show the triangle.
		final boolean previewButtonVisible = value instanceof Media && ClientUtil
				.isProbablyInlinePreview(_broker, (Media)value);
		if (previewButtonVisible) {
			// The hover icon needs both the row and the column to match the rollover cell, unlike
			// the background, which needs only the row.
			_previewButton.setIcon(_rolloverRow == row && _rolloverColumn == column ? ROLLOVER_PREVIEW_ICON : PREVIEW_ICON);
		}
		// Visibility is set on every call because the same component renders all cells.
		_previewButton.setVisible(previewButtonVisible);

		return this;
	}

	private static Color getBackground(final boolean isSelected, final boolean isRollover) {
		if (isSelected) {
			return SELECTED_BACKGROUND;
		} else if (isRollover) {
			return ROLLOVER_BACKGROUND;
		}
		return MediaFolderThumbnailRenderer.DEFAULT_BACKGROUND;
	}

	@Override
	public Dimension getPreviewIconSize() {
		return PREVIEW_ICON_SIZE;
	}

	private Language getPreviewLanguage() {
		// Without a set language, the master language is looked up again on each call.
		return _previewLanguage != null ? _previewLanguage :
				_broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
	}

	@Override
	public Pair<Integer, Integer> getRolloverCell() {
		if (_rolloverRow > -1 && _rolloverColumn > -1) {
			return Pair.create(_rolloverRow, _rolloverColumn);
		}
		return null;
	}

	@Override
	public void setRolloverCell(final int row, final int col) {
		_rolloverRow = row;
		_rolloverColumn = col;
	}

	@Override
	public void setPreviewLanguage(final Language language) {
		// This does not clear the thumbnail cache; icons already loaded stay until clearCache is
		// called.
		_previewLanguage = language;
	}

	@Override
	public void clearCache() {
		_thumbnailLoader.clearCache();
	}

	// ----------------------------------------------------------------------------------------------------
	// INNER CLASS: ThumbnailProvider
	// ----------------------------------------------------------------------------------------------------
	private class ThumbnailProvider implements LazyLoader.DataProvider<Icon, IDProvider> {

		private final IconAgent _iconAgent;

		ThumbnailProvider(final IconAgent iconAgent) {
			_iconAgent = iconAgent;
		}

		@Override
		public Icon createLoader(final JComponent component) {
			// A new ImageIcon is built on each call around the library's progress image, so each
			// loader icon has its own observer.
			final ImageIcon icon = new ImageIcon(IconLibrary.loaderProgress24x24.getImage());
			icon.setImageObserver(new ImageObserver() {
				@Override
				public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
					// Returning true keeps the animation frames coming; once the thumbnail no
					// longer shows the library progress icon, the observer detaches itself and
					// returns false so updates stop.
					final boolean update = _thumbnail.getIcon() == IconLibrary.loaderProgress24x24;
					if (!update) {
						icon.setImageObserver(null);
					}
					return update;
				}
			});
			return icon;
		}

		@Override
		public Icon load(final IDProvider object) {
			// The icon is fetched in whatever preview language is current at load time.
			final ImageIcon icon = _iconAgent.getIcon(object, getPreviewLanguage());
			return IconUtil.scaleIcon(icon, 35);
		}
	}

}
