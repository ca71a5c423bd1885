package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Encapsulates dragImage related objects and stuff.
 */
public final class DragImage
{
	/** Default class for static logging methods. */
	public static final Class<?> LOGGER = DragImage.class;
	/** Default alpha transparency factor. */
	public static final float DEFAULT_ALPHA = 0.8f;

	/** Default slide interval. */
	private static final int SLIDE_INTERVAL = 33;

	/** Window showing the drag image. */
	private JWindow _dragImage;
	/** Origin where dragging has been started. */
	private Point _origin;
	/** true if platform supports perpixel transparent (shaped) windows */
	private final boolean _isShapingSupported;
	/** true if platform supports transparency by control */
	private final boolean _isOpacityControlSupported;
	/** true if platform supports perpixel translucency */
	private boolean _isTranslucencySupported;

	/**
	 * Creates a ne DragImage from different parameters.
	 *
	 * @param dragSource the underlying dragSource which is used as as basis
	 * @param icon       the Icon for the foreground window of the DragImage
	 * @param initialScreenLoc Initial position in screen coordinates.
	 * @param settings settings
	 */
	public DragImage(final Component dragSource, final Icon icon, final Point initialScreenLoc, final DragIcons.DragIconSettings settings)
	{
		_isShapingSupported = AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSPARENT);
		_isOpacityControlSupported = AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.TRANSLUCENT);
		_isTranslucencySupported = AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSLUCENT);

		final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		GraphicsConfiguration gc = gd.getDefaultConfiguration();
		// Searches every screen device for a translucency-capable configuration and stops at the
		// first match. Only finding none changes state; the gc itself is not used afterwards.
		if (!AWTUtilitiesWrapper.isTranslucencyCapable(gc))
		{
			gc = null;
			final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			final GraphicsDevice[] devices = env.getScreenDevices();
			for (int i = 0; i < devices.length && gc == null; i++)
			{
				final GraphicsConfiguration[] configs = devices[i].getConfigurations();
				for (int j = 0; j < configs.length && gc == null; j++)
				{
					if (AWTUtilitiesWrapper.isTranslucencyCapable(configs[j]))
					{
						gc = configs[j];
					}
				}
			}

			if (gc == null)
			{
				// Mixed display environment with no translucency support
				_isTranslucencySupported = false;
			}
		}

		// The owner's type decides which DragWindow constructor runs. A component without a window
		// gives a null owner, which goes to the Window constructor.
		final Window window = dragSource instanceof Window ? (Window) dragSource : SwingUtilities.getWindowAncestor(dragSource);

		if (window instanceof Frame)
		{
			_dragImage = new DragWindow((Frame) window, icon, settings);
		}
		else if (window instanceof Dialog)
		{
			_dragImage = new DragWindow((Dialog) window, icon, settings);
		}
		else
		{
			_dragImage = new DragWindow(window, icon, settings);
		}

		setWindowOpaque(_dragImage, false);
		setWindowOpacity(_dragImage, settings.getAlphaLevel());
		setWindowShape(_dragImage, settings.getVisibleShape());

		// The first move also records the origin that returnToOrigin slides back to.
		move(initialScreenLoc);

		_dragImage.setVisible(true);
	}

	/**
	 * Disposes the drag image.
	 */
	void dispose()
	{
		if (_dragImage != null)
		{
			_dragImage.dispose();
			_dragImage = null;
		}
	}

	/**
	 * Move the drag image to a new location.
	 *
	 * @param location Position in screen coordinates.
	 */
	void move(final Point location)
	{
		// Only the first location becomes the origin, so later moves never shift it.
		if (_origin == null)
		{
			_origin = location;
		}
		_dragImage.setLocation(location.x, location.y);
	}

	/**
	 * Return drag image to origin of drag gesture.
	 */
	void returnToOrigin()
	{
		// Every 33 ms the image covers half of the remaining distance to the origin. For example,
		// a gap of 100 px shrinks 50, 25, 12, 6, 3, 1, 0. Integer division ends the slide with up
		// to 1 px left, then the window is disposed.
		final Timer timer = new Timer(SLIDE_INTERVAL, null);
		timer.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// If the window has already been disposed or hidden, the timer just stops.
				if (_dragImage != null && _dragImage.isShowing())
				{
					final Point act = _dragImage.getLocationOnScreen();
					final Point dst = new Point(_origin);
					final int dx = (dst.x - act.x) / 2;
					final int dy = (dst.y - act.y) / 2;

					if (dx == 0 && dy == 0)
					{
						stopAndDispose(timer);
					}
					else
					{
						act.translate(dx, dy);
						move(act);
					}
				}
				else
				{
					stopAndDispose(timer);
				}
			}
		});
		timer.setInitialDelay(0);
		timer.start();
	}

	private void stopAndDispose(final Timer timer)
	{
		timer.stop();
		dispose();
	}

	/**
	 * This method specifies the opacity of given window if supported by the platform.
	 *
	 * @param window  to change opacity
	 * @param opacity opacity level in interval <code>[0..1]</code>
	 */
	synchronized void setWindowOpacity(final Window window, final float opacity)
	{
		if (window == null)
		{
			return;
		}
		if (_isOpacityControlSupported)
		{
			AWTUtilitiesWrapper.setWindowOpacity(window, opacity);
		}
	}

	/**
	 * This method specifies nonopaque (allow transparent)
	 * mode for a window if supported by the platform.
	 *
	 * @param window  to change opaque state
	 * @param opaque  false for non-opaque or translucent windows
	 */
	synchronized void setWindowOpaque(final Window window, final boolean opaque)
	{
		if (window == null)
		{
			return;
		}
		if (_isTranslucencySupported)
		{
			AWTUtilitiesWrapper.setWindowOpaque(window, opaque);
		}
	}

	/**
	 * This method specifies the shape of a window
	 * if supported by the platform.
	 *
	 * @param window to change shape
	 * @param shape  the visible shape of the window
	 */
	synchronized void setWindowShape(final Window window, final Shape shape)
	{
		if (window == null)
		{
			return;
		}
		if (_isShapingSupported && shape != null)
		{
			AWTUtilitiesWrapper.setWindowShape(window, shape);
		}
	}

	/**
	 * Extension of a simple JWindow with the ability to disappear automatically
	 * when the associated component is removed or if it cannot be shown.
	 */
	public static class DragWindow extends SelfDisposingWindow
	{
		///--- member variables -----------------------------------------------------------------------------------
		/** Icon which is drawn the alpha transparent window. */
		private final Icon _icon;
		/**
		 * Holds alpha, scale and shape. The same object is used for painting, sizing and the
		 * initial window setup.
		 */
		private final DragIcons.DragIconSettings _settings;
		private Dimension _preferedSize;
		private boolean _alreadyShaped;

		///--- constructot ----------------------------------------------------------------------------------------
		/**
		 * Creates a new window available for the
		 * specified owner frame.
		 *
		 * @param owner the owning <code>Frame</code> of this component
		 *              (may be <code>null</code>)
		 * @param icon  the Icon for the DragWindow
		 * @param settings settings
		 */
		public DragWindow(final Frame owner, final Icon icon, final DragIcons.DragIconSettings settings)
		{
			//noinspection ConstantConditions
			super(owner, AWTUtilitiesWrapper.getTranslucencyCapableGC());
			_icon = icon;
			_settings = settings;
			setFocusableWindowState(false);
			setAlwaysOnTop(true);
			// This name is kept exactly as written, because the name value itself may be looked up
			// by the windowing layer.
			setName("###overrideRedirect###");
			setLocationRelativeTo(null);
			pack();
		}

		/**
		 * Creates a new window available for the
		 * specified owner dialog.
		 *
		 * @param owner the owning <code>Dialog</code> of this component
		 *              (may be <code>null</code>)
		 * @param icon  the Icon for the DragWindow
		 * @param settings settings
		 */
		public DragWindow(final Dialog owner, final Icon icon, final DragIcons.DragIconSettings settings)
		{
			//noinspection ConstantConditions
			super(owner, AWTUtilitiesWrapper.getTranslucencyCapableGC());
			_icon = icon;
			_settings = settings;
			setFocusableWindowState(false);
			setAlwaysOnTop(true);
			setName("###overrideRedirect###");
			setLocationRelativeTo(null);
			pack();
		}

		/**
		 * Creates a new window available for the
		 * specified owner window.
		 *
		 * @param owner the owning <code>Window</code> of this component
		 *              (may be <code>null</code>)
		 * @param icon  the Icon for the DragWindow
		 * @param settings settings
		 */
		public DragWindow(final Window owner, final Icon icon, final DragIcons.DragIconSettings settings)
		{
			//noinspection ConstantConditions
			super(owner, AWTUtilitiesWrapper.getTranslucencyCapableGC());
			_icon = icon;
			_settings = settings;
			setFocusableWindowState(false);
			setAlwaysOnTop(true);
			setName("###overrideRedirect###");
			setLocationRelativeTo(null);
			pack();
		}

		///--- methods --------------------------------------------------------------------------------------------
		/**
		 * Paints the drag image including alpha transparency which is supported
		 * by the platform.
		 *
		 * @param g graphics used for drawing
		 */
		@Override
		public void paint(final Graphics g)
		{
			if (_icon != null)
			{
				final Graphics  gcp = g.create();
				final Graphics2D g2d = (Graphics2D) gcp;
				try
				{
					// The alpha is applied both here and as window opacity in DragImage, so where
					// both are supported the two effects multiply.
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _settings.getAlphaLevel()));
					g2d.scale(_settings.getScaleDownFactor(), _settings.getScaleDownFactor());

					_icon.paintIcon(this, g2d, 0, 0);

					// The shape is set at most once, on the first paint. It is only set when the
					// icon is a DragIcon whose own settings define a shape; the shape actually
					// applied comes from this window's settings.
					if (!_alreadyShaped && AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSPARENT))
					{
						_alreadyShaped = true;
						if (_icon instanceof DragIcons.DragIcon)
						{
							final Shape visibleShape = ((DragIcons.DragIcon) _icon).getSettings().getVisibleShape();
							if (visibleShape != null)
							{
								AWTUtilitiesWrapper.setWindowShape(this, _settings.getVisibleShape());
							}
						}
					}
				}
				finally
				{
					g2d.dispose();
				}
			}
		}

		/**
		 * Compute the preferred size of this drag image.
		 *
		 * @return the preferred size of the drag image
		 */
		@Override
		public Dimension getPreferredSize()
		{
			if (_preferedSize != null)
			{
				return _preferedSize;
			}

			if (_icon != null)
			{
				// Cached after the first call, so later changes to the icon or scale are ignored.
				// For example, a 100x40 icon at factor 0.5 gives 50x20.
				_preferedSize = new Dimension(Math.round(_icon.getIconWidth() * _settings.getScaleDownFactor()), Math.round(_icon.getIconHeight() * _settings.getScaleDownFactor()));
				return _preferedSize;
			}
			else
			{
				return new Dimension(0, 0);
			}
		}

		/**
		 * @return actually the preferred size
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		/**
		 * @return actually the preferred size
		 */
		@Override
		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}

		/**
		 * Cursor changes are swallowed so the image window never overrides the drag cursor.
		 */
		@Override
		public void setCursor(final Cursor cursor)
		{
			// NOOP
		}
	}
}
