/*
 * List view for report results with a hover overlay. As the mouse moves, the index under it is
 * tracked. If the cell renderer is a ResultListRenderer, the component it returns for that entry
 * is placed in a child panel over the cell. Mouse movement, model changes and per-object repaints
 * all place the overlay through showMouseComponent. locationToIndex maps space outside the visible
 * area or below the last row to -1, which hides the overlay.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Represents a list to hold and render the result-entries of the report-plugin.
 * @param <T> Type of the result-entries
 */
@SuppressWarnings("serial")
class ResultList<T> extends JList<T> implements MouseMotionListener, MouseListener
{
	public interface ResultListModel<T> extends ListModel<T>
	{
		public T getElementAt(int index);

		public int indexOf(T object);
	}

	public interface ResultListRenderer<T> extends ListCellRenderer<T>
	{
		public Component getMouseOverComponent(JList<T> list, T object, int index);
	}

	/**
	 * Overlay panel laid over the hovered cell; it is hidden and empty when nothing is hovered.
	 */
	private final JPanel _mouseComponent;
	/**
	 * Index of the hovered row, or -1 for none.
	 */
	private int _mouseIndex = -1;

	ResultList()
	{
		super();
		setOpaque(false);
		setBorder(null);
		setFocusable(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		enableInputMethods(true);
		addMouseMotionListener(this);
		addMouseListener(this);
		setFixedCellWidth(0);

		_mouseComponent = new JPanel(new BorderLayout());
		_mouseComponent.setVisible(false);
		add(_mouseComponent);
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	/**
	 * Hover state belongs to the old model, so it is cleared before the model is swapped.
	 */
	public void setModel(ResultListModel<T> model)
	{
		showMouseComponent(-1);
		super.setModel(model);
	}

	/**
	 * Callable from any thread. On the event dispatch thread it rebuilds the overlay if the object
	 * is hovered, and repaints its cell only when that cell is visible. Objects the model cannot
	 * locate are ignored.
	 */
	public void repaint(final T object)
	{
		EventDispatchThreadHelper.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				int index = indexOf(object);
				if (index > -1)
				{
					if (_mouseIndex == index)
					{
						showMouseComponent(_mouseIndex);
					}
					final Rectangle bounds = getCellBounds(index, index);
					final Rectangle visible = ResultList.this.getVisibleRect();
					if (visible.intersects(bounds))
					{
						repaint(bounds);
					}
				}
			}
		});
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		int index = locationToIndex(e.getPoint());
		if (_mouseIndex != index)
		{
			showMouseComponent(index);
		}
	}

	protected void showMouseComponent(int index)
	{
		// The overlay is emptied and hidden first, so it stays hidden for index -1, a renderer
		// that is not a ResultListRenderer, a null element or a null mouse-over component.
		_mouseIndex = index;
		_mouseComponent.removeAll();
		_mouseComponent.setVisible(false);
		if (index > -1)
		{
			final ListCellRenderer<? super T> renderer = getCellRenderer();
			if (renderer instanceof ResultListRenderer)
			{
				final ListModel<T> model = getModel();
				final T object = model.getElementAt(index);
				if (object != null)
				{
					final Component component = ((ResultListRenderer<T>) renderer).getMouseOverComponent(this, object, index);
					if (component != null)
					{
						_mouseComponent.add(component, BorderLayout.CENTER);
						_mouseComponent.setBounds(getCellBounds(index, index));
						_mouseComponent.setVisible(true);
						_mouseComponent.repaint();
					}
				}
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// Treated as a move, so a point outside the visible area maps to -1 and hides the overlay.
		mouseMoved(e);
	}

	@Override
	public int locationToIndex(final Point location)
	{
		final Rectangle bounds = getVisibleRect();
		if (bounds.contains(location))
		{
			final int index = super.locationToIndex(location);
			final ListModel<T> model = getModel();
			// JList reports the nearest row, so a point in the empty space below the last row
			// would map to that row; that case returns -1 instead.
			if (model != null && index + 1 == model.getSize())
			{
				final Rectangle lastEntryBounds = getCellBounds(index, index);
				if (lastEntryBounds != null && !lastEntryBounds.contains(location))
				{
					return -1;
				}
			}
			return index;
		}
		return -1;
	}

	private int indexOf(final T object)
	{
		final ListModel<T> model = getModel();
		if (model instanceof ResultListModel)
		{
			return ((ResultListModel<T>) model).indexOf(object);
		}
		return -1;
	}
}
