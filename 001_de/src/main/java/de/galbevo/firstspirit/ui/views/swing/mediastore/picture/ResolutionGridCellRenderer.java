/*
 * Renders a picture resolution as a grid cell, with a thumbnail area on top and the resolution's
 * display name below; colors and border depend on selection and rollover state. Thumbnails come
 * through a LazyLoader whose ThumbnailProvider reads the current picture in the given resolution
 * and scales it into a 240x135 box. ThumbnailProvider also supplies a progress icon for the
 * loader, and TableCell lets the loader repaint just one cell. setPicture swaps the picture and
 * empties the cache, reload drops one resolution's entry, and setRolloverCell records the cell
 * under the mouse. A single panel instance is returned for every cell.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.common.imaging.ThumbnailProducer;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.views.swing.common.LazyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a {@link Resolution} thumbnail cell in a grid table.
 */
@SuppressWarnings({"WeakerAccess", "serial"})
public class ResolutionGridCellRenderer extends JPanel implements TableCellRenderer {
	/**
	 * The thumbnail size.
	 */
	private static final int THUMBNAIL_WIDTH = 240;
	// THUMBNAIL_DIMENSION is the box that ThumbnailProducer scales each thumbnail into.
	private static final int THUMBNAIL_HEIGHT = 135;
	private static final Dimension THUMBNAIL_DIMENSION = new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

	/**
	 * The thumbnail border space.
	 */
	private static final int THUMBNAIL_BORDER_X = 2 * 3;
	// Padding on each side of the thumbnail: 6 horizontally and 10 vertically.
	private static final int THUMBNAIL_BORDER_Y = 2 * 5;

	/**
	 * The label height.
	 */
	private static final int LABEL_HEIGHT = 18;

	/**
	 * The container size of a thumbnail.
	 */
	private static final int CONTAINER_WIDTH = THUMBNAIL_WIDTH + 2 * THUMBNAIL_BORDER_X;
	// This works out to 240 + 2*6 = 252 wide and 135 + 2*10 = 155 high; the thumbnail container is
	// pinned to this size through its minimum, preferred and maximum sizes.
	private static final int CONTAINER_HEIGHT = THUMBNAIL_HEIGHT + 2 * THUMBNAIL_BORDER_Y;
	private static final Dimension CONTAINER_DIMENSION = new Dimension(CONTAINER_WIDTH, CONTAINER_HEIGHT);


	/**
	 * Colors used for a cell.
	 */
	private static final Color DEFAULT_BACKGROUND = Color.white;
	private static final Color DEFAULT_FOREGROUND = FsColors.Font.DEEPGREY;
	// The default border takes the look and feel's activeCaptionBorder color, read once when the
	// class loads.
	private static final Border DEFAULT_BORDER = BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder"));

	private static final Color ROLLOVER_BACKGROUND = GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
	private static final Border ROLLOVER_BORDER = BorderFactory.createMatteBorder(1, 1, 1, 1, FsColors.Generic.MEDIASTORE_COLOR);

	private static final Color SELECTED_BACKGROUND = FsColors.Background.THUMBNAIL_SELECTION;
	private static final Color SELECTED_FOREGROUND = Color.white;
	private static final Border SELECTED_BORDER = BorderFactory.createMatteBorder(1, 1, 1, 1, SELECTED_BACKGROUND);


	/**
	 * Triangle preview button icons.
	 */
	private static final Icon PREVIEW_ICON = IconLibrary.MEDIASTORE_TRIANGLE_PREVIEW_ENABLED;
	private static final Icon ROLLOVER_PREVIEW_ICON = IconLibrary.MEDIASTORE_TRIANGLE_PREVIEW_HOVER;
	// Returned by getPreviewIconSize.
	private static final Dimension PREVIEW_ICON_SIZE = new Dimension(PREVIEW_ICON.getIconWidth(), PREVIEW_ICON.getIconHeight());


	private final SpecialistsBroker _broker;
	private final JLabel _thumbnail;
	private final JLabel _label;
	private final JLabel _previewButton;
	// Keyed by Resolution; setPicture clears every entry and reload drops a single one.
	private final LazyLoader<Icon, Resolution> _thumbnailLoader;
	// The value -1 never matches a real row or column, so no cell shows rollover until
	// setRolloverCell is called.
	private int _rolloverRow = -1;
	private int _rolloverColumn = -1;
	private boolean _rolloverPreview;
	// Read by both the render path and ThumbnailProvider.load, and each copies it to a local
	// before the null check.
	private Picture _picture;


	public ResolutionGridCellRenderer(final SpecialistsBroker broker) {
		super(new BorderLayout(0, 0));
		_broker = broker;

		// thumbnail loader & cache
		final ThumbnailProvider thumbnailProvider = new ThumbnailProvider();
		_thumbnailLoader = new LazyLoader<>(thumbnailProvider);

		setName("thumbNail");
		setBorder(DEFAULT_BORDER);

		_thumbnail = new JLabel();
		_thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
		_thumbnail.setVerticalAlignment(SwingConstants.CENTER);
		_thumbnail.setOpaque(true);
		_thumbnail.setBackground(DEFAULT_BACKGROUND);
		_thumbnail.setBounds(0, 0, CONTAINER_WIDTH, CONTAINER_HEIGHT);

		_previewButton = new JLabel(PREVIEW_ICON);
		_previewButton.setHorizontalAlignment(SwingConstants.RIGHT);
		_previewButton.setVerticalAlignment(SwingConstants.TOP);
		// One pixel shorter than the container and aligned top-right, so its icon sits in the
		// thumbnail's upper right corner.
		_previewButton.setBounds(0, 0, CONTAINER_WIDTH, CONTAINER_HEIGHT - 1);

		final JPanel thumbnailContainer = new JPanel(null);
		thumbnailContainer.setMinimumSize(CONTAINER_DIMENSION);
		thumbnailContainer.setPreferredSize(CONTAINER_DIMENSION);
		thumbnailContainer.setMaximumSize(CONTAINER_DIMENSION);
		thumbnailContainer.add(_thumbnail);
		thumbnailContainer.add(_previewButton);
		// The component at z-order 0 is painted last, so the preview button lies over the
		// thumbnail.
		thumbnailContainer.setComponentZOrder(_thumbnail, 1);
		thumbnailContainer.setComponentZOrder(_previewButton, 0);
		add(thumbnailContainer, BorderLayout.NORTH);

		_label = new JLabel(" ");
		_label.setAlignmentX(0.5f);
		// In BorderLayout.SOUTH only the preferred height of 18 counts; the width is stretched to
		// the panel's width.
		_label.setPreferredSize(new Dimension(30, LABEL_HEIGHT));
		_label.setFont(_label.getFont().deriveFont(10.0f));
		_label.setHorizontalAlignment(SwingConstants.CENTER);
		_label.setOpaque(true);
		_label.setBackground(DEFAULT_BACKGROUND);
		_label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")),
				BorderFactory.createEmptyBorder(0, 5, 0, 5)
		));
		add(_label, BorderLayout.SOUTH);
	}


	@Override public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		// Rollover comes from the cell stored by setRolloverCell, not from the table itself.
		final boolean isRollover = row == _rolloverRow && column == _rolloverColumn;
		// Only the label and the outer border change color; the thumbnail area keeps the default
		// white background.
		_label.setBackground(getBackground(isSelected, isRollover));
		_label.setForeground(getForeground(isSelected));
		setBorder(getBorder(isSelected, isRollover));

		final Picture picture = _picture;
		// With no picture set, or a value that is not a Resolution, the thumbnail and icon are
		// cleared and the label shows a blank.
		if (value instanceof Resolution && picture != null) {
			final Resolution resolution = (Resolution) value;
			// A new TableCell is made on each call and carries the table, row and column, so the
			// loader can repaint exactly this cell.
			final TableCell tableCell = new TableCell(table, row, column, resolution);
			// The resolution is the cache key, the same object that TableCell.getIdentifier
			// returns.
			_thumbnail.setIcon(_thumbnailLoader.get(table, tableCell, resolution));

			_label.setText(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(resolution));
		} else {
			_thumbnail.setIcon(null);
			_label.setIcon(null);
			_label.setText(" ");
		}

		final boolean previewButtonVisible = false;
		_previewButton.setVisible(previewButtonVisible);

		return this;
	}


	// Selection wins over rollover, so a selected cell under the mouse uses the selected color.
	private static Color getBackground(final boolean isSelected, final boolean isRollover) {
		if (isSelected) return SELECTED_BACKGROUND;
		if (isRollover) return ROLLOVER_BACKGROUND;
		else return DEFAULT_BACKGROUND;
	}


	private static Color getForeground(final boolean isSelected) {
		if (isSelected) return SELECTED_FOREGROUND;
		else return DEFAULT_FOREGROUND;
	}


	// Uses the same precedence as getBackground: selected first, then rollover, then default.
	private static Border getBorder(final boolean isSelected, final boolean isRollover) {
		if (isSelected) return SELECTED_BORDER;
		if (isRollover) return ROLLOVER_BORDER;
		else return DEFAULT_BORDER;
	}


	public Dimension getPreviewIconSize() {
		return PREVIEW_ICON_SIZE;
	}


	public void setRolloverCell(final int row, final int col) {
		_rolloverRow = row;
		_rolloverColumn = col;
	}


	public void setRolloverPreview(final boolean rollover) {
		_rolloverPreview = rollover;
	}

	// The cache must be emptied because every cached icon was made from the previous picture.
	public void setPicture(final Picture picture) {
		_picture = picture;
		_thumbnailLoader.clearCache();
	}


	/**
	 * Discards the cached thumbnail of the given resolution, causing it to be reloaded.
	 *
	 * @param resolution  the resolution whose thumbnail should be reloaded
	 */
	public void reload(final Resolution resolution) {
		// Only this resolution's entry is dropped; thumbnails of the other resolutions stay
		// cached.
		_thumbnailLoader.invalidate(resolution);
	}


	/**
	 * A Fragment that represents a resolution cell in a table.
	 */
	private static class TableCell implements LazyLoader.Fragment {
		private final JTable _table;
		private final int _row;
		private final int _column;
		private final Resolution _resolution;


		TableCell(final JTable table, final int row, final int column, final Resolution resolution) {
			_table = table;
			_row = row;
			_column = column;
			_resolution = resolution;
		}


		@Override public Object getIdentifier() {
			return _resolution;
		}


		/**
		 * getCellRect with true includes the cell spacing, and only that rectangle is repainted
		 * rather than the whole table.
		 */
		@Override public void repaint() {
			final Rectangle cellRect = _table.getCellRect(_row, _column, true);
			_table.repaint(cellRect);
		}
	}

	/**
	 * Loads thumbnails of the current picture's resolutions.
	 */
	private class ThumbnailProvider implements LazyLoader.DataProvider<Icon, Resolution> {
		@Override public Icon createLoader(final JComponent component) {
			// Each component gets its own ImageIcon with that component as image observer, so
			// image updates repaint the component that shows it.
			final ImageIcon imageIcon = new ImageIcon(IconLibrary.loaderProgress.getImage());
			imageIcon.setImageObserver(component);
			return imageIcon;
		}


		@Override public Icon load(final Resolution resolution) {
			// The field is read when load runs, so a load that runs after setPicture uses the new
			// picture.
			final Picture picture = _picture;
			if (picture != null) {
				InputStream inputStream = null;
				try {
					// read image
					inputStream = picture.getInputStream(resolution);
					if (inputStream != null) {
						// create thumbnail
						final ThumbnailProducer producer = new ThumbnailProducer(THUMBNAIL_DIMENSION, false);
						producer.load(inputStream);
						return new ImageIcon(producer.getThumbnail());
					}
				} catch (final IOException e) {
					// The IOException is rethrown unchecked as IoError because load cannot declare
					// it; the stream is still closed in finally.
					throw new IoError(e);
				} finally {
					IoUtil.safeClose(inputStream);
				}
			}
			// Returns null when there is no picture or when the resolution has no stream.
			return null;
		}
	}
}
