/*
 * Turns a dropped or pasted item into raw image bytes and passes them to the byte receiver given
 * at construction. Drag-and-drop events and the menu-shortcut paste key both feed the same
 * transferData method. That method takes the first usable flavor among a file list, an AWT image
 * or plain text read as a URL, and opens one input stream from it. The stream is then read fully
 * and decoded with the toolkit, and the bytes are passed on only when the decoded image has a
 * size. Pasting reads from the shared system clipboard.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;

public class ImageDropTarget implements DropTargetListener, KeyListener {
	private static final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	private static final Class<ImageDropTarget> LOGGER = ImageDropTarget.class;
	/**
	 * Called at most once per transfer, and only with bytes that decoded to an image.
	 */
	private final UnaryProcedure<byte[]> _byteReceiver;

	public ImageDropTarget(UnaryProcedure<byte[]> byteReceiver) {
		this._byteReceiver = byteReceiver;
	}

	@Override
	public void dragEnter(final DropTargetDragEvent e) {
		// The offered action is accepted without checking flavors, so unusable data is sorted out
		// only when it is dropped.
		e.acceptDrag(e.getDropAction());
	}

	@Override
	public void dragOver(final DropTargetDragEvent e) {
		e.acceptDrag(e.getDropAction());
	}

	@Override
	public void dragExit(final DropTargetEvent e) {
	}

	@Override
	public void drop(final DropTargetDropEvent e) {
		final DropTargetContext targetContext = e.getDropTargetContext();
		// The drop is accepted before the data is read. dropComplete then reports whether a source
		// was found, not whether the bytes decoded to an image.
		e.acceptDrop(e.getDropAction());
		final Transferable t = e.getTransferable();
		boolean outcome = transferData(t);
		targetContext.dropComplete(outcome);
	}

	@Override
	public void dropActionChanged(final DropTargetDragEvent e) {
	}

	@Override
	public void keyTyped(java.awt.event.KeyEvent e) {
	}

	@Override
	public void keyPressed(java.awt.event.KeyEvent e) {
		// The modifiers must equal the platform shortcut mask exactly, so Ctrl+V, or Command+V on
		// macOS, pastes while Ctrl+Shift+V does not. The boolean result is ignored here.
		if (e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {
			if (e.getKeyCode() == KeyEvent.VK_V) {
				transferData(clipboard.getContents(clipboard));
			}
		}
	}

	@Override
	public void keyReleased(java.awt.event.KeyEvent e) {
	}

	private boolean transferData(Transferable t) {
		final DataFlavor[] dataFlavors = t.getTransferDataFlavors();
		boolean outcome = false;
		InputStream is = null;

		// Flavors are tried in the order the transferable lists them, and every branch breaks out
		// of the loop, so only the first matching flavor is used even when it yields no stream.
		loop:
		for (final DataFlavor dataFlavor : dataFlavors) {
			if (dataFlavor.getMimeType().startsWith("application/x-java-file-list")) {
				try {
					final List<?> list = (List<?>) t.getTransferData(dataFlavor);
					// Only the first file of a multi-file drop is read. An empty list throws,
					// which is logged and leaves outcome false.
					final Object item = list.get(0);
					is = new FileInputStream(item.toString());
					outcome = true;
				} catch (final Exception e) { // NOSONAR exception logged to logfile
					Logging.logError("ImageDropTarget.transferData() - " + e, e, LOGGER);
				}
				break;
			} else if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				try {
					Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);
					ImageUtil.waitForImage(image);
					// Other Image types are skipped, which leaves outcome false. Buffered images
					// are re-encoded as JPEG bytes.
					if (image instanceof BufferedImage) {
						byte[] bytes = ImageUtil.saveImageToByteArray((BufferedImage) image, "jpg", null);
						is = new ByteArrayInputStream(bytes);
						outcome = true;
					}
				} catch (final UnsupportedFlavorException e) { // NOSONAR exception logged to logfile
					Logging.logError("ImageDropTarget.transferData() - " + e, e, LOGGER);
				} catch (final IOException e) { // NOSONAR exception logged to logfile
					Logging.logError("ImageDropTarget.transferData() - " + e, e, LOGGER);
				}

				break;
			} else if (dataFlavor.getMimeType().startsWith("text/plain")) {
				try {
					final Reader r = dataFlavor.getReaderForText(t);
					final char[] buffer = new char[128];
					final StringBuilder builder = new StringBuilder();
					for (int c; (c = r.read(buffer)) != -1; ) {
						builder.append(new String(buffer, 0, c));
					}
					final String content = builder.toString();
					try {
						// Trimming removes surrounding whitespace or a trailing newline from the
						// dragged text before it is parsed as a URL. Text that is not a URL is
						// logged, and outcome is still set to true.
						URL url = new URL(content.trim());
						is = url.openStream();
					} catch (final Exception e) { // NOSONAR exception logged to logfile
						Logging.logError("ImageDropTarget.transferData() - " + e, e, LOGGER);
					}
					outcome = true;
				} catch (final Exception e) { // NOSONAR exception logged to logfile
					Logging.logError("ImageDropTarget.transferData() - " + e, e, LOGGER);
				}

				break loop;
			}
		}

		if (is != null) {
			ByteArrayOutputStream bout = null;
			try {
				bout = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int i;

				while ((i = is.read(buffer)) != -1) {
					bout.write(buffer, 0, i);
				}

				final byte[] imageBytes = bout.toByteArray();
				// Decoding with the toolkit and waiting for it to load is what checks that the
				// bytes really form an image.
				final Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
				ImageUtil.waitForImage(image);

				// only pass on data that decodes to an image
				if (image.getHeight(null) > 0 || image.getWidth(null) > 0) {
					_byteReceiver.invoke(imageBytes);
				}
			} catch (final Exception e) { // NOSONAR exception logged to logfile
				Logging.logError("ImageDropTarget.transferData() - " + e, e, LOGGER);
			} finally {
				// Both streams are closed whether or not reading succeeded.
				IoUtil.safeClose(new Closeable[]{is, bout});
			}
		}
		return outcome;
	}

}
