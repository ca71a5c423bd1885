/*
 * Shows a preview flyout for search result entries when the pointer rests for 300 ms on the
 * right-hand 36 pixels of a list cell. Mouse events feed checkFlyout, which tracks the hovered
 * index in _lastRecognizedIndex and a counter in _sentinal. A delayed task shows the preview only
 * if both values still match, so moving away or leaving the list discards it. Previews come from a
 * media file's preview bytes, a picture stream or a snippet thumbnail; media images are scaled to
 * at most 400 by 300, and previews are cached per element. Drags started on the flyout go to the
 * list's drag handler, and wheel events hide the flyout.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

class TooltipHandler {
	/**
	 * Marker cached for elements without a preview so they are not loaded again; it is never
	 * displayed.
	 */
	private static final ImageIcon EMPTY_ICON = new ImageIcon();

	/**
	 * Icons keyed by store element, including EMPTY_ICON markers.
	 */
	private final Cache<IDProvider, Icon> _iconCache = Cache.Factory.create(64, false);

	private final SearchPanel _searchPanel;
	private final JList _list;
	/**
	 * Index of the cell whose hot area the pointer is over, or -1. It is read by the delayed task
	 * and by TooltipWindowAdapter.
	 */
	private final AtomicInteger _lastRecognizedIndex;
	private TooltipWindowManager _tooltipWindowManager;
	private ScheduledFuture<?> _future;

	/**
	 * No reference is kept; the listeners registered on the list and the flyout hold the handler.
	 */
	static void registerToolTipHandler(final SearchPanel searchPanel, final DragHandler<?> dragHandler, final JList list) {
		new TooltipHandler(searchPanel, dragHandler, list);
	}

	private TooltipHandler(final SearchPanel panel, final DragHandler<?> dragHandler, final JList list) {
		this._list = list;
		this._searchPanel = panel;
		_lastRecognizedIndex = new AtomicInteger(-1);
		getFlyoutManager().addWindowListener(new TooltipWindowAdapter());

		// A drag on the flyout window hides it and is replayed as a copy gesture on the list's
		// drag recognizer, with the same origin and input events, so dragging a preview acts like
		// dragging the result.
		new DragSource().createDefaultDragGestureRecognizer(getFlyoutManager().getWindow(), DnDConstants.ACTION_COPY, new DragGestureListener() {
			public void dragGestureRecognized(final DragGestureEvent dge) {
				getFlyoutManager().setVisible(false);
				final Point dragOrigin = dge.getDragOrigin();
				final DragGestureEvent dragGestureEvent = createDragGestureEvent(dragHandler.getDefaultDragGestureRecognizer(), dge, dragOrigin);
				dragHandler.dragGestureRecognized(dragGestureEvent);
			}
		});
		// Wheel scrolling hides the flyout and passes the event on to the list's parent.
		_list.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(final MouseWheelEvent e) {
				getFlyoutManager().setVisible(false);
				_list.getParent().dispatchEvent(e);
			}
		});

		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(final MouseEvent e) {
				// Bumping the counter voids a pending timer even when the computed index does not
				// change.
				_sentinal.getAndIncrement();
				checkFlyout(e);
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				checkFlyout(e);
			}
		});

		_list.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				checkFlyout(e);
			}
		});
	}

	/**
	 * Copies the gesture's input events into a list, because the DragGestureEvent constructor
	 * takes a List rather than an iterator.
	 */
	private static DragGestureEvent createDragGestureEvent(final DragGestureRecognizer dgr, final DragGestureEvent dge, final Point dragOrigin) {
		final List<InputEvent> events = new ArrayList<InputEvent>();
		final Iterator<InputEvent> iterator = dge.iterator();
		while (iterator.hasNext()) {
			events.add(iterator.next());
		}
		return new DragGestureEvent(dgr, DnDConstants.ACTION_COPY, dragOrigin, events);
	}

	/**
	 * Instance field initializers run before the constructor body regardless of their position, so
	 * this counter exists when the listeners are registered. It is incremented on every index
	 * change and on every mouse exit.
	 */
	final AtomicInteger _sentinal = new AtomicInteger();

	private void checkFlyout(final MouseEvent e) {
		MouseEvent mouseEvent = e;
		if (e.getComponent() != _list) {
			// Events from other components are converted into list coordinates before hit testing.
			mouseEvent = SwingUtilities.convertMouseEvent(mouseEvent.getComponent(), mouseEvent, _list);
		}
		//Get item index
		final Point point = mouseEvent.getPoint();
		int index = _list.locationToIndex(point);

		if (index != -1) {
			final Rectangle cellBounds = _list.getCellBounds(index, index);
			// Narrows the hot area to the right 36 px: a cell at x 0 that is 200 wide becomes x
			// 164 to 200, while narrower cells keep their full width. Points outside that area
			// become -1, including points past the last cell that locationToIndex maps to the
			// nearest cell.
			if (cellBounds.width > 36) {
				cellBounds.x += (cellBounds.width - 36);
				cellBounds.width = 36; // only the right edge of the cell triggers the tooltip
			}
			if (!cellBounds.contains(point)) {
				index = -1;
			}
		}

		final int lastIndex = _lastRecognizedIndex.getAndSet(index);
		// Only a change of index resets state: the window is hidden, older timers are voided by
		// the new counter value and cancelled with interruption, and a new timer starts unless the
		// pointer left every hot area.
		if (lastIndex != index) {
			if (getFlyoutManager().getWindow().isVisible()) {
				getFlyoutManager().getWindow().setVisible(false);
			}

			final int sentinal = _sentinal.incrementAndGet();

			if (_future != null) {
				_future.cancel(true);
			}

			if (index != -1) {
				startTimer(index, sentinal);
			}
		}
	}

	private void startTimer(final int index, final int sentinal) {
		_future = GuiUtil.schedule(new Runnable() {
			@Override
			public void run() {
				// Shows nothing if the pointer has moved to another index or the counter has moved
				// on since scheduling.
				if (index == _lastRecognizedIndex.get() && sentinal == _sentinal.get()) {
					scheduleTooltip(index);
				}
			}
		}, 300L);
	}

	private TooltipWindowManager getFlyoutManager() {
		// Created lazily with the list as owner; the constructor already calls this, so later
		// calls reuse that instance.
		if (_tooltipWindowManager == null) {
			_tooltipWindowManager = TooltipWindowManager.createInstance(_list);
		}
		return _tooltipWindowManager;
	}

	private void scheduleTooltip(final int index) {
		final ResultEntryWrapper entry = (ResultEntryWrapper) _list.getModel().getElementAt(index);
		final IDProvider object = entry.toStoreElement(_searchPanel.getBroker());

		// An entry without a store element leaves the flyout as it is.
		if (object != null) {
			try {
				final Icon previewImage = getPreviewImage(object);
				if (previewImage != null) {
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						public void run() {
							final Rectangle cellBounds = _list.getCellBounds(index, index);
							// The bounds are read again on the event thread; null means the index
							// no longer exists in the list.
							if (cellBounds == null) {
								return;
							}

							final TooltipWindowManager tooltipWindowManager = getFlyoutManager();
							// Highlights the hovered row across the full list width and offsets
							// the flyout by the panel width minus the list width plus 6.
							tooltipWindowManager.contextArea(new Rectangle(0, cellBounds.y - 1, cellBounds.width + 2, cellBounds.height + 1));
							tooltipWindowManager.offset(_searchPanel.getWidth() - _list.getWidth() + 6);
							tooltipWindowManager.component(new JLabel(previewImage));
							tooltipWindowManager.paintContextAreaOverlay(true);
							tooltipWindowManager.setVisible(true);
						}
					});
				} else {
					getFlyoutManager().setVisible(false);
				}
			} catch (IOException ex) {
				// The IOException is rethrown unchecked as IOError.
				throw new IOError(ex);
			}
		}
	}

	private Icon getPreviewImage(final IDProvider element) throws IOException {
		// A cached EMPTY_ICON means an earlier load found nothing, so null is returned without
		// loading again.
		Icon result = _iconCache.get(element);
		if (result == null) {
			result = loadPreviewImage(element);
			if (result == null) {
				_iconCache.set(element, EMPTY_ICON);
			} else {
				_iconCache.set(element, result);
			}
		} else if (result == EMPTY_ICON) {
			return null;
		}
		return result;
	}

	private Icon loadPreviewImage(final IDProvider element) throws IOException {
		final ContextAgent contextAgent = _searchPanel.getBroker().requireSpecialist(ContextAgent.TYPE);

		if (element instanceof Media) {
			InputStream in = null;
			final Media media = (Media) element;

			// The language comes from the context agent. Media types other than file and picture
			// throw UnsupportedOperationException.
			switch (media.getType()) {
				case Media.FILE:
					final File file = media.getFile(contextAgent.getLanguage());
					if (file != null) {
						final byte[] previewImage = file.getPreviewImage();
						if (previewImage != null) {
							in = new ByteArrayInputStream(previewImage);
						}
					}
					break;
				case Media.PICTURE:
					final Picture picture = media.getPicture(contextAgent.getLanguage());
					if (picture != null) {
						in = picture.getInputStream(element.getProject().getOriginalResolution());
					}
					break;
				default:
					throw new UnsupportedOperationException();
			}
			if (in != null) {
				// Only media images pass through generateIcon; getPreviewImage then stores the
				// result again under the same key.
				BufferedImage image = ImageUtil.loadImageFromStream(in);
				final ImageIcon icon = generateIcon(image);
				_iconCache.set(element, icon);
				return icon;
			}
		} else {
			// Non-media elements use the snippet thumbnail, which may be an icon, a media element
			// loaded through the cached getPreviewImage, or a URL.
			final SnippetProvider snippetProvider = _searchPanel.getBroker().requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
			final de.galbevo.firstspirit.agency.Image<?> thumb = snippetProvider.getThumbnail(contextAgent.getLanguage());
			if (thumb != null) {
				try {
					return thumb.supply(new de.galbevo.firstspirit.agency.Image.Consumer<Icon>() {
						public Icon consume(final Icon icon) {
							return icon;
						}

						public Icon consume(final Media media) {
							try {
								return getPreviewImage(media);
							} catch (IOException e) {
								throw new Image.ConsumptionException(e);
							}
						}

						public Icon consume(final String url) {
							return Images.createIconFromUrl(url);
						}
					});
				} catch (Image.ConsumptionException e) {
					assert e.getCause() instanceof IOException;
					throw (IOException) e.getCause();
				}
			}
		}
		return null;
	}

	private ImageIcon generateIcon(BufferedImage image) {
		// Scales down only: 800x600 gives a factor of 0.5 and a 400x300 thumbnail, while 200x100
		// gives a factor of 2 and is kept as is.
		final float factor = Math.min(400f / image.getWidth(), 300f / image.getHeight());
		if (factor < 1) {
			image = ImageUtil.getThumbnail(image, factor);
		}

		return new ImageIcon(image);
	}

	/**
	 * Records the index shown when the flyout opens. On close it resets the tracked index to -1
	 * only if it still equals that index, so hovering the same cell again can start a new timer
	 * while a newer index stays untouched.
	 */
	private class TooltipWindowAdapter extends WindowAdapter {
		private int _index = -1;

		@Override
		public void windowClosed(WindowEvent e) {
			_lastRecognizedIndex.compareAndSet(_index, -1);
		}

		@Override
		public void windowOpened(WindowEvent e) {
			_index = _lastRecognizedIndex.get();
		}
	}
}
