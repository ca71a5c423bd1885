package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup.FixedPointActionEvent;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Defines an {@link Action}, which is used for basic paste operations.
 *
 * @param <T> a pastable Type
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class PasteAction<T> extends TextAction {

	private static final long serialVersionUID = 1L;
	private static final Class<?> LOGGER = ClipboardPasteHandler.class;
	public static final KeyStroke KEY_STROKE =
			KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false);
	/** the {@link TransferDataHandler} responsible for paste operations. {@code null} means no paste is available. */
	private final transient TransferDataHandler _transferDataHandler;
	/** host component used */
	private final JComponent _component;
	/** keyStroke that shall perform the paste. */
	private final KeyStroke _keyStroke;

	/**
	 * Creates a new PasteAction.
	 *
	 * @param transferDataHandler {@code null} means no paste is available
	 * @param component           host component
	 */
	public PasteAction(final TransferDataHandler transferDataHandler, final JComponent component) {
		// The same string is stored as the action command below, which lets other code tell this
		// paste action apart from plain text pastes.
		super("de.galbevo.firstspirit.client.datatransfer.PasteHandler");
		_keyStroke = KEY_STROKE;
		_transferDataHandler = transferDataHandler;
		_component = component;

		final GuiHost host = LookUp.get(GuiHost.class);
		// Without a registered GuiHost, for example outside the full client, the label falls back
		// to the literal "paste".
		final String pasteString = host != null ? host.getResourceBundle().getString("global_Paste") : "paste";
		final String description = pasteString + " (" + KeymapUtil.getKeystrokeDisplayText(_keyStroke) + ')';
		
		putValue(Action.NAME, pasteString);
		putValue(Action.ACCELERATOR_KEY, _keyStroke);
		putValue(Action.SMALL_ICON, IconLibrary.pasteSmallIcon);
		putValue(Action.ACTION_COMMAND_KEY, "de.galbevo.firstspirit.client.datatransfer.PasteHandler");
		putValue(Action.SHORT_DESCRIPTION, description);
		putValue(Action.LONG_DESCRIPTION, description);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The plain text paste runs first, so text fields still paste when there is no handler or
		// the clipboard agent is empty.
		defaultDispatch(e);
		// A disabled agent stops here, after the text paste above has already run.
		if (ClipboardAgentImpl.INSTANCE.isDisabled()) {
			return;
		}

		// A context menu item takes focus away from its menu, so menu triggers need the component
		// to own focus; any trigger also passes while the component is showing.
		if ((isContextMenuAction(e) && _component.isFocusOwner()) || _component.isShowing()) {
			//noinspection unchecked
			final FsTransferable<T> t = (FsTransferable<T>) ClipboardAgentImpl.INSTANCE.peek();
			if (t == null) {
				Logging.logDebug("Expected not null transferable", LOGGER);
				return;
			}
			TransferEvent transferEvent = TransferEvent.create(e, t, _component, ActionType.PASTE.intValue());
			if (_transferDataHandler != null) {
				if (_transferDataHandler.acceptTransfer(transferEvent)) {
					// The first accepted paste takes the lock and rebuilds the event around the
					// current mouse position, which may be null when the pointer is outside the
					// component.
					if (!_transferDataHandler.hasTransferLock()) {
						final Point point = _component.getMousePosition(true);
						transferEvent = TransferEvent.create(new FixedPointActionEvent(e, point), t, _component, ActionType.PASTE.intValue());
						_transferDataHandler.setTransferLock(true);
					}
					// A lock held earlier lets the original event through; an event some earlier
					// step already consumed is never delivered twice.
					if (_transferDataHandler.hasTransferLock() && !transferEvent.isConsumed()) {
						_transferDataHandler.consumeTransfer(transferEvent);
					}
				}
			}
		}
	}

	/**
	 * Falls back to the standard JTextComponent paste only when no transfer handler or no agent
	 * entry is available.
	 */
	private void defaultDispatch(final ActionEvent e) {
		if (_transferDataHandler == null || ClipboardAgentImpl.INSTANCE.peek() == null) {
			final JTextComponent target = getTextComponent(e);
			if (target != null) {
				target.paste();
			}
		}
	}

	@Override
	public boolean isEnabled() {
		// isEnabled recomputes the state on every query, so any failure while reading the
		// clipboard shows up as disabled rather than propagating to Swing.
		try {
			updateState();
		} catch (Exception ignore){
			return false;
		}
		return super.isEnabled();
	}

	/**
	 * Updates the state of this action.
	 */
	public void updateState() {
		// A hidden component keeps its last state untouched.
		if (!_component.isShowing()) {
			return;
		}

		if (ClipboardAgentImpl.INSTANCE.isDisabled()) {
			// With the agent disabled the action stays enabled, so the plain text paste in
			// actionPerformed is still reachable.
			setEnabled(true);
			return;
		}

		final FsTransferable<T> t = (FsTransferable<T>) ClipboardAgentImpl.INSTANCE.peek(false);
		if (t == null) {
			setEnabled(false);
			return;
		}

		// A synthetic event with id -1 serves only to ask the handler whether it would accept the
		// paste; it is never dispatched.
		final TransferEvent transferEvent =
				TransferEvent.create(new ActionEvent(_component, -1, "", System.currentTimeMillis(), -1), t, _component, ActionType.PASTE.intValue());

		try {
			setEnabled(calculateEnabled(transferEvent));
		} finally {
			// Consumed and finished even when acceptTransfer throws, so the probe event can never
			// be delivered as a real paste.
			transferEvent.consume();
			transferEvent.done();
		}
	}

	/**
	 * Calculates the enabled state. Method should be <b>fast</b> so it
	 * could be used within the actionList.isEnabled() too.
	 *
	 * @param transferEvent the currently available {@link TransferEvent}
	 * @return the intermediate result.
	 */
	private boolean calculateEnabled(final TransferEvent transferEvent) {
		return _transferDataHandler != null && _transferDataHandler.acceptTransfer(transferEvent);
	}

	/**
	 * Decides whether the given actionEvent has been triggered by a context menu.
	 *
	 * @param ae the actionEvent
	 * @return {@code true}, if the given event originates from a context menu
	 */
	private static boolean isContextMenuAction(final ActionEvent ae) {
		return ae.getSource() instanceof JMenuItem;
	}

	/**
	 * Return the currently associated KeyStroke.
	 *
	 * @return the keystroke bound to this action.
	 */
	public KeyStroke getKeyStroke() {
		return _keyStroke;
	}

	@Override
	public String toString() {
		return "PasteAction{" +
				"_transferDataHandler=" + _transferDataHandler +
				", _component=" + _component +
				", _keyStroke=" + _keyStroke +
				'}';
	}
}
