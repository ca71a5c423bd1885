/*
 * Shows a busy indicator as a transparent JLabel. paintComponent draws an optional translucent
 * fill, a static background image centred, and, while the component is enabled, the animated icon
 * on top. The 16, 24 or 32 pixel image pair is chosen either from a fixed size or, in auto mode,
 * from the smaller side of the component, re-chosen on every resize through the ComponentListener.
 */
package de.galbevo.firstspirit.client.common;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

@SuppressWarnings("RefusedBequest")
public class LoadingIndicator extends JLabel implements ComponentListener {

	/**
	 * Any negative size, including this value, selects auto mode, where the image pair follows the
	 * component's current size.
	 */
	public static final int SIZE_AUTO = -1;
	public static final int SIZE_16 = 16;
	public static final int SIZE_24 = 24;
	public static final int SIZE_32 = 32;

	private int _size;

	private ImageIcon _animation;
	private ImageIcon _background;
	private ImageObserver _observer;

	public LoadingIndicator() {
		this(SIZE_AUTO, false);
	}

	public LoadingIndicator(final int size) {
		this(size, false);
	}

	public LoadingIndicator(final boolean layerEnabled) {
		this(SIZE_AUTO, layerEnabled);
	}

	public LoadingIndicator(final int size, final boolean layerEnabled) {
		// This int overload stores the indicator size and swaps the images; it does not change the
		// component bounds. In auto mode the component is still 0x0 at construction, so the 16
		// pixel set is loaded first.
		setSize(size);
		setLayerEnabled(layerEnabled);

		setOpaque(false);

		setHorizontalAlignment(CENTER);
		setVerticalAlignment(CENTER);

		addComponentListener(this);
	}

	public void setSize(final int size) {
		_size = size;
		updateIcons(size);
	}

	public void setLayerEnabled(final boolean layerEnabled) {
		if (layerEnabled) {
			// With the layer on, paintComponent fills the area with near-white at 30% alpha;
			// otherwise the fill is a colour with alpha 0.
			setBackground(new Color(0.97f, 0.97f, 0.97f, 0.3f));
		} else {
			setBackground(new Color(0x00000000, true));
		}
	}

	/**
	 * The observer is kept, so every animation copy created later in setIcons gets it too.
	 */
	public void setImageObserver(final ImageObserver imageObserver) {
		_observer = imageObserver;
		final ImageIcon icon = getIcon();
		if (icon != null) {
			icon.setImageObserver(imageObserver);
		}
	}

	@Override
	protected void paintComponent(final Graphics g) {
		// super.paintComponent is not called, so the label's normal icon and text painting is
		// replaced by this method. Each image is centred: a 100 pixel wide label with a 32 pixel
		// icon draws it at x = (100 - 32) / 2 = 34.
		final int width = getWidth();
		final int height = getHeight();

		final Color background = getBackground();
		if (background != null) {
			((Graphics2D) g).setPaint(background);
			g.fillRect(0, 0, width, height);
		}
		_background.paintIcon(this, g, (width - _background.getIconWidth()) / 2, (height - _background.getIconHeight()) / 2);
		if (isEnabled()) {
			getIcon().paintIcon(this, g, (width - _animation.getIconWidth()) / 2, (height - _animation.getIconHeight()) / 2);
		}
	}

	@Override
	public void setIcon(final Icon icon) {
		// Icons that are not ImageIcon are ignored, which keeps the cast in getIcon valid.
		if (icon instanceof ImageIcon) {
			super.setIcon(icon);
		}
	}

	@Override
	public ImageIcon getIcon() {
		return (ImageIcon) super.getIcon();
	}

	@Override
	public Dimension getPreferredSize() {
		// A fixed size reports the background image's dimensions. Auto mode defers to JLabel,
		// since the image choice itself depends on the component size.
		if (_background != null && _size >= 0) {
			return new Dimension(_background.getIconWidth(), _background.getIconHeight());
		}
		return super.getPreferredSize();
	}

	@Override
	public void componentResized(final ComponentEvent e) {
		// Resizing affects only auto mode; a fixed size keeps its image pair.
		if (_size < 0) {
			updateIcons(SIZE_AUTO);
		}
	}

	@Override
	public void componentMoved(final ComponentEvent e) {}

	@Override
	public void componentShown(final ComponentEvent e) {}

	@Override
	public void componentHidden(final ComponentEvent e) {}

	private void updateIcons(int size) {
		if (size < 0) {
			// Example: a 40x28 component gives size 28, which is at least 24 but below 32, so the
			// 24 pixel pair is used.
			final Dimension dimension = getSize();
			size = Math.min(dimension.width, dimension.height);
		}
		if (size >= SIZE_32) {
			setIcons(IconLibrary.loadingIndicator32x32Animation, IconLibrary.loadingIndicator32x32Background);
		} else if (size >= SIZE_24) {
			setIcons(IconLibrary.loadingIndicator24x24Animation, IconLibrary.loadingIndicator24x24Background);
		} else {
			setIcons(IconLibrary.loadingIndicator16x16Animation, IconLibrary.loadingIndicator16x16Background);
		}
	}

	private void setIcons(final ImageIcon animation, final ImageIcon background) {
		_background = background;
		// The background is always replaced. A new animation copy is made only when the chosen
		// animation changes, so repeated resizes within one size band keep the current icon and
		// its observer. The copy wraps the shared image, so setting the observer on it leaves the
		// IconLibrary icon untouched.
		if (_animation == null || !_animation.equals(animation)) {
			_animation = animation;

			final ImageIcon icon = new ImageIcon(animation.getImage());
			icon.setImageObserver(_observer);
			setIcon(icon);
		}
	}

}
