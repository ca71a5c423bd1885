/*
 * Wraps a base component in a panel and shows a second component above it in a separate
 * undecorated, non-focusable dialog that is owned by the panel's window and follows the panel's
 * screen bounds. The dialog is built lazily on first need, and component, hierarchy and
 * ancestor-bounds events move and resize it while the panel is showing. The dialog is not hidden,
 * only shrunk to one pixel at (-1,-1), and its stored bounds are restored when it becomes viewable
 * again. When the panel stops being displayable, the dialog is disposed and the window listener is
 * removed, so the next access builds a fresh one. Translucency uses per-pixel transparency where
 * available, otherwise the alpha as uniform window opacity.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.LazyReference;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * {@code LayeredComponent} is a simple wrapper for components to add an additional
 * layer. To use a {@code LayeredComponent} you should specify a component and another component for the
 * additional layer. Further you can set a float value between 0.0 and 1.0, which specifies the transparency. To
 * set the transparency, the layer is shown in an undecorated dialog.
 * <p>
 * The element of the layer use absolute position and size, you can move and resize the component without any
 * rearrangements by a relocation of the layer element, for example by a repaint operation.
 * <p>
 * The listener, children and the focus are independent from the layer component.
 *
 */
public class LayeredComponent extends JPanel implements ComponentListener, HierarchyListener, HierarchyBoundsListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Component shown inside the overlay dialog; its own visibility is also toggled by
	 * setLayerVisible.
	 */
	private final Component _layerContent;
	/**
	 * Used only when per-pixel translucency is unsupported but uniform window translucency is
	 * supported.
	 */
	private final float _layerAlpha;

	// delayed created
	private final LazyReference<BaseLayer> _layer;
	/**
	 * Window this panel is registered on as a component listener, so that moving the window also
	 * updates the overlay.
	 */
	private Window _ancestor;
	/**
	 * Requested overlay state, remembered so that it can be applied once the panel becomes
	 * showing.
	 */
	private boolean _layerViewable;

	/**
	 * Creates a new instance of {@code LayeredComponent} and initializes it with the specified
	 * {@code base} and {@code layer} components.
	 *
	 * @param base The base component. Must not be {@code null}.
	 * @param layer The layer component. Must not be {@code null}.
	 * @param layerAlpha The alpha value used for the overlay window, but must be within [0,1].
	 */
	public LayeredComponent(final Component base, final Component layer, final float layerAlpha)
	{
		super(new BorderLayout());
		this._layerContent = layer;
		this._layerAlpha = layerAlpha;
		add(base, BorderLayout.CENTER);
		addComponentListener(this);
		addHierarchyListener(this);
		addHierarchyBoundsListener(this);
		// The dialog needs an owning window, which exists only after the panel is in a window, so
		// creation waits until the first get.
		_layer = LazyReference.create(new BaseLayerGenerator());
	}

	/**
	 * Also called for the ancestor window, because the generator registers this panel as that
	 * window's listener.
	 */
	public void componentResized(ComponentEvent e)
	{
		if (isShowing())
		{
			_layer.get().updateBounds(this);
		}
	}

	public void componentMoved(ComponentEvent e)
	{
		if (isShowing())
		{
			_layer.get().updateBounds(this);
		}
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	/**
	 * Only the first matching flag in this chain is handled, so an event with several flags gets
	 * one reaction.
	 */
	public void hierarchyChanged(HierarchyEvent e)
	{
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
		{
			boolean visible = isShowing();
			if (visible)
			{
				BaseLayer layer = _layer.get();
				layer.updateBounds(this);
				layer.setViewable(_layerViewable);
			}
			else
			{
				final BaseLayer layer = _layer.getIfSet();
				if (layer != null)
				{
					layer.setViewable(false);
				}
			}
		}
		else if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED)
		{
			if (!isDisplayable())
			{
				// Takes the dialog out of the lazy reference so that a later get builds a new one
				// for the new window.
				final BaseLayer layer = _layer.reset();
				if (layer != null)
				{
					if (_ancestor != null)
					{
						_ancestor.removeComponentListener(this);
						_ancestor = null;
					}
					layer.setVisible(false);
					layer.dispose();
				}
			}
		}
		else if ((e.getChangeFlags() & HierarchyEvent.ANCESTOR_MOVED) == HierarchyEvent.ANCESTOR_MOVED)
		{
			// Ancestor change
			if (isShowing())
			{
				_layer.get().updateBounds(this);
			}
		}
		else if ((e.getChangeFlags() & HierarchyEvent.ANCESTOR_RESIZED) == HierarchyEvent.ANCESTOR_RESIZED)
		{
			// size has changed
			final BaseLayer layer = _layer.getIfSet();
			if (layer != null)
			{
				// Only the size is updated here; the location is left to the move handlers.
				layer.setSize(getSize());
			}
		}
	}

	public void ancestorMoved(HierarchyEvent e)
	{
		if (isShowing())
		{
			_layer.get().updateBounds(this);
		}
	}

	public void ancestorResized(HierarchyEvent e)
	{
		if (isShowing())
		{
			_layer.get().updateBounds(this);
		}
	}

	/**
	 * Three cases: showing and on means build, place and reveal the dialog; off means shrink it if
	 * it exists and hide the content; on while not showing only marks the content visible, and
	 * hierarchyChanged applies the flag later.
	 */
	public void setLayerVisible(final boolean layerVisible)
	{
		_layerViewable = layerVisible;
		if (layerVisible && isShowing())
		{
			BaseLayer layer = _layer.get();
			layer.updateBounds(this);
			_layerContent.setVisible(true);
			layer.setViewable(true);
			layer.repaint();
		}
		else if (!layerVisible)
		{
			if (_layer.isSet())
			{
				_layer.get().setViewable(false);
			}
			_layerContent.setVisible(false);
		}
		else
		{
			_layerContent.setVisible(true);
		}
	}

	// ==================================================================================================================

	private static class BaseLayer extends JDialog
	{
		private static final long serialVersionUID = 1L;

		private boolean _viewable;
		private Point _location;
		private Dimension _size;

		BaseLayer(Frame owner, boolean modal, GraphicsConfiguration gc)
		{
			super(owner, "", modal, gc);
			setContentPane(new ContentPane());
		}

		BaseLayer(Dialog owner, boolean modal, GraphicsConfiguration gc)
		{
			super(owner, "", modal, gc);
			setContentPane(new ContentPane());
		}

		public void setComponent(Component component)
		{
			((ContentPane) getContentPane()).setComponent(component);
		}

		/**
		 * On first display it raises the owner and its other owned windows; this dialog's own
		 * toFront does nothing, so the loop does not move it.
		 */
		@Override
		public void setVisible(final boolean visible)
		{
			if (visible)
			{
				if (!isVisible())
				{
					super.setVisible(true);

					final Window owner = getOwner();
					for (Window window : owner.getOwnedWindows())
					{
						window.toFront();
					}
					owner.toFront();
				}
			}
			else
			{
				super.setVisible(false);
			}
		}

		/**
		 * Callers run updateBounds before passing true, so _location and _size are set before they
		 * are restored here.
		 */
		public void setViewable(boolean viewable)
		{
			_viewable = viewable;
			if (viewable)
			{
				super.setLocation(_location);
				super.setSize(_size);
			}
			else
			{
				super.setSize(1, 1);
				super.setLocation(-1, -1);
			}
		}

		/**
		 * Records the target location and applies it only while viewable, so a hidden overlay
		 * stays at its one-pixel spot.
		 */
		public void setLocation(final Point location)
		{
			_location = location;
			if (_viewable)
			{
				super.setLocation(location);
			}
		}

		public void setSize(final Dimension size)
		{
			_size = size;
			if (_viewable)
			{
				super.setSize(size);
			}
		}

		/**
		 * Left empty so the overlay is not raised above other windows by toFront calls.
		 */
		public void toFront()
		{
			// do nothing
		}

		/**
		 * Converts the component's on-screen bounds into dialog bounds and clips the painting to
		 * the part not scrolled out of view.
		 */
		public void updateBounds(final JComponent component)
		{
			setLocation(component.getLocationOnScreen());
			setSize(component.getSize());
			((ContentPane) getContentPane()).setClip(computeVisibleClip(component));
		}

		/**
		 * The returned rectangle is in the component's own coordinates. Example: component at
		 * (10,5) size 200x50 in a panel at (20,30) whose parent is the view of a viewport with
		 * view rect (50,0,100,100): the clip becomes (30,35,200,50), intersected (50,35,100,50),
		 * and after subtracting (20,30) and (10,5) it is (20,0,100,50). Without any viewport it
		 * stays (0,0,w,h).
		 */
		private static Rectangle computeVisibleClip(final JComponent component)
		{
			Container parent = component.getParent();
			if (parent instanceof JViewport)
			{
				return ((JViewport) parent).getViewRect();
			}

			Rectangle clip = component.getBounds();
			Point parentLocation = new Point();
			while (parent != null)
			{
				final Container currentParent = parent;
				parent = currentParent.getParent();
				if (parent instanceof JViewport)
				{
					final Rectangle viewRect = ((JViewport) parent).getViewRect();
					final Rectangle allowedBounds = viewRect.intersection(clip);
					clip.setBounds(allowedBounds);
					break;
				}
				else
				{
					final Rectangle bounds = currentParent.getBounds();
					parentLocation.x += bounds.x;
					parentLocation.y += bounds.y;
					clip.x += bounds.x;
					clip.y += bounds.y;
				}
			}
			// Removes the summed ancestor offsets and the component's position to return from
			// outer coordinates to the component's own.
			clip.x -= parentLocation.x;
			clip.y -= parentLocation.y;
			clip.x -= component.getX();
			clip.y -= component.getY();

			return clip;
		}

		private static class ContentPane extends JPanel
		{
			private static final long serialVersionUID = 1L;

			private Rectangle _clip;

			ContentPane()
			{
				super(new BorderLayout());
			}

			public void setComponent(final Component component)
			{
				removeAll();
				add(component, BorderLayout.CENTER);
			}

			/**
			 * Restores the previous clip afterwards so later painting is unaffected; a null clip
			 * paints unclipped.
			 */
			public void paintChildren(final Graphics g)
			{
				final Shape prevClip = g.getClip();
				final Rectangle newClip = _clip;
				if (newClip != null)
				{
					g.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
				}
				super.paintComponents(g);
				g.setClip(prevClip);
			}

			public void setClip(final Rectangle clip)
			{
				_clip = clip;
				repaint();
			}
		}
	}

	// ==================================================================================================================

	private class BaseLayerGenerator implements Generator<BaseLayer>
	{
		/**
		 * Moves the listener registration to the current window before building the dialog for
		 * that window.
		 */
		public BaseLayer invoke()
		{
			final Window ancestor = GuiUtil.getWindow(LayeredComponent.this);
			if (_ancestor != ancestor)
			{
				if (_ancestor != null)
				{
					_ancestor.removeComponentListener(LayeredComponent.this);
				}
				_ancestor = ancestor;
				if (_ancestor != null)
				{
					_ancestor.addComponentListener(LayeredComponent.this);
				}
			}
			// A translucency-capable configuration is requested only when per-pixel translucency
			// is supported; otherwise null is passed.
			GraphicsConfiguration gc = null;
			if (AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSLUCENT))
			{
				gc = AWTUtilitiesWrapper.getTranslucencyCapableGC();
			}
			BaseLayer layer = ancestor instanceof Frame ? new BaseLayer((Frame) ancestor, false, gc) : new BaseLayer((Dialog) ancestor, false, gc);

			// Wheel events over the overlay are passed to the window below, so scrolling still
			// reaches the base content.
			layer.addMouseWheelListener(new MouseWheelListener()
			{
				public void mouseWheelMoved(final MouseWheelEvent e)
				{
					GuiUtil.redispatch(e, ancestor);
				}
			});
			// These must be set before setVisible makes the dialog displayable; being unfocusable
			// keeps the overlay from taking focus away from the base window.
			layer.setUndecorated(true);
			layer.setFocusableWindowState(false);
			layer.setFocusable(false);

			layer.setComponent(_layerContent);

			// The window is realised but shrunk off-screen until a caller makes it viewable.
			layer.setViewable(false);
			layer.setVisible(true);

			// Per-pixel support gives a non-opaque window shaped by its content; with only uniform
			// translucency, the alpha applies to the whole window.
			if (AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSLUCENT))
			{
				AWTUtilitiesWrapper.setWindowOpaque(layer, false);
			}
			else if (AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.TRANSLUCENT))
			{
				AWTUtilitiesWrapper.setWindowOpacity(layer, _layerAlpha);
			}

			return layer;
		}
	}
}
