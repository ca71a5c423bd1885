/*
 * Shows a fixed-height strip that, while expanded, floats a borderless window over itself holding
 * another component painted as 30-pixel rows. The window is created once the strip is inside a
 * window, is owned by that window, and is rebuilt whenever the containing window changes.
 * Hierarchy, component and window events keep its size and screen position in step with the strip.
 * The flyout is narrower than the strip by the expand icon's width, so the icon stays clickable
 * beside it. Clicking that icon switches between the strip height and all whole rows, growing
 * upward from the strip's bottom edge, while collapsing hides the flyout and shrinks the strip to
 * the collapsed icon.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Erweitert ein Component um die Darstellung mehrerer Zeilen in einem Dialog.
 */
class ParameterComponent extends JComponent
	implements ComponentListener, HierarchyListener, MouseListener {

	private static final long serialVersionUID = 1L;

	private static final ImageIcon ICON_COLLAPSED = IconLibrary.getIcon("mpp/parameter-icon-collapsed.png"); //$NON-NLS-1$
	private static final ImageIcon ICON_DIALOG_EXPAND = IconLibrary.getIcon("mpp/parameter-expand.png"); //$NON-NLS-1$
	private static final ImageIcon ICON_DIALOG_COLLAPSE = IconLibrary.getIcon("mpp/parameter-collapse.png"); //$NON-NLS-1$
	/**
	 * Height of the strip and of each flyout row; rows are painted HEIGHT pixels tall plus a
	 * one-pixel separator, so they repeat every HEIGHT + 1 pixels.
	 */
	private static final int HEIGHT = 29;

	private final SpecialistsBroker _broker;
	private final JComponent _component;

	/**
	 * Flyout window holding the wrapped component; null until a containing window is found and
	 * while none exists, so every use checks it first.
	 */
	private JWindow _layer;
    private boolean _collapsed;
	/**
	 * When true the flyout is sized to every whole row of the wrapped component instead of the
	 * strip height; any resize of the strip or its window sets it back to false.
	 */
	private boolean _showAll;
	/**
	 * Window the strip currently lives in; this component also listens to that window's component
	 * events, so moving or resizing the window moves or repacks the flyout.
	 */
	private Window _ancestor;

	ParameterComponent(final SpecialistsBroker broker, final JComponent component) {
		_broker = broker;
		_component = component;

		// Listens to itself: clicks toggle showAll, size and position changes move the flyout, and
		// hierarchy changes show, hide or rebuild it.
		addMouseListener(this);
		addComponentListener(this);
		addHierarchyListener(this);
	}

	/*-------------------- setter and getter --------------------*/

	public void setCollapsed(final boolean collapsed) {
		_collapsed = collapsed;
		// A collapsed strip shows a hand cursor and a localized tooltip, although mouseClicked
		// ignores clicks while collapsed.
		setCursor(Cursor.getPredefinedCursor(collapsed ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		setToolTipText(collapsed ? _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.mpp.ParameterComponent_Show") : null); //$NON-NLS-1$
		// Hides the flyout when collapsed and shows it, freshly sized, when expanded and on
		// screen.
		updateDialogVisibility();
	}

	public boolean isCollapsed() {
		return _collapsed;
	}

	public void setShowAll(final boolean showAll) {
		_showAll = showAll;
		// Repaints to swap the expand and collapse icons, then repacks the flyout to its new
		// height.
		repaint();
		updateDialogBounds();
	}

	/*-------------------- JComponent --------------------*/

    @Override
    protected void paintComponent(final Graphics g) {
    	// The current paint is saved and restored around the background fill; the gradient spans 0
    	// to HEIGHT whatever the actual height.
    	final Paint p = ((Graphics2D) g).getPaint();
   		((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, HEIGHT, new float[]{0, 1}, new Color[]{new Color(0xF9F9F9), new Color(0xDCDCDC)}));
    	g.fillRect(0, 0, getWidth(), getHeight());
   		((Graphics2D) g).setPaint(p);

        if (_collapsed) {
        	// Collapsed: the icon sits at the left edge.
        	g.drawImage(ICON_COLLAPSED.getImage(), 0, 0, this);
        	
           	super.paintComponent(g);
        } else {
        	final ImageIcon icon = _showAll ? ICON_DIALOG_COLLAPSE : ICON_DIALOG_EXPAND;
        	
        	// Expanded: the toggle icon sits flush with the right edge, the area mouseClicked
        	// reacts to.
        	g.drawImage(icon.getImage(), getWidth() - icon.getIconWidth(), 0, this);

           	super.paintComponent(g);
        }
    }

	@Override
	public Dimension getPreferredSize() {
		// All three size methods pin the height to HEIGHT; the width shrinks to the collapsed icon
		// when collapsed and otherwise comes from the superclass.
		if (_collapsed) {
			return new Dimension(ICON_COLLAPSED.getIconWidth(), HEIGHT);
		}

		return new Dimension(super.getPreferredSize().width, HEIGHT);
	}

	@Override
	public Dimension getMinimumSize() {
		if (_collapsed) {
			return new Dimension(ICON_COLLAPSED.getIconWidth(), HEIGHT);
		}

		return new Dimension(super.getMinimumSize().width, HEIGHT);
	}

	@Override
	public Dimension getMaximumSize() {
		if (_collapsed) {
			return new Dimension(ICON_COLLAPSED.getIconWidth(), HEIGHT);
		}

		return new Dimension(super.getMaximumSize().width, HEIGHT);
	}

	private int getFlyoutWidth() {
		// Leaves the expand icon's width uncovered at the right so the toggle stays visible next
		// to the flyout.
		return getWidth() - ICON_DIALOG_EXPAND.getIconWidth();
	}

	private int getFlyoutHeight() {
		if (_showAll) {
			final int height = _component.getPreferredSize().height;

			// A wrapped component no taller than one row keeps the strip height.
			if (height <= HEIGHT) {
				return getHeight();
			}

			// Rounds the preferred height down to whole rows of HEIGHT + 1, e.g. 95 gives 95 - 95
			// % 30 = 90, three rows, so no partial row is shown.
			return height - height % (HEIGHT + 1);
		}

    	return getHeight();
	}

	private void updateDialogBounds() {
		if (_layer != null) {
			// Invalidating the wrapped component and revalidating the content pane lets pack pick
			// up the wrapper's new size; the location follows because the height may have changed.
			_component.invalidate();
			((JComponent) _layer.getContentPane()).revalidate();
			_layer.pack();
			updateDialogLocation();
		}
	}

	private void updateDialogLocation() {
		if (_layer != null) {
			final Point location = getLocationOnScreen();
			// Aligns the flyout's bottom with the strip's bottom so a taller flyout grows upward,
			// e.g. strip at y 500, height 29, flyout 90 puts the window at y 439.
			_layer.setLocation(location.x, location.y - getFlyoutHeight() + getHeight());
		}
	}

	private void updateDialogVisibility() {
		if (_layer != null) {
			// Visible only while expanded and on screen; bounds are refreshed only on the change
			// from hidden to visible.
			final boolean visible = !_collapsed && isShowing();

			if (visible && !_layer.isVisible()) {
				updateDialogBounds();
			}

			_layer.setVisible(visible);
		}
	}

	/*-------------------- MouseListener --------------------*/

	@Override
	public void mouseClicked(final MouseEvent e) {
		// Only clicks right of the width minus the icon width, on the toggle icon, count, and only
		// while expanded.
		if (e.getX() > getWidth() - ICON_DIALOG_EXPAND.getIconWidth() && !_collapsed) {
			setShowAll(!_showAll);
		}
	}

	@Override
	public void mousePressed(final MouseEvent e) {}

	@Override
	public void mouseReleased(final MouseEvent e) {}

	@Override
	public void mouseEntered(final MouseEvent e) {}

	@Override
	public void mouseExited(final MouseEvent e) {}

	/*-------------------- ComponentListener --------------------*/

	@Override
	public void componentResized(final ComponentEvent e) {
		// Fires for the strip and for the ancestor window; a resize falls back to the strip-height
		// flyout and repacks it.
		if ((_layer != null) && _layer.isVisible()) {
			_showAll = false;
			updateDialogBounds();
		}
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
		if ((_layer != null) && _layer.isVisible()) {
			updateDialogLocation();
		}
	}

	@Override
	public void componentShown(final ComponentEvent e) {}

	@Override
	public void componentHidden(final ComponentEvent e) {}

	/*-------------------- HierarchyListener --------------------*/

	@Override
	public void hierarchyChanged(final HierarchyEvent e) {
		// Flags are tested in this order and only the first one set is acted on for each event.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
			updateDialogVisibility();
		} else if ((e.getChangeFlags() & HierarchyEvent.ANCESTOR_RESIZED) == HierarchyEvent.ANCESTOR_RESIZED) {
			if ((_layer != null) && _layer.isVisible()) {
				_showAll = false;
				updateDialogBounds();
			}
		} else if ((e.getChangeFlags() & HierarchyEvent.ANCESTOR_MOVED) == HierarchyEvent.ANCESTOR_MOVED) {
			if ((_layer != null) && _layer.isVisible()) {
				updateDialogLocation();
			}
		} else if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED) {
			// Containing window, possibly null; a null-safe compare means leaving, entering or
			// switching windows triggers a rebuild.
			final Window ancestor = GuiUtil.getWindow(this);

			if (!NullSafe.equal(_ancestor, ancestor)) {
				if (_layer != null) {
					// The old flyout is hidden and disposed before listening moves to the new
					// window, so no stale window stays on screen.
					_layer.setVisible(false);
					_layer.dispose();

					_layer = null;
				}

				if (_ancestor != null) {
					_ancestor.removeComponentListener(this);
				}

				_ancestor = ancestor;

				if (_ancestor != null) {
					_ancestor.addComponentListener(this);

					// The new flyout is owned by the ancestor window and wraps the same component;
					// updateDialogVisibility decides whether it shows right away.
					_layer = new JWindow(_ancestor);
					_layer.setFocusableWindowState(true);
					_layer.setContentPane(new ComponentWrapper(_component));
					updateDialogVisibility();
				}
			}
		}
	}

	/*---------------------------------------- private classes ----------------------------------------*/

	private class ComponentWrapper extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Content pane of the flyout: the wrapped component fills the centre over painted row
		 * stripes.
		 */
		ComponentWrapper(final JComponent component) {
			super(new BorderLayout());
			
			// Not opaque, so the superclass paint does not cover the stripes drawn first.
			setOpaque(false);
			
			add(component, BorderLayout.CENTER);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final Color c = g.getColor();
	    	final Paint p = ((Graphics2D) g).getPaint();
	   		
	   		// Each row is a HEIGHT-pixel flat fill, both gradient stops being equal, followed by a
	   		// separator line at y + HEIGHT; rows start at 0, 30, 60 and so on.
	   		for (int y = 0; y < getHeight(); y += HEIGHT + 1) {
	   			((Graphics2D) g).setPaint(new LinearGradientPaint(0, 0, 0, HEIGHT, new float[]{0, 1}, new Color[]{new Color(0xe3e2e6), new Color(0xe3e2e6)}));
		    	g.fillRect(0, y, getWidth(), HEIGHT);
		   		((Graphics2D) g).setPaint(p);
		   		
		   		g.setColor(new Color(0xcbcacd));
		   		g.drawLine(0, y + HEIGHT, getWidth() - 1, y + HEIGHT);
		   		g.setColor(c);
	   		}
	   		
	        super.paintComponent(g);
		}

		@Override
		public Dimension getPreferredSize() {
			// All three sizes equal the flyout size, so pack gives the window exactly that size,
			// tracking the strip's width and showAll.
			return new Dimension(getFlyoutWidth(), getFlyoutHeight());
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(getFlyoutWidth(), getFlyoutHeight());
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(getFlyoutWidth(), getFlyoutHeight());
		}
	}
}
