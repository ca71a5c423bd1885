/*
 * Shows a trash-can label over a drop zone that removes elements when internally dragged items are
 * dropped on it, or when the mouse is released over it. A drop is accepted only while the label is
 * visible and the transfer has the internal data flavor. The dragged IDProvider items then go to
 * the remove handler with this label as the callback, and the handler's dropRemoveDone call resets
 * the icon. Mouse hover and drag-over switch to the full trash icon, and leaving switches back to
 * the empty one.
 */
package de.galbevo.firstspirit.client.datatransfer.ui;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DropEventListener;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDropHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandlerAdapter;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DragRemoveHotspot extends JLabel implements DropRemoveDoneCallback, DropEventListener {

	private static final Icon ICON_EMPTY = IconLibrary.trash;
	private static final Icon ICON_FULL = IconLibrary.trashHover;

	private final DropRemoveHandler<IDProvider> _removeHandler;
	private final DropZone _parent;
	/**
	 * Used as an AlphaComposite alpha, so values outside 0.0 to 1.0 make
	 * AlphaComposite.getInstance throw IllegalArgumentException during painting.
	 */
	private float _alphaOverlay = 0.8f;

	DragRemoveHotspot( final DropZone parent, final DropRemoveHandler<IDProvider> callback) {
		_parent = parent;
		_removeHandler = callback;
		setEnabled(true);
		setOpaque(false);
		// Starts hidden, and acceptTransfer rejects every drop until setVisible(true) is called.
		setVisible(false);
		setBorder(BorderFactory.createLineBorder(new Color(192, 192, 192), 2));
		setVerticalAlignment(SwingConstants.TOP);
		setName("#override - DropRemoveHotspot#");

		installDropSupport();
		// Installs a translucent wrapper of the empty icon, which stays until the first
		// toggleTrashIcon call replaces it with a plain icon.
		setIcon();
		installActions();
	}

	private void installActions() {
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(final MouseEvent e) {
				// A plain click-release removes the parent's current selection without any drag,
				// so it does not go through the remove handler.
				DragRemoveHotspot.this._parent.removeSelectedElements();
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				toggleTrashIcon(false);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				toggleTrashIcon(true);
			}
		});
	}

	private void setIcon() {
		final Icon icon = new Icon() {

			public int getIconHeight() {
				return DragRemoveHotspot.ICON_EMPTY.getIconHeight();
			}

			public int getIconWidth() {
				return DragRemoveHotspot.ICON_EMPTY.getIconWidth();
			}

			public void paintIcon(final Component c, Graphics g, final int x, final int y) {
				Graphics2D g2d = null;
				try {
					// Works on a copy so the composite and clip set below do not leak into the
					// caller's Graphics, and the finally block disposes only that copy.
					g = g.create();
					g2d = (Graphics2D) g;

					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlphaOverlay()));

					// Clips painting to the icon's own bounds at the given origin, using the empty
					// icon's size.
					final Area area = new Area(new Rectangle(x, y, getIconWidth(), getIconHeight()));
					g2d.setClip(area);

					DragRemoveHotspot.ICON_EMPTY.paintIcon(c, g2d, x, y);
				} finally {
					if (g2d != null) {
						g2d.dispose();
					}
				}
			}
		};

		super.setIcon(icon);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlphaOverlay()));
		super.paintComponent(g2d);
	}

	private void installDropSupport() {
		final TransferDataHandlerAdapter dropAdapter = new TransferDataHandlerAdapter() {

			@Override
			public boolean acceptTransfer(final TransferEvent transferEvent) {
				// On rejection the icon is reset to empty so that no full-trash highlight is left
				// behind.
				if (isVisible() && DndHelper.isInternalDataFlavor(transferEvent)) {
					final int action = transferEvent.getAction();
					toggleTrashIcon(false);
					transferEvent.accept(action);
					return true;
				} else {
					toggleTrashIcon(true);
					return false;
				}
			}

			@Override
			public boolean consumeTransfer(final TransferEvent transferEvent) {
				// A null event is refused before any icon or handler work.
				if (transferEvent == null) {
					return false;
				}

				toggleTrashIcon(false);

				final List<TransferDataItem<IDProvider>> dateItems = IDProviderDndHelper.getInstance()
						.getDraggedElements(transferEvent.getTransferable(), IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR);
				// The handler must call dropRemoveDone on this label when it finishes or fails,
				// otherwise the full icon stays.
				_removeHandler.onDropRemove(dateItems, DragRemoveHotspot.this);
				return true;
			}
		};

		final JComponent dc = this;
		dc.putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);
		final StoreElementDropHandler dropHandler = IDProviderDndHelper.createDropHandler(this, DnDConstants.ACTION_COPY_OR_MOVE, dropAdapter);
		// Registers only for drag-exit notifications, so dropNotify runs when a drag leaves the
		// label and resets it to the empty icon.
		dropHandler.setDropEventListener(this, EnumSet.of(NotifyType.dragExit));
	}

	@Override
	public void dropNotify(final DropTargetEvent dte, final NotifyType notifyType) {
		setIcon(ICON_EMPTY);
	}

	@Override
	public void dropRemoveDone() {
		toggleTrashIcon(true);
	}

	/**
	 * Passing true shows the empty trash icon, and false shows the full one.
	 */
	public void toggleTrashIcon( final boolean isEmpty) {
		if (isEmpty) {
			setIcon(ICON_EMPTY);
		} else {
			setIcon(ICON_FULL);
		}
	}

	public float getAlphaOverlay() {
		return _alphaOverlay;
	}

	public void setAlphaOverlay( final float alphaOverlay) {
		_alphaOverlay = alphaOverlay;
	}
}
