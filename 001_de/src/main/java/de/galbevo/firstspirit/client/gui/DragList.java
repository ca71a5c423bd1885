package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.swingx.JXList;

/**
 * A list component whose items can be reordered by drag and drop.<br>
 * Only {@link DefaultListModel} instances are accepted as model.
 */
public class DragList extends JXList implements DragGestureListener {

	/**
	 * Creates a DragList.
	 *
	 * @param listData the list elements; changes of the list model are written back to this list.
	 */
	public DragList(List<Object> listData) {
		// Delegates to the private constructor first so the drag gesture recognizer and drop
		// target exist before the model is installed.
		this();

		final DefaultListModel model = new DefaultListModel();
		for (Object aListData : listData) {
			model.addElement(aListData);
		}
		setModel(model);

		// Mirrors every model change into listData so the caller's list stays in the same order as
		// the model; a move from moveListItem arrives as one removal followed by one insertion.
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				// Adds in ascending index order, so each element lands at its final position; the
				// loop assumes listData already matched the model before the event.
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
					listData.add(i, model.get(i));
				}
			}

			public void intervalRemoved(ListDataEvent e) {
				// following elements shift down after each removal
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
					// Always removes at index0 because the following elements shift down after
					// each removal; removing 2..4 takes index 2 three times.
					listData.remove(e.getIndex0());
				}

			}

			public void contentsChanged(ListDataEvent e) {
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
					listData.set(i, model.get(i));
				}
			}
		});
	}

	/**
	 * setModel throws IllegalArgumentException unless the model is a DefaultListModel, so no other
	 * ListModel can be used here.
	 */
	public DragList(ListModel model) {
		this();
		setModel(model);
	}

	private DragList() {
		initDrag();
	}

	@SuppressWarnings("unchecked")
	public final void setModel(ListModel model) throws IllegalArgumentException {
		if (model instanceof DefaultListModel) {
			super.setModel(model);
		} else {
			// A null model fails here with a NullPointerException from getClass rather than this
			// exception.
			throw new IllegalArgumentException("model of " + model.getClass() + " not allowed");
		}
	}

	private void initDrag() {
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		// Registers the list as its own drop target, so drops from other components also reach
		// ListDropTargetListener.
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, _listDropTargetListener);
	}

	public DefaultListModel getListModel() {
		return (DefaultListModel) getModel();
	}

	/**
	 * Both indices must be valid model positions; to is the element's final index, and that
	 * element is selected afterwards.
	 */
	public void moveListItem(int from, int to) {
		if (from == to) {
			return;
		}

		DefaultListModel model = getListModel();
		if (from > to) {
			Object o = model.remove(from);
			model.insertElementAt(o, to);
		} else {
			// Removing first shifts later elements down by one, so inserting at to still gives the
			// item index to; moving 1 to 3 in a,b,c,d gives a,c,d,b.
			Object o = model.remove(from);
			model.insertElementAt(o, to);
		}
		setSelectedIndex(to);
	}

	//  DragGesture Handling
	public void dragGestureRecognized(DragGestureEvent dge) {
		if (!isEnabled()) {
			return;
		}

		Point p = dge.getDragOrigin();
		// ignore gestures containing a mouse exit
		Iterator<?> i = dge.iterator();
		while (i.hasNext()) {
			if (((AWTEvent) i.next()).getID() == MouseEvent.MOUSE_EXITED) {
				return;
			}
		}

		// get index to drag
		JList list = (JList) dge.getComponent();
		int index = list.locationToIndex(p);

		// locationToIndex returns -1 when there is no item, for example in an empty list.
		if (index == -1) {
			return;
		}

		// Stores the dragged index in the drop listener because the transferable carries no data;
		// drop reads the index from there.
		_listDropTargetListener.setLocalSourceObject(index);
		// On Mac a transparent one-pixel image with an offset is passed as the drag image; other
		// platforms use only the copy cursor.
		if (OsUtil.isAnyMac()) {
			dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, myTransferable, _listDragSourceListener);
		} else {
			dge.startDrag(DragSource.DefaultCopyDrop, myTransferable, _listDragSourceListener);
		}
	}


	// This is the default drag source listener for list elements
	ListDragSourceListener _listDragSourceListener = new ListDragSourceListener();

	// This is the default drop target listener for list elements
	ListDropTargetListener _listDropTargetListener = new ListDropTargetListener();

	class ListDragSourceListener implements DragSourceListener {

		// Invoked when the drag and drop operation is complete; resets the dragged index.
		public void dragDropEnd(DragSourceDropEvent e) {
			// Resets to -1 after every drag, dropped or cancelled, so a later drop cannot reuse an
			// old index.
			_listDropTargetListener.setLocalSourceObject(-1);
		}

		// Invoked when the cursor enters a drop site.
		public void dragEnter(DragSourceDragEvent e) {
			dragOver(e);
		}

		// Invoked when the cursor leaves a drop site.
		public void dragExit(DragSourceEvent e) {
			// The cursor is cleared before it is set, so the new cursor is applied even if it
			// equals the current one.
			e.getDragSourceContext().setCursor(null);
			e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
		}

		// Invoked while the cursor moves over a drop site; updates the cursor for the current drop action.
		public void dragOver(DragSourceDragEvent e) {
			e.getDragSourceContext().setCursor(null);
			switch (e.getDropAction()) {
				case DnDConstants.ACTION_NONE:
					e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
					break;
				case DnDConstants.ACTION_COPY:
				case DnDConstants.ACTION_MOVE:
				case DnDConstants.ACTION_LINK:
					e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
					break;
				default:
					break;
			}
		}

		// Invoked when the drop action changes, e.g. by pressing modifier keys.
		public void dropActionChanged(DragSourceDragEvent e) {
			dragOver(e);
		}
	}


	class ListDropTargetListener implements DropTargetListener {
		/**
		 * Holds the index being dragged; it is -1 when no drag from this list is active.
		 */
		int movingIndex = -1;

		public void setLocalSourceObject(int index) {
			movingIndex = index;
		}

		// This method is invoked when the mouse is dragging over the drop target.
		public void dragOver(DropTargetDragEvent e) {
			Point p = e.getLocation();
			// Refuses drops at components other than this list.
			if (e.getDropTargetContext().getDropTarget().getComponent() != DragList.this) {
				e.acceptDrag(DnDConstants.ACTION_NONE);
				return;
			}
			int index = DragList.this.locationToIndex(p);

			if (index != -1) {
				// Accepts only over an existing item, so drop has a valid target index.
				e.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
			} else {
				e.acceptDrag(DnDConstants.ACTION_NONE);
			}
		}

		// This method is invoked to signal a change in the drop action.
		public void dropActionChanged(DropTargetDragEvent e) {
			dragOver(e);
		}

		// This method is invoked when the drag starts operating on this drop target.
		public void dragEnter(DropTargetDragEvent e) {
			dragOver(e);
		}

		// This method is invoked when the drag ends operating on this drop target.
		public void dragExit(DropTargetEvent e) {
		}

		// This method is invoked when the drop happens on this drop target
		public void drop(DropTargetDropEvent e) {
			Point p = e.getLocation();
			int index = DragList.this.locationToIndex(p);
			if (index == -1) {
				e.rejectDrop();
				// dropComplete is called even after a rejection so the drag operation finishes.
				e.dropComplete(true);
				return;
			}
			// Copied into a final local so the deferred Runnable keeps the index from drop time
			// after dragDropEnd resets the field.
			final int oldIndex = movingIndex;

			if (oldIndex != -1 && index != oldIndex) {
				e.acceptDrop(e.getDropAction());
				e.dropComplete(true);
				try {
					// The move is queued on the event thread and runs after this drop handler
					// returns.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							moveListItem(oldIndex, index);
						}
					});
					DragList.this.repaint();
				} catch (Exception ex) {
					Logging.logDebug("move list item (drop) failed.", ex, DragList.class);
				}
			} else {
				e.rejectDrop();
				e.dropComplete(true);
			}
		}
	}

	Transferable myTransferable = new Transferable() {
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor _flavor = new DataFlavor(Integer.class, "local combo-list Drag&Drop");
			return new DataFlavor[] { _flavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.getRepresentationClass() == Integer.class;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			// Returns no data; the dragged index travels through movingIndex instead.
			return null;
		}
	};
}
