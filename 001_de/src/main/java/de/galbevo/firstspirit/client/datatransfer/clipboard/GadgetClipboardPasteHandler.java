/*
 * Lets paste reuse a component's drop handling. install wraps a DropHandlerImpl in an adapter
 * implementing TransferDataHandler and passes it to a paste handler, which attaches itself to the
 * component through initUI. The adapter forwards accept, lock queries and lock changes unchanged,
 * and maps consumeTransfer to the drop handler's handleTransfer.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.ui.gadgets.swing.HandlerHostImpl;

import javax.swing.JComponent;

/**
 * This class do invoke the normal drop handler behaviour.
 *
 */
public class GadgetClipboardPasteHandler extends ClipboardPasteHandler {

	private GadgetClipboardPasteHandler(final TransferDataHandler transferDataHandler) {
		super(transferDataHandler);
	}

	public static void install(final HandlerHostImpl.DropHandlerImpl handler, JComponent component) {
		final TransferDataHandler delegatingHandler = new TransferDelegatingHandler(handler);
		final GadgetClipboardPasteHandler pasteHandler = new GadgetClipboardPasteHandler(delegatingHandler);
		pasteHandler.initUI(component);
	}

	/**
	 * Each method delegates one-to-one to the wrapped drop handler, and the adapter holds no state
	 * besides that handler.
	 */
	private static class TransferDelegatingHandler implements TransferDataHandler {
		/**
		 * Delegates entries to this Drop API. Drop does use methods with different signatures and DnD listener
		 */
		private final HandlerHostImpl.DropHandlerImpl _handler;

		private TransferDelegatingHandler(final HandlerHostImpl.DropHandlerImpl handler) {
			_handler = handler;
		}

		@Override
		public boolean acceptTransfer(TransferEvent transferEvent) {
			return _handler.acceptTransfer(transferEvent);
		}

		@Override
		public boolean consumeTransfer(TransferEvent transferEvent) {
			// Paste consumption is the drop handler's handleTransfer, and its boolean result is
			// returned unchanged.
			return _handler.handleTransfer(transferEvent);
		}

		@Override
		public boolean hasTransferLock() {
			return _handler.hasTransferLock();
		}

		@Override
		public void setTransferLock(boolean lock) {
			_handler.setTransferLock(lock);
		}
	}
}
