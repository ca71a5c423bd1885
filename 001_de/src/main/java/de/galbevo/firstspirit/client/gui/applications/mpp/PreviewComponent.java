/*
 * Renders the browser component inside a scroll pane at an adjustable scale and size. Around it
 * sits a frame with drag grips, axis labels and a rotate icon, and a small navigator window floats
 * over the pane's lower right corner. A viewport selection reaches PreviewViewportView.apply,
 * which sets the logical size and scale; relayout then sizes and centers the browser component,
 * pushes a changed scale to the browser viewport and refreshes the navigator. The navigator popup
 * exists only while this pane is showing and has a window ancestor, and hierarchy and window
 * events create, dispose and reposition it. Its minimap gets its geometry and a downscaled
 * screenshot from a CachingModel working on background executors, and dragging its frame scrolls
 * both the browser content and this outer pane.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.PausableExecutorService;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.BrowserViewport;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.ToolTipManager;

import sun.awt.image.ToolkitImage;

/**
 * Zeigt den Browser in einem skalier- und drehbaren Viewport an und blendet dazu einen Navigator ein.
 */
class PreviewComponent extends WheelingScrollPane implements ViewportModel.SelectionListener, HierarchyListener, ComponentListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Icons are loaded once per class; their pixel sizes feed the layout math in paintComponent,
	 * getRotateLocation, relayout and fitViewport, so replacing an image moves the frame
	 * decorations.
	 */
	private static final ImageIcon ICON_ROTATE = IconLibrary.getIcon("mpp/rotate.png");
	private static final ImageIcon ICON_AXIS_Y = IconLibrary.getIcon("mpp/height.png");
	private static final ImageIcon ICON_AXIS_X = IconLibrary.getIcon("mpp/width.png");
	private static final ImageIcon ICON_GRIP_X = IconLibrary.getIcon("mpp/grip-x.png");
	private static final ImageIcon ICON_GRIP_Y = IconLibrary.getIcon("mpp/grip-y.png");
	/**
	 * Gap in screen pixels between the navigator popup and the lower right corner of this pane.
	 */
	private static final int NAVIGATOR_MARGIN = 18;
	/**
	 * Thickness of the dark frame around the browser area; the same strips are the hit zones for
	 * resize drags in getResizeDirection.
	 */
	private static final int VIEWPORT_BORDER = 16;
	/**
	 * Gap between the frame and the axis icons on the left and top; counted twice per side when
	 * computing the minimum size and the fit area.
	 */
	private static final int AXIS_MARGIN = 20;

	/**
	 * Zoom stops for increaseScaling and decreaseScaling, in ascending order; each stop is clamped
	 * to the browser's scale range before comparison, and the step search relies on this order to
	 * pick the nearest neighbour.
	 */
	private static final float[] SCALING_STEPS = {0.1f, 0.25f, 0.50f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 5.0f};

	private final SpecialistsBroker _broker;
	private final Browser _browser;
	private final ViewportModel _viewportModel;
	private final PreviewViewportView _component;

	/**
	 * Created in createNavigator and cleared in disposeNavigator; null whenever the pane is not
	 * showing or has no window ancestor.
	 */
	private NavigatorPopup _navigator;
	/**
	 * Window that currently holds this pane; this pane is registered as its component listener so
	 * that moving or resizing the window repositions the navigator.
	 */
	private Window _ancestor;

	/**
	 * The window ancestor is only picked up by a later PARENT_CHANGED hierarchy event, so no
	 * navigator exists right after construction.
	 */
	PreviewComponent(SpecialistsBroker broker, Browser browser, ViewportModel viewportModel)
	{
		_broker = broker;
		_browser = browser;
		_viewportModel = viewportModel;
		_viewportModel.addSelectionListener(this);
		_component = new PreviewViewportView();
		setViewportView(_component);
		setBorder(BorderFactory.createEmptyBorder());
		addHierarchyListener(this);
		addComponentListener(this);
	}


	/**
	 * Forwards the selected viewport, or null for none, to the view, which rebuilds the layout.
	 */
	@Override
	public void onSelect(PreviewViewport viewport)
	{
		_component.apply(viewport);
	}


	/**
	 * Outer scroll offset taken from the two scroll bar values; the navigator reads it at drag
	 * start and for its position update.
	 */
	private Point getScrollPosition()
	{
		return new Point(getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue());
	}


	private void setScrollPosition(Point position)
	{
		getHorizontalScrollBar().setValue(position.x);
		getVerticalScrollBar().setValue(position.y);
	}


	/**
	 * Anchors the popup so its lower right corner sits NAVIGATOR_MARGIN pixels inside this pane's
	 * lower right corner on screen; e.g. a pane at screen x 100 that is 800 wide, with a 170-wide
	 * popup, gives x = 100 + 800 - 170 - 18 = 712.
	 */
	private void updateNavigatorPosition()
	{
		if (_navigator != null && _navigator.isVisible())
		{
			final Point locationOnScreen = getLocationOnScreen();
			final int x = locationOnScreen.x + getWidth() - _navigator.getWidth() - NAVIGATOR_MARGIN;
			final int y = locationOnScreen.y + getHeight() - _navigator.getHeight() - NAVIGATOR_MARGIN;
			_navigator.setLocation(x, y);
		}
	}


	/**
	 * Recomputes the navigator's minimap after a layout change; does nothing while no popup is
	 * visible.
	 */
	private void updateNavigator()
	{
		if (_navigator != null && _navigator.isVisible()) _navigator.updateViewport();
	}


	/**
	 * Fills a frame of the given thickness just outside rect and leaves rect itself untouched; the
	 * top and bottom strips also cover the corners, so the four fills meet without gaps.
	 */
	private static void drawOutline(Graphics g, Rectangle rect, int size)
	{
		g.fillRect(rect.x - size, rect.y - size, rect.width + size * 2, size); // top
		g.fillRect(rect.x - size, rect.y, size, rect.height); // left
		g.fillRect(rect.x + rect.width, rect.y, size, rect.height); // right
		g.fillRect(rect.x - size, rect.y + rect.height, rect.width + size * 2, size); // bottom
	}


	/**
	 * A showing change creates or drops the popup; a parent change moves the window listener to
	 * the new ancestor and rebuilds the popup there. Because of the else-if, an event that carries
	 * both flags only runs the showing branch. The position is refreshed after either case.
	 */
	@Override
	public void hierarchyChanged(HierarchyEvent e)
	{
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
		{
			if (isShowing())
			{
				// Navigator einblenden
				createNavigator();
			}
			else
			{
				// Navigator ausblenden
				disposeNavigator();
			}
		}
		else if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED)
		{
			// The ancestors are compared null-safely, so moving the pane within the same window
			// keeps the existing popup.
			final Window ancestor = GuiUtil.getWindow(this);
			if (!NullSafe.equal(_ancestor, ancestor))
			{
				// The popup is owned by the old window, so it is disposed along with the listener
				// and rebuilt for the new window.
				if (_ancestor != null) _ancestor.removeComponentListener(this);
				disposeNavigator();
				_ancestor = ancestor;
				if (_ancestor != null)
				{
					_ancestor.addComponentListener(this);
					createNavigator();
				}
			}
		}
		updateNavigatorPosition();
	}


	/**
	 * Needs a known ancestor to own the popup and a showing pane; a call while a popup already
	 * exists does nothing.
	 */
	private void createNavigator()
	{
		if (_navigator == null && _ancestor != null && isShowing())
		{
			_navigator = new NavigatorPopup(_ancestor);
			// Fixed popup size; updateNavigatorPosition reads it back to place the popup.
			_navigator.setSize(170, 190);
			_navigator.setVisible(true);
		}
	}


	/**
	 * Hides and releases the popup window; once the field is null, further calls do nothing.
	 */
	private void disposeNavigator()
	{
		if (_navigator != null)
		{
			_navigator.setVisible(false);
			_navigator.dispose();
			_navigator = null;
		}
	}


	/**
	 * Fires both for this pane and for the ancestor window, so resizing either one keeps the popup
	 * anchored.
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
		updateNavigatorPosition();
	}


	@Override
	public void componentMoved(ComponentEvent e)
	{
		updateNavigatorPosition();
	}


	@Override
	public void componentShown(ComponentEvent e)
	{
		// empty
	}


	@Override
	public void componentHidden(ComponentEvent e)
	{
		// empty
	}


	/**
	 * Scroll pane content with a null layout: relayout places the browser component by hand, and
	 * the area around it is painted with the frame, grips, axis labels and rotate icon. It also
	 * owns the scaling state and the rotate and resize mouse handlers.
	 */
	private class PreviewViewportView extends JPanel implements ComponentListener
	{
		private static final long serialVersionUID = 1L;

		private final JComponent _browserComponent;
		/**
		 * Optional range from the browser viewport, read as the minimum at index 0 and the maximum
		 * at index 1; when it is null, only the positive-value check in setViewportScaling
		 * applies.
		 */
		private final float[] _viewportScalingRange;
		private final PixelInteraction _interaction;
		/**
		 * Logical viewport size in unscaled pixels, or null when no viewport is selected; rotate
		 * and resize change this object in place, while apply replaces it.
		 */
		private Dimension _viewportSize;
		/**
		 * Current display factor; 1.0 means one browser pixel per screen pixel.
		 */
		private float _viewportScaling = 1.0f;
		/**
		 * Last factor pushed to the browser viewport; it starts at 0, so the first relayout always
		 * pushes the current factor.
		 */
		private float _viewportScalingUpdated;

		PreviewViewportView()
		{
			// Null layout, so relayout alone decides the browser component's bounds.
			super(null);
			_viewportScalingRange = _browser.getViewport().getScaleRange();
			_browserComponent = _browser.getBrowserComponent();
			add(_browserComponent);
			addComponentListener(this);
			_interaction = new PixelInteraction(this);
			// Clicks on the rotate icon swap width and height; presses and drags on the frame
			// resize.
			_interaction.registerClick(new RotateHandler());
			_interaction.register(new ResizeHandler(), 511, 0);
			// Registration with the tooltip manager is needed because the tooltip text comes from
			// getToolTipText(MouseEvent) rather than from a fixed text.
			ToolTipManager.sharedInstance().registerComponent(this);
		}


		@Override
		public String getToolTipText(MouseEvent event)
		{
			return _interaction.getToolTipText(event);
		}


		/**
		 * Decorations are painted only while a viewport size is set; without one the browser fills
		 * the panel and only the default background is painted. Every element is placed relative
		 * to the browser component's current bounds, so it follows relayout.
		 */
		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			final Dimension viewportSize = _viewportSize;
			if (viewportSize != null)
			{
				final Rectangle bounds = _browserComponent.getBounds();

				final Color color = g.getColor();

				g.setColor(new Color(0xd2d3d4));
				g.fillRect(0, 0, getWidth(), getHeight());

				g.setColor(new Color(0x545454));
				drawOutline(g, bounds, VIEWPORT_BORDER);

				final ImageIcon gripX = ICON_GRIP_X;
				// Horizontal grips are centered in the left and right frame strips, at mid height
				// of the browser area.
				g.drawImage(gripX.getImage(), bounds.x - VIEWPORT_BORDER + (VIEWPORT_BORDER - gripX.getIconWidth()) / 2, bounds.y + bounds.height / 2 - gripX.getIconHeight() / 2, this);
				g.drawImage(gripX.getImage(), bounds.x + bounds.width + (VIEWPORT_BORDER - gripX.getIconWidth()) / 2, bounds.y + bounds.height / 2 - gripX.getIconHeight() / 2, this);

				final ImageIcon gripY = ICON_GRIP_Y;
				// Vertical grips are centered in the top and bottom strips, at mid width.
				g.drawImage(gripY.getImage(), bounds.x + bounds.width / 2 - gripY.getIconWidth() / 2, bounds.y - VIEWPORT_BORDER + (VIEWPORT_BORDER - gripY.getIconHeight()) / 2, this);
				g.drawImage(gripY.getImage(), bounds.x + bounds.width / 2 - gripY.getIconWidth() / 2, bounds.y + bounds.height + (VIEWPORT_BORDER - gripY.getIconHeight()) / 2, this);

				final ImageIcon axisY = ICON_AXIS_Y;
				// The height axis icon sits left of the frame, AXIS_MARGIN away and top-aligned
				// with the browser area; the width axis icon sits above it, left-aligned.
				g.drawImage(axisY.getImage(), bounds.x - VIEWPORT_BORDER - axisY.getIconWidth() - AXIS_MARGIN, bounds.y, this);

				final ImageIcon axisX = ICON_AXIS_X;
				g.drawImage(axisX.getImage(), bounds.x, bounds.y - VIEWPORT_BORDER - axisX.getIconHeight() - AXIS_MARGIN, this);

				final ImageIcon rotate = ICON_ROTATE;
				final Point rotateLocation = getRotateLocation(bounds);
				g.drawImage(rotate.getImage(), rotateLocation.x, rotateLocation.y, this);

				g.setColor(new Color(0x7e8084));
				// The labels show the logical size, not the scaled size on screen, so they stay
				// the same across zoom levels.
				final String heightLabel = viewportSize.height + " px";
				// The visual bounds of the glyph vector are used to center the label horizontally
				// on the middle of the axis icon.
				final GlyphVector heightGlyphVector = g.getFont().createGlyphVector(g.getFontMetrics().getFontRenderContext(), heightLabel);
				final Rectangle2D heightBounds = heightGlyphVector.getVisualBounds();
				((Graphics2D) g).drawGlyphVector(heightGlyphVector,
						bounds.x - VIEWPORT_BORDER - AXIS_MARGIN - axisY.getIconWidth() / 2 - (int) heightBounds.getWidth() / 2,
						bounds.y + 33 + 9 + (int) heightBounds.getHeight() / 2);

				final String widthLabel = viewportSize.width + " px";
				final GlyphVector widthGlyphVector = g.getFont().createGlyphVector(g.getFontMetrics().getFontRenderContext(), widthLabel);
				final Rectangle2D widthBounds = widthGlyphVector.getVisualBounds();
				((Graphics2D) g).drawGlyphVector(widthGlyphVector,
						bounds.x + 30 + 22 - (int) widthBounds.getWidth() / 2,
						bounds.y - VIEWPORT_BORDER - AXIS_MARGIN - axisY.getIconWidth() / 2 + (int) widthBounds.getHeight() / 2);

				g.setColor(color);
			}
		}


		/**
		 * Centers the rotate icon where the vertical center line of the height axis icon crosses
		 * the horizontal center line of the width axis icon, above and left of the frame;
		 * RotateHandler.matches uses the same point, so drawing and hit testing agree.
		 */
		private Point getRotateLocation(Rectangle browserBounds)
		{
			final int x = browserBounds.x - VIEWPORT_BORDER - ICON_AXIS_Y.getIconWidth() / 2 - AXIS_MARGIN - ICON_ROTATE.getIconWidth() / 2;
			final int y = browserBounds.y - VIEWPORT_BORDER - ICON_AXIS_X.getIconHeight() / 2 - AXIS_MARGIN - ICON_ROTATE.getIconHeight() / 2;
			return new Point(x, y);
		}


		/**
		 * A percentage scaling from the viewport becomes a factor, e.g. 150 becomes 1.5, and it is
		 * taken as is, without the range clamp that setViewportScaling applies. A null viewport
		 * clears the size and resets the factor to 1.0, so relayout lets the browser fill the
		 * panel.
		 */
		public void apply(PreviewViewport viewport)
		{
			if (viewport != null)
			{
				_viewportSize = new Dimension(viewport.getWidth(), viewport.getHeight());
				_viewportScaling = viewport.getScaling() / 100.0f;
			}
			else
			{
				_viewportSize = null;
				_viewportScaling = 1.0f;
			}
			relayout();
		}


		/**
		 * Rejects zero and negative factors, clamps to the scale range when one exists, and
		 * relayouts only on an actual change; e.g. with a range of 0.5 to 2.0, a request for 3.0
		 * becomes 2.0.
		 */
		public void setViewportScaling(float scaling)
		{
			if (scaling <= 0) throw new IllegalArgumentException("Scaling must not be <= 0");
			if (_viewportScalingRange != null)
			{
				scaling = Math.max(_viewportScalingRange[0], Math.min(_viewportScalingRange[1], scaling));
			}
			if (_viewportScaling != scaling)
			{
				_viewportScaling = scaling;
				relayout();
			}
		}


		/**
		 * Walks the steps from the largest down and applies the first clamped step below the
		 * current factor. With a range of 0.5 to 2.0 and a factor of 0.6: 5.0, 3.0 and 2.0 clamp
		 * to 2.0, and 1.5, 1.0 and 0.75 are not below 0.6, but 0.5 is, so 0.5 is set. When no step
		 * is smaller, the factor stays unchanged.
		 */
		public void decreaseScaling()
		{
			for (int i = SCALING_STEPS.length - 1; i >= 0; --i)
			{
				float step = SCALING_STEPS[i];
				if (_viewportScalingRange != null)
				{
					step = Math.max(_viewportScalingRange[0], Math.min(_viewportScalingRange[1], step));
				}
				if (step < _viewportScaling)
				{
					setViewportScaling(step);
					break;
				}
			}
		}


		/**
		 * Compares against the range minimum when a range exists, otherwise against the smallest
		 * step; the navigator uses the result to enable the decrease button.
		 */
		public boolean canDecreaseScaling()
		{
			if (_viewportScalingRange != null)
			{
				return _viewportScaling > _viewportScalingRange[0];
			}
			return _viewportScaling > SCALING_STEPS[0];
		}


		/**
		 * Mirror of decreaseScaling: walks the steps upward and applies the first clamped step
		 * above the current factor, e.g. 1.0 goes to 1.5.
		 */
		public void increaseScaling()
		{
			for (float step : SCALING_STEPS)
			{
				if (_viewportScalingRange != null)
				{
					step = Math.max(_viewportScalingRange[0], Math.min(_viewportScalingRange[1], step));
				}
				if (step > _viewportScaling)
				{
					setViewportScaling(step);
					break;
				}
			}
		}


		/**
		 * Compares against the range maximum when a range exists, otherwise against the largest
		 * step.
		 */
		public boolean canIncreaseScaling()
		{
			if (_viewportScalingRange != null)
			{
				return _viewportScaling < _viewportScalingRange[1];
			}
			return _viewportScaling < SCALING_STEPS[SCALING_STEPS.length - 1];
		}


		/**
		 * Picks the factor that fits the whole logical viewport into this pane after reserving the
		 * frame, the axis icon and two axis margins on each side, capped at 1.0 so that fitting
		 * only shrinks. With a 24-px axis icon, x is 16 + 24 + 40 = 80, so a 1000-px wide pane
		 * leaves 840 px, and a 1280-px wide viewport gives 840 / 1280 = 0.656; the smaller of the
		 * two axis fits wins. Needs a viewport size, which canFitViewport reports.
		 */
		public void fitViewport()
		{
			final Dimension componentSize = PreviewComponent.this.getSize();
			final int x = VIEWPORT_BORDER + ICON_AXIS_Y.getIconWidth() + AXIS_MARGIN * 2;
			final int y = VIEWPORT_BORDER + ICON_AXIS_X.getIconHeight() + AXIS_MARGIN * 2;
			int width = componentSize.width - x * 2;
			int height = componentSize.height - y * 2;
			float fitx = (float) width / _viewportSize.width;
			float fity = (float) height / _viewportSize.height;
			float fit = Math.min(fitx, fity);
			float scaling = Math.min(1.0f, fit);
			setViewportScaling(scaling);
		}


		public boolean canFitViewport()
		{
			return _viewportSize != null;
		}


		/**
		 * Scales the logical size with ceil, e.g. 1280 at 0.75 gives 960 and 1001 at 0.5 gives
		 * 501, then centers the browser area in the panel. The minimum and preferred sizes add the
		 * frame, two axis margins and the axis icon on both sides, so the enclosing scroll pane
		 * starts scrolling once the decorated area no longer fits.
		 */
		public void relayout()
		{
			final Dimension size = getSize();
			if (_viewportSize != null)
			{
				final int width = (int) Math.ceil(_viewportScaling * _viewportSize.width);
				final int height = (int) Math.ceil(_viewportScaling * _viewportSize.height);
				_browserComponent.setSize(width, height);
				_browserComponent.setLocation((size.width - width) / 2, (size.height - height) / 2);
				int minWidth = width + (VIEWPORT_BORDER + AXIS_MARGIN + AXIS_MARGIN + ICON_AXIS_Y.getIconWidth()) * 2;
				int minHeight = height + (VIEWPORT_BORDER + AXIS_MARGIN + AXIS_MARGIN + ICON_AXIS_X.getIconHeight()) * 2;
				setMinimumSize(new Dimension(minWidth, minHeight));
				setPreferredSize(new Dimension(minWidth, minHeight));
			}
			else
			{
				// Without a viewport, the browser takes the whole panel and the fixed sizes from
				// the other branch are cleared.
				_browserComponent.setSize(size.width, size.height);
				_browserComponent.setLocation(0, 0);
				setMinimumSize(null);
				setPreferredSize(null);
			}
			// The factor is pushed to the browser only when it differs from the last pushed value,
			// so resizes and rotations that keep the factor do not rescale the browser again.
			if (_viewportScalingUpdated != _viewportScaling)
			{
				_viewportScalingUpdated = _viewportScaling;
				_browser.getViewport().setScaleFactor(_viewportScaling);
			}
			revalidate();
			repaint();
			// The navigator is refreshed last, so its minimap reflects the new bounds.
			updateNavigator();
		}


		public float getViewportScaling()
		{
			return _viewportScaling;
		}


		/**
		 * Bounds in this panel's coordinates; CachingModel uses their offset to relate the outer
		 * scroll position to the browser area.
		 */
		public Rectangle getBrowserComponentBounds()
		{
			return _browserComponent.getBounds();
		}


		/**
		 * Panel size changes recenter the browser area, since relayout centers by the panel's
		 * current size.
		 */
		@Override
		public void componentResized(ComponentEvent e)
		{
			relayout();
		}


		@Override
		public void componentMoved(ComponentEvent e)
		{
			// empty
		}


		@Override
		public void componentShown(ComponentEvent e)
		{
			// empty
		}


		@Override
		public void componentHidden(ComponentEvent e)
		{
			// empty
		}


		/**
		 * Hit test over the same rectangle the rotate icon is painted in.
		 */
		private class RotateHandler implements PixelInteraction.Handler, PixelInteraction.ToolTipSupport
		{
			@Override
			public boolean matches(int x, int y)
			{
				final Rectangle bounds = _browserComponent.getBounds();
				final Point location = getRotateLocation(bounds);
				return x >= location.x && y >= location.y && x < location.x + ICON_ROTATE.getIconWidth() && y < location.y + ICON_ROTATE.getIconHeight();
			}


			/**
			 * Swaps the logical width and height in place, e.g. 1280 x 800 becomes 800 x 1280, and
			 * relayouts; the factor is kept.
			 */
			@Override
			public void handle(int event, int x, int y)
			{
				final int width = _viewportSize.width;
				_viewportSize.width = _viewportSize.height;
				_viewportSize.height = width;
				relayout();
			}


			@Override
			public String getToolTipText(int x, int y)
			{
				return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.PreviewComponent_RotateViewport");
			}
		}


		/**
		 * Drag state machine over the frame strips: a press inside a strip records the origin, the
		 * size at press time and the edge flags. Each drag computes the new size from that
		 * snapshot rather than adding up steps, and a release clears everything.
		 */
		private class ResizeHandler implements PixelInteraction.Handler
		{
			/**
			 * Edge bit flags; a corner yields two flags, so width and height change together.
			 */
			private static final int LEFT = 0x01;
			private static final int RIGHT = 0x02;
			private static final int TOP = 0x04;
			private static final int BOTTOM = 0x08;

			private Point _origin;
			private Dimension _size;
			private int _direction;


			@Override
			public boolean matches(int x, int y)
			{
				return getResizeDirection(x, y) > 0;
			}


			@Override
			public void handle(int event, int x, int y)
			{
				if (event == MouseEvent.MOUSE_DRAGGED)
				{
					if (_direction > 0)
					{
						if ((_direction & LEFT) == LEFT || (_direction & RIGHT) == RIGHT)
						{
							// The delta is doubled because the browser area stays centered, so
							// each side moves by half the size change. It is divided by the factor
							// to turn screen pixels into logical pixels, and the right edge flips
							// the sign. At factor 0.5, dragging the right edge 10 px to the right
							// gives 2 * (-10) / 0.5 * -1 = +40 logical px, i.e. 20 screen px or 10
							// per side, so the grabbed edge follows the cursor.
							final float delta = (float) 2 * (_origin.x - x) / _viewportScaling * ((_direction & RIGHT) == RIGHT ? -1.0f : 1.0f);
							// Both width and height are floored at 100 logical pixels.
							_viewportSize.width = Math.max(100, (int) (_size.width + delta));
						}
						if ((_direction & BOTTOM) == BOTTOM || (_direction & TOP) == TOP)
						{
							final float delta = (float) 2 * (_origin.y - y) / _viewportScaling * ((_direction & BOTTOM) == BOTTOM ? -1.0f : 1.0f);
							_viewportSize.height = Math.max(100, (int) (_size.height + delta));
						}
						relayout();
					}
				}
				else if (event == MouseEvent.MOUSE_RELEASED)
				{
					// After a release, _direction is 0, so drags do nothing until the next press
					// inside a strip.
					_origin = null;
					_size = null;
					_direction = 0;
				}
				else if (event == MouseEvent.MOUSE_PRESSED)
				{
					final int direction = getResizeDirection(x, y);
					if (direction > 0)
					{
						_origin = new Point(x, y);
						_size = new Dimension(_viewportSize);
						_direction = direction;
					}
				}
			}


			/**
			 * Returns the edge flags for a point strictly inside the frame strips; points on the
			 * browser edge or on the outer edge of the frame match nothing, and 0 means no resize
			 * zone.
			 */
			private int getResizeDirection(int x, int y)
			{
				final Rectangle bounds = _browserComponent.getBounds();
				int flag = 0;
				if (x < bounds.x && x > bounds.x - VIEWPORT_BORDER) flag |= LEFT;
				if (x > bounds.x + bounds.width && x < bounds.x + bounds.width + VIEWPORT_BORDER) flag |= RIGHT;
				if (y < bounds.y && y > bounds.y - VIEWPORT_BORDER) flag |= TOP;
				if (y > bounds.y + bounds.height && y < bounds.y + bounds.height + VIEWPORT_BORDER) flag |= BOTTOM;
				return flag;
			}
		}
	}


	/**
	 * Undecorated window, owned by the ancestor window, holding the minimap and a row of four zoom
	 * buttons. It listens to document completion, browser component resizes and viewport selection
	 * only to refresh which buttons are enabled.
	 */
	private class NavigatorPopup extends JWindow implements Browser.Listener, ComponentListener, ViewportModel.SelectionListener
	{
		private static final long serialVersionUID = 1L;

		private final NavigatorComponent _navigatorComponent;
		private final NavigatorButton _scaleDecrease;
		private final NavigatorButton _scaleIncrease;
		private final NavigatorButton _scale100;
		private final NavigatorButton _scaleFit;

		NavigatorPopup(Window owner)
		{
			super(owner);
			setFocusableWindowState(true);

			final JPanel content = new JPanel(new BorderLayout());

			_navigatorComponent = new NavigatorComponent();
			content.add(_navigatorComponent, BorderLayout.CENTER);

			{
				final TableLayout layout = new TableLayout();
				layout.setRow(new double[]{TableLayout.PREFERRED});
				// One row with four equally wide columns, one per button.
				layout.setColumn(new double[]{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL});
				final JPanel buttons = new JPanel(layout);

				buttons.setOpaque(true);
				buttons.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xa7a7a7)),
						BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(0x929292)))
				);

				_scaleDecrease = new NavigatorButton();
				_scaleDecrease.setIcon(IconLibrary.getIcon("mpp/scale-decrease.png"));
				_scaleDecrease.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.PreviewComponent_ScaleDecrease"));
				_scaleDecrease.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Each button acts on the view and then refreshes the enabled states,
						// since the factor may now sit at a range limit.
						_component.decreaseScaling();
						updateButtons();
					}
				});
				_scaleDecrease.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(0x929292)));
				buttons.add(_scaleDecrease, new TableLayoutConstraints(0, 0));

				_scaleIncrease = new NavigatorButton();
				_scaleIncrease.setIcon(IconLibrary.getIcon("mpp/scale-increase.png"));
				_scaleIncrease.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.PreviewComponent_ScaleIncrease"));
				_scaleIncrease.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						_component.increaseScaling();
						updateButtons();
					}
				});
				_scaleIncrease.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(0x929292)));
				buttons.add(_scaleIncrease, new TableLayoutConstraints(1, 0));

				_scale100 = new NavigatorButton();
				_scale100.setIcon(IconLibrary.getIcon("mpp/scale-100.png"));
				_scale100.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.PreviewComponent_Scale100"));
				_scale100.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Resets to a factor of 1.0, which setViewportScaling still clamps to the
						// scale range.
						_component.setViewportScaling(1.0f);
						updateButtons();
					}
				});
				_scale100.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(0x929292)));
				buttons.add(_scale100, new TableLayoutConstraints(2, 0));

				_scaleFit = new NavigatorButton();
				_scaleFit.setIcon(IconLibrary.getIcon("mpp/scale-fit.png"));
				_scaleFit.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.PreviewComponent_ScaleFit"));
				_scaleFit.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// fitViewport computes the factor from the selected logical size.
						_component.fitViewport();
						updateButtons();
					}
				});
				buttons.add(_scaleFit, new TableLayoutConstraints(3, 0));

				content.add(buttons, BorderLayout.SOUTH);
			}

			setContentPane(content);

			_browser.addBrowserListener(this);
			_browser.getBrowserComponent().addComponentListener(this);
			_viewportModel.addSelectionListener(this);
		}


		public void updateViewport()
		{
			_navigatorComponent.updateViewport();
		}


		/**
		 * Recomputes the enabled states from the view; the 100 % button is always enabled.
		 */
		public void updateButtons()
		{
			_scaleIncrease.setEnabled(_component.canIncreaseScaling());
			_scaleDecrease.setEnabled(_component.canDecreaseScaling());
			_scale100.setEnabled(true);
			_scaleFit.setEnabled(_component.canFitViewport());
		}


		@Override
		public void onDocumentLoad(String url)
		{
			// ignore
		}


		@Override
		public void onDocumentComplete(String url)
		{
			updateButtons();
		}


		@Override
		public void onLocationChange(String url)
		{
			// ignore
		}


		@Override
		public void onFocusChange(EnumSet<Browser.Modifier> modifiers, Map<String, String> attributes)
		{
			// ignore
		}


		@Override
		public boolean onBeforeLocationChange(String url)
		{
			return false;
		}


		@Override
		public void componentResized(ComponentEvent e)
		{
			updateButtons();
		}


		@Override
		public void componentMoved(ComponentEvent e)
		{
			// ignore
		}


		@Override
		public void componentShown(ComponentEvent e)
		{
			// ignore
		}


		@Override
		public void componentHidden(ComponentEvent e)
		{
			// ignore
		}


		@Override
		public void onSelect(PreviewViewport viewport)
		{
			updateButtons();
		}


		/**
		 * Flat button painted from tiled background images, with the icon faded according to the
		 * button's state.
		 */
		private class NavigatorButton extends JButton
		{
			private static final long serialVersionUID = 1L;

			NavigatorButton()
			{
				this.setMargin(null);
				this.setBorder(BorderFactory.createEmptyBorder());
				this.setContentAreaFilled(false);
				this.setRequestFocusEnabled(false);
				this.setFocusable(false);
				this.setOpaque(false);
				this.setEnabled(true); // initial - selber cursor setzen
			}


			/**
			 * Keeps the cursor in step with the enabled state: a hand cursor only while the button
			 * can be clicked.
			 */
			@Override
			public void setEnabled(boolean b)
			{
				this.setCursor(b ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
				super.setEnabled(b);
			}


			@Override
			protected void paintComponent(Graphics g)
			{
				// Background image by model state: pressed beats rollover, which beats the normal
				// image.
				final ImageIcon background = getModel().isPressed()
						? IconLibrary.getIcon("mpp/navigator-action-background-active.png")
						: getModel().isRollover()
						? IconLibrary.getIcon("mpp/navigator-action-background-hover.png")
						: IconLibrary.getIcon("mpp/navigator-action-background.png");

				// Tiles the background horizontally; every tile is stretched to the button height
				// and the last one squeezed into the remaining width, e.g. a 40-px button with a
				// 16-px tile draws tiles 16, 16 and 8 px wide.
				for (int x = 0; x < getWidth(); x += background.getIconWidth())
				{
					g.drawImage(background.getImage(), x, 0, Math.min(getWidth() - x, background.getIconWidth()), getHeight(), this);
				}

				final Composite composite = ((Graphics2D) g).getComposite();
				// The icon painted by super.paintComponent is blended at 0.4 opacity when
				// disabled, 1.0 on rollover and 0.8 otherwise; the previous composite is restored
				// afterwards.
				final float opacity = !isEnabled() ? 0.4f : getModel().isRollover() ? 1.0f : 0.8f;
				((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				super.paintComponent(g);
				((Graphics2D) g).setComposite(composite);
			}
		}
	}


	/**
	 * Minimap of the browser content: paints the cached screenshot, darkens everything outside the
	 * part visible on screen, and lets that visible part be dragged to scroll. All geometry comes
	 * from CachingModel, which it refreshes on resize, load, selection, scale, browser resize and
	 * scroll events.
	 */
	private class NavigatorComponent extends JComponent implements ComponentListener, MouseListener, MouseMotionListener, Browser.Listener, ViewportModel.SelectionListener, BrowserViewport.Listener
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Upper bound in pixels for the longer side of the stored screenshot.
		 */
		private static final int SCREENSHOT_MAX_SIZE = 300;
		/**
		 * Inset kept free around the minimap when computing the scale factor.
		 */
		private static final int PADDING = 9;

		private final CachingModel _model;

		/**
		 * Outer viewport from the last paint, in this component's coordinates, used as the grab
		 * area for drags; null until the first paint.
		 */
		private Rectangle _movableViewport;
		private boolean _dragging;
		private Point _draggingOrigin;
		/**
		 * Browser and outer scroll positions at press time; each drag applies its offset to these
		 * snapshots.
		 */
		private Point _draggingInnerScrollPosition;
		private Point _draggingOuterScrollPosition;


		NavigatorComponent()
		{
			addComponentListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			_viewportModel.addSelectionListener(this);
			_browser.addBrowserListener(this);
			_browser.getViewport().addListener(this);
			_model = new CachingModel();
		}


		public void updateViewport()
		{
			_model.onViewportModification(true, true);
		}


		/**
		 * Paints in minimap coordinates by translating to the centered content rectangle: a white
		 * backing, the optional screenshot stretched to the content size and a thin outline, then
		 * the darkened surroundings and two frames.
		 */
		@Override
		protected void paintComponent(Graphics g)
		{
			final Color color = g.getColor();
			final Dimension size = getSize();
			g.setColor(new Color(0xb3b4b5));
			g.fillRect(0, 0, size.width, size.height);
			g.setColor(new Color(0x929292));
			g.drawLine(0, 0, size.width, 0);
			g.drawLine(0, 0, 0, size.height);
			g.drawLine(size.width - 1, 0, size.width - 1, size.height);

			final Dimension navigationSize = _model.getSize();

			final Point origin = new Point();
			origin.x = (size.width - navigationSize.width) / 2;
			origin.y = (size.height - navigationSize.height) / 2;
			g.translate(origin.x, origin.y);

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, navigationSize.width, navigationSize.height);
			final BufferedImage background = _model.getBackground();
			if (background != null)
			{
				g.drawImage(background, 0, 0, navigationSize.width, navigationSize.height, this);
			}

			g.setColor(new Color(0x929292));
			drawOutline(g, new Rectangle(new Point(0, 0), navigationSize), 1);

			final Rectangle componentViewport = _model.getComponentViewport();
			final Rectangle browserViewport = _model.getBrowserViewport();
			// The highlighted area is the overlap of the area visible on screen and the browser's
			// visible area, both in minimap coordinates.
			final Rectangle outerViewport = NullSafe.nvl(componentViewport.intersection(browserViewport), componentViewport);

			_movableViewport = new Rectangle(outerViewport);
			_movableViewport.translate(origin.x, origin.y);

			// Four fills, made translucent by the alpha-carrying Color constructor, cover
			// everything outside the highlighted area: a full-width band above it, left and right
			// pieces level with it, and a full-width band below.
			g.setColor(new Color(0x66000000, true));
			g.fillRect(0, 0, navigationSize.width, outerViewport.y);
			g.fillRect(0, outerViewport.y, outerViewport.x, outerViewport.height);
			g.fillRect(outerViewport.x + outerViewport.width, outerViewport.y, navigationSize.width - (outerViewport.x + outerViewport.width), outerViewport.height);
			g.fillRect(0, outerViewport.y + outerViewport.height, navigationSize.width, navigationSize.height - (outerViewport.y + outerViewport.height));

			g.setColor(new Color(0xccffffff, true));
			// The browser viewport gets a wide light frame, and the overlap gets a narrower
			// colored frame drawn on top.
			drawOutline(g, browserViewport, 5);

			g.setColor(new Color(0x81244f));
			drawOutline(g, outerViewport, 2);

			final ImageIcon left;
			final ImageIcon right;
			// The handles switch to the inactive images when the highlighted area is at least as
			// wide as the minimap; the same width test picks the top and bottom images.
			if (navigationSize.width <= outerViewport.width)
			{
				left = IconLibrary.getIcon("mpp/navigator-viewport-border-left-inactive.png");
				right = IconLibrary.getIcon("mpp/navigator-viewport-border-right-inactive.png");
			}
			else
			{
				left = IconLibrary.getIcon("mpp/navigator-viewport-border-left.png");
				right = IconLibrary.getIcon("mpp/navigator-viewport-border-right.png");
			}
			// Left and right handles sit inside the highlighted frame at mid height, top and
			// bottom handles at mid width.
			g.drawImage(left.getImage(), outerViewport.x, outerViewport.y + outerViewport.height / 2 - left.getIconHeight() / 2, this);
			g.drawImage(right.getImage(), outerViewport.x + outerViewport.width - right.getIconWidth(), outerViewport.y + outerViewport.height / 2 - right.getIconHeight() / 2, this);

			final ImageIcon top;
			final ImageIcon bottom;
			if (navigationSize.width <= outerViewport.width)
			{
				top = IconLibrary.getIcon("mpp/navigator-viewport-border-top-inactive.png");
				bottom = IconLibrary.getIcon("mpp/navigator-viewport-border-bottom-inactive.png");
			}
			else
			{
				top = IconLibrary.getIcon("mpp/navigator-viewport-border-top.png");
				bottom = IconLibrary.getIcon("mpp/navigator-viewport-border-bottom.png");
			}
			g.drawImage(top.getImage(), outerViewport.x + outerViewport.width / 2 - top.getIconWidth() / 2, outerViewport.y, this);
			g.drawImage(bottom.getImage(), outerViewport.x + outerViewport.width / 2 - bottom.getIconWidth() / 2, outerViewport.y + outerViewport.height - bottom.getIconHeight(), this);

			g.translate(-origin.x, -origin.y);

			g.setColor(color);

			super.paintComponent(g);
		}


		@Override
		public void componentResized(ComponentEvent e)
		{
			// A new navigator size changes the scale factor, so both size and position are
			// recomputed.
			_model.onViewportModification(true, true);
		}


		@Override
		public void componentMoved(ComponentEvent e)
		{
			// ignore
		}


		@Override
		public void componentShown(ComponentEvent e)
		{
			// ignore
		}


		@Override
		public void componentHidden(ComponentEvent e)
		{
			// ignore
		}


		@Override
		public void mouseClicked(MouseEvent e)
		{
			// ignore
		}


		/**
		 * A drag starts only on a press inside the highlighted area; it captures the browser
		 * scroll position, or the origin when the browser reports none, and the outer scroll
		 * position.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (_movableViewport != null && _movableViewport.contains(e.getPoint()))
			{
				_dragging = true;
				_draggingOrigin = e.getPoint();
				_draggingInnerScrollPosition = NullSafe.nvl(_browser.getViewport().getScrollPosition(), new Point());
				_draggingOuterScrollPosition = PreviewComponent.this.getScrollPosition();
			}
		}


		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (_dragging)
			{
				_dragging = false;
				_draggingOrigin = null;
				_draggingInnerScrollPosition = null;
				_draggingOuterScrollPosition = null;
			}
		}


		@Override
		public void mouseEntered(MouseEvent e)
		{
			// ignore
		}


		@Override
		public void mouseExited(MouseEvent e)
		{
			// ignore
		}


		/**
		 * Turns the mouse offset in minimap pixels into both scroll targets. Dividing by the
		 * factor gives browser content pixels, clamped to 0 through the browser scroll range;
		 * multiplying those by the view factor gives outer pane pixels, clamped to its range. With
		 * factor 0.1 and view factor 0.5, a 10-px drag scrolls the browser by 100 px and the outer
		 * pane by 50 px. The model is updated directly, so the repaint shows the new frame without
		 * waiting for the background update.
		 */
		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (_dragging)
			{
				final Point point = e.getPoint();

				final int deltaX = point.x - _draggingOrigin.x;
				final int deltaY = point.y - _draggingOrigin.y; 

				final Point browserScrollPosition = new Point();
				final float factor = _model.getFactor();
				final Dimension browserScrollRange = _model.getBrowserScrollRange();
				browserScrollPosition.x = Math.max(0, Math.min(_draggingInnerScrollPosition.x + (int) (deltaX / factor), browserScrollRange.width));
				browserScrollPosition.y = Math.max(0, Math.min(_draggingInnerScrollPosition.y + (int) (deltaY / factor), browserScrollRange.height));
				_browser.getViewport().setScrollPosition(browserScrollPosition);
				_model.setBrowserScrollPosition(browserScrollPosition.x, browserScrollPosition.y);

				final Point componentScrollPosition = new Point();
				final float viewportScaling = _component.getViewportScaling();
				final Dimension componentScrollRange = _model.getComponentScrollRange();
				componentScrollPosition.x = Math.max(0, Math.min(_draggingOuterScrollPosition.x + (int) (deltaX / (1 / viewportScaling) / factor), componentScrollRange.width));
				componentScrollPosition.y = Math.max(0, Math.min(_draggingOuterScrollPosition.y + (int) (deltaY / (1 / viewportScaling) / factor), componentScrollRange.height));
				PreviewComponent.this.setScrollPosition(componentScrollPosition);
				_model.setComponentScrollPosition(componentScrollPosition.x, componentScrollPosition.y);

				repaint();
			}
		}


		@Override
		public void mouseMoved(MouseEvent e)
		{
			// ignore
		}


		@Override
		public void onDocumentLoad(String url)
		{
			// ignore
		}


		/**
		 * A finished document gets a screenshot at once and a full geometry update.
		 */
		@Override
		public void onDocumentComplete(String url)
		{
			_model.onScreenshotModification(false);
			_model.onViewportModification(true, true);
		}


		@Override
		public void onLocationChange(String url)
		{
			// ignore
		}


		@Override
		public void onFocusChange(EnumSet<Browser.Modifier> modifiers, Map<String, String> attributes)
		{
			// ignore
		}


		@Override
		public boolean onBeforeLocationChange(String url)
		{
			return false;
		}


		/**
		 * After a viewport selection, the screenshot is deferred through updateLater, so it is
		 * taken about a second later.
		 */
		@Override
		public void onSelect(PreviewViewport viewport)
		{
			_model.onScreenshotModification(true);
			_model.onViewportModification(true, true);
		}


		/**
		 * Scale and resize events of the browser viewport retake the screenshot at once and
		 * recompute size and position.
		 */
		@Override
		public void onScale()
		{
			_model.onScreenshotModification(false);
			_model.onViewportModification(true, true);
		}


		@Override
		public void onResize()
		{
			_model.onScreenshotModification(false);
			_model.onViewportModification(true, true);
		}


		/**
		 * Scrolling only moves the frames, so only the position is recomputed.
		 */
		@Override
		public void onScroll()
		{
			_model.onViewportModification(false, true);
		}


		/**
		 * This model caches the required data of the outer and inner viewport.
		 * Precondition is that the update only occurs on be single thread.
		 */
		private class CachingModel
		{
			/**
			 * Single-thread executor for geometry updates; _viewportFuture tracks the last
			 * submitted task, and updateViewport submits a new one only when it is done.
			 */
			private final PausableExecutorService _viewportExecutor;
			private Future<?> _viewportFuture;

			/**
			 * Screenshot scaled by the current factor, published by updateSize for painting.
			 */
			private final AtomicReference<BufferedImage> _background;

			/**
			 * The geometry objects below are changed in place and the getters return them
			 * directly, so callers see later updates.
			 */
			private final Dimension _size;
			private final Rectangle _browserViewport;
			private final Dimension _browserScrollRange;
			private final Rectangle _componentViewport;
			private final Dimension _componentScrollRange;
			/**
			 * Pending-work flags, set by onViewportModification and consumed by the update loop.
			 */
			private final AtomicBoolean _updateSize;
			private final AtomicBoolean _updatePosition;
			/**
			 * Minimap pixels per browser content pixel; 0 until the first successful updateSize.
			 */
			private float _factor;

			/**
			 * Separate executor for screenshots, paused to defer a capture.
			 */
			private final PausableExecutorService  _screenshotExecutor;
			/**
			 * Timer that unpauses the screenshot executor after the delay; the timer task sets it
			 * back to null.
			 */
			private Timer _screenshotLater;
			private Future<?> _screenshotFuture;
			/**
			 * Last captured screenshot, at most SCREENSHOT_MAX_SIZE on its longer side; it reaches
			 * the painted background only through updateSize.
			 */
			private final AtomicReference<BufferedImage> _screenshot;


			CachingModel()
			{
				_viewportExecutor = PausableExecutorService.Executors.newSingleThreadExecutor();

				_background = new AtomicReference<BufferedImage>();

				_size = new Dimension();
				_browserViewport = new Rectangle();
				_browserScrollRange = new Dimension();
				_componentViewport = new Rectangle();
				_componentScrollRange = new Dimension();
				_updateSize = new AtomicBoolean();
				_updatePosition = new AtomicBoolean();

				_screenshotExecutor = PausableExecutorService.Executors.newSingleThreadExecutor();
				_screenshot = new AtomicReference<BufferedImage>();
			}


			public void onScreenshotModification(boolean updateLater)
			{
				updateScreenshot(updateLater);
			}


			/**
			 * Drops the request while an earlier capture is still queued or running, so a burst of
			 * events leads to one capture. Otherwise it cancels any pending delay timer, then
			 * pauses the executor behind a new one-second timer when updateLater is set, or
			 * unpauses it at once, and submits a capture task.
			 */
			private synchronized void updateScreenshot(boolean updateLater)
			{
				if (_screenshotFuture != null && !_screenshotFuture.isDone())
				{
					return;
				}
				if (_screenshotLater != null)
				{
					_screenshotLater.cancel();
					_screenshotLater = null;
				}
				if (updateLater)
				{
					// Pausing before the submit keeps the task queued until the timer task
					// unpauses the executor about 1000 ms later.
					_screenshotExecutor.pause();
					_screenshotLater = new Timer();
					_screenshotLater.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							_screenshotLater = null;
							_screenshotExecutor.unpause();
						}
					}, 1000);
				}
				else
				{
					_screenshotExecutor.unpause();
				}
				_screenshotFuture = _screenshotExecutor.submit(new Runnable()
				{
					@Override
					public void run()
					{
						BufferedImage bufferedImage = null;
						final Image capture = _browser.captureScreenshot(false);
						// The capture may be a BufferedImage or a toolkit image that wraps one;
						// any other type, or null, stores null.
						if (capture instanceof BufferedImage)
						{
							bufferedImage = (BufferedImage) capture;
						}
						else if (capture instanceof ToolkitImage)
						{
							bufferedImage = ((ToolkitImage) capture).getBufferedImage();
						}
						if (bufferedImage != null)
						{
							// Resize to maximum (300x300).
							float width = bufferedImage.getWidth();
							float height = bufferedImage.getHeight();
							// Downscales so the longer side becomes SCREENSHOT_MAX_SIZE while
							// keeping the aspect ratio; e.g. 1200 x 800 uses 300 / 1200 = 0.25 and
							// yields 300 x 200. Smaller captures are kept as they are.
							if (width > SCREENSHOT_MAX_SIZE || height > SCREENSHOT_MAX_SIZE)
							{
								float scaled = SCREENSHOT_MAX_SIZE / (width >= height ? width : height);
								bufferedImage = ImageUtil.scaleImage(bufferedImage, scaled, scaled);
							}
						}
						_screenshot.set(bufferedImage);
					}
				});
			}


			public BufferedImage getBackground()
			{
				return _background.get();
			}


			/**
			 * Merges the request into the pending flags: compareAndSet(false, x) only ever turns a
			 * flag on, so a false argument leaves an earlier true request in place. Then it starts
			 * a worker if none is running.
			 */
			public void onViewportModification(boolean size, boolean position)
			{
				_updateSize.compareAndSet(false, size);
				_updatePosition.compareAndSet(false, position);
				updateViewport();
			}


			public float getFactor()
			{
				return _factor;
			}


			public Dimension getSize()
			{
				return _size;
			}


			public Rectangle getBrowserViewport()
			{
				return _browserViewport;
			}
			

			public Dimension getBrowserScrollRange()
			{
				return _browserScrollRange;
			}


			public Rectangle getComponentViewport()
			{
				return _componentViewport;
			}
			

			public Dimension getComponentScrollRange()
			{
				return _componentScrollRange;
			}


			/**
			 * Turns a browser scroll offset in content pixels into the minimap position of the
			 * browser frame; uses the _factor from updateSize.
			 */
			public void setBrowserScrollPosition(int x, int y)
			{
				_browserViewport.x = (int) (x * _factor);
				_browserViewport.y = (int) (y * _factor);
			}


			/**
			 * Places the on-screen frame relative to the browser frame, so it must run after
			 * setBrowserScrollPosition. The outer scroll offset minus the browser area's position
			 * in the view is a distance in screen pixels; dividing by the view factor gives
			 * browser pixels, and _factor gives minimap pixels. The result is negative when the
			 * visible area starts left of or above the browser area.
			 */
			public void setComponentScrollPosition(int x, int y)
			{
				final Rectangle browserBounds = _component.getBrowserComponentBounds();
				final float viewportScaling = _component.getViewportScaling();
				_componentViewport.x = (int) (_browserViewport.x + (x - browserBounds.x) * _factor * (1 / viewportScaling));
				_componentViewport.y = (int) (_browserViewport.y + (y - browserBounds.y) * _factor * (1 / viewportScaling));
			}


			/**
			 * Starts a worker only when none is running and work is pending. The worker loops
			 * until both flags are clear, handling size before position because position uses the
			 * factor that size computes, so flags raised while it runs are handled in the same
			 * task; it then repaints once.
			 */
			public synchronized void updateViewport()
			{
				if (_viewportFuture != null && !_viewportFuture.isDone())
				{
					return;
				}
				if (_updateSize.get() || _updatePosition.get())
				{
					_viewportFuture = _viewportExecutor.submit(new Runnable()
					{
						@Override
						public void run()
						{
							while (_updateSize.get() || _updatePosition.get())
							{

								if (_updateSize.get())
								{
									_updateSize.set(false);
									updateSize();
								}
								if (_updatePosition.get())
								{
									_updatePosition.set(false);
									updatePosition();
								}
							}
							repaint();
						}
					});
				}
			}


			/**
			 * Reads the browser scroll position, treating null as the origin, and the outer scroll
			 * bars, then moves both frames.
			 */
			private void updatePosition()
			{
				final Point browserScrollPosition = NullSafe.nvl(_browser.getViewport().getScrollPosition(), new Point());
				setBrowserScrollPosition(browserScrollPosition.x, browserScrollPosition.y);
				final Point componentScrollPosition = PreviewComponent.this.getScrollPosition();
				setComponentScrollPosition(componentScrollPosition.x, componentScrollPosition.y);
			}


			/**
			 * Runs only when the navigator has room beyond the padding and the browser reports
			 * positive viewport and content sizes; otherwise all cached geometry keeps its
			 * previous values.
			 */
			private void updateSize()
			{
				final Dimension size = NavigatorComponent.this.getSize();
				if (size.width > PADDING * 2 && size.height > PADDING * 2)
				{
					final BrowserViewport browserViewport = _browser.getViewport();
					final Dimension browserViewportSize = browserViewport.getSize();
					final Dimension browserContentSize = browserViewport.getContentSize();
					if (browserViewportSize != null && browserViewportSize.width > 0 && browserViewportSize.height > 0
							&& browserContentSize != null && browserContentSize.width > 0 && browserContentSize.height > 0)
					{
						// Calculate the factor to scale to the current navigator size.
						final float factorX = (float) (size.width - PADDING * 2) / browserContentSize.width;
						final float factorY = (float) (size.height - PADDING * 2) / browserContentSize.height;
						// The smaller axis factor keeps the whole content inside the padded area;
						// e.g. 152 x 132 px of room and 1280 x 3000 content give 0.119 and 0.044,
						// so the factor is 0.044 and the minimap is 56 x 132.
						_factor = Math.min(factorX, factorY);

						// Browser content size (scaled).
						_size.width = (int) (_factor *  browserContentSize.width);
						_size.height = (int) (_factor *  browserContentSize.height);

						// Browser scroll pane viewport.
						_browserViewport.width = (int) (_factor * browserViewportSize.width);
						_browserViewport.height = (int) (_factor * browserViewportSize.height);
						// The scroll ranges stay in unscaled browser content pixels, because
						// mouseDragged clamps browser scroll positions against them.
						_browserScrollRange.width = browserContentSize.width - browserViewportSize.width;
						_browserScrollRange.height = browserContentSize.height - browserViewportSize.height;

						// Component viewport.
						final Dimension componentSize = PreviewComponent.this.getSize();
						final float viewportScaling = _component.getViewportScaling();
						// The outer pane's visible area, turned into browser pixels by dividing by
						// the view factor and then into minimap pixels.
						_componentViewport.width = (int) (componentSize.width * _factor * (1 / viewportScaling));
						_componentViewport.height = (int) (componentSize.height * _factor * (1 / viewportScaling));
						// The outer scroll range is the scroll bar maximum minus the visible
						// extent, in outer pane pixels.
						_componentScrollRange.width = getHorizontalScrollBar().getMaximum() - getViewport().getWidth();
						_componentScrollRange.height = getVerticalScrollBar().getMaximum() - getViewport().getHeight();

						// Navigator background.
						BufferedImage background = _screenshot.get();
						if (background != null)
						{
							background = ImageUtil.scaleImage(background, _factor, _factor);
						}
						_background.set(background);
					}
				}
			}
		}
	}
}
