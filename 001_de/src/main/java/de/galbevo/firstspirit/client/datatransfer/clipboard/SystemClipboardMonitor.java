package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.AWTDispatchingEventQueue;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.clipboard.ClipboardMonitor;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.SystemTransferables;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A monitor between a {@link ClientFrame#getContentPane()} and the underlying system clipboard implementation.
 * This monitor pushes any supported externally transfered data onto the internal agency stacks by wrapping the
 * system transferables to FsTransferables.
 */
class SystemClipboardMonitor implements WindowFocusListener, AWTDispatchingEventQueue.EventFilterListener, ClipboardOwner, FlavorListener, ClipboardMonitor.ClipboardListener {

	private static final Class<?> LOGGER = SystemClipboardMonitor.class;

	private static final String FOCUS_OWNER_PROPERTY_KEY = "focusOwner";
	public static final KeyStroke COPY_KEYSTROKE =
			KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	public static final KeyStroke COPY_KEYSTROKE_RELEASED =
			KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true);
	public static final KeyStroke CUT_KEYSTROKE =
			KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	public static final KeyStroke CUT_KEYSTROKE_RELEASED =
			KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true);

	private interface TransferPayloadInfo {

		Transferable getTransferable();

		boolean internalOrigiin();
	}

	private final List<AWTDispatchingEventQueue.AWTEventFilter> _awtEventFilter = new ArrayList<>();
	private KeymapManager _keymapManager;
	private Window _oppositeWindow;
	private final SpecialistsBroker _broker;
	private final Window _frame;
	private final AtomicBoolean _jcFocusLost;
	private boolean _internalTransfer;

	SystemClipboardMonitor(final SpecialistsBroker broker, final ClientFrame frame) {
		_broker = broker;
		_frame = frame;
		_jcFocusLost = new AtomicBoolean(false);
		// Listeners go in before the first read so that no change made during construction is
		// missed; the read itself runs on the calling thread.
		_frame.addWindowFocusListener(this);
		AWTDispatchingEventQueue.addEventQueueListener(this);

		/*
		 * Check if there is something available on the system clipboard right now.
		 */
		new AsyncSystemClipboardAccessor(new TransferablePushProcedure()).testGetAndPushContents(this);

		Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(this);

		initNativeClipboardMonitoring();
	}

	private void initNativeClipboardMonitoring() {
		final ClipboardMonitor monitor = ExtendedClipboardMonitor.createMonitor(_broker);
		if(monitor != null) {
			monitor.addListener(this);
			monitor.start();
		} else {
			Logging.logDebug("Could not initialize native clipboard monitoring!", LOGGER);
		}
	}

	@Override
	public void windowGainedFocus(final WindowEvent e) {
		// only refresh if no opposite window was recorded and the focus does not come from a tooltip
		final Window oppositeWindow = e.getOppositeWindow();
		// Only the first focus gain, while no opposite window has been recorded, triggers a
		// refresh; after any focus loss sets _oppositeWindow, this branch never runs again.
		if (_oppositeWindow == null && (oppositeWindow == null || !"TooltipWindow".equals(oppositeWindow.getName()))) {
			/*
			 * Check if there is something available on the system clipboard right now.
			 */
			new AsyncSystemClipboardAccessor(new TransferablePushProcedure()).testGetAndPushContents(this);

			_jcFocusLost.set(false);
			regainOwnership();
		}
	}

	@Override
	public void windowLostFocus(final WindowEvent e) {
		_oppositeWindow = e.getOppositeWindow();
		// Focus counts as lost only when the window losing it is the window named FS_MAIN_FRAME.
		_jcFocusLost.set(e.getWindow() != null && "FS_MAIN_FRAME".equals(e.getWindow().getName()));
	}

	public boolean isJcFocused() {
		return !_jcFocusLost.get();
	}

	@Override
	@SuppressWarnings("PMD.UseVarargs")
	public void redispatch(final AWTEvent event) {
		if (event instanceof WindowEvent) {
			if (event.getID() == WindowEvent.WINDOW_ACTIVATED && !"FS_MAIN_FRAME".equals(((WindowEvent) event).getWindow().getName()) && !"clipboardWindow".equals(((WindowEvent) event).getWindow().getName())) {
				new AsyncSystemClipboardAccessor(new TransferablePushProcedure()).testGetAndPushContents(this);
			}
		} else if (event instanceof KeyEvent) {
			try {
				// Marks keyboard copy and cut as internal so that lostOwnership and flavorsChanged
				// skip their re-read; only a Throwable resets it here, while regainOwnership
				// clears it otherwise.
				_internalTransfer = true;
				// restricting by keymaps...
				final KeyEvent keyEvent = (KeyEvent) event;
				final KeyStroke keyStrokeForEvent = KeyStroke.getKeyStrokeForEvent(keyEvent);
				final Component component = keyEvent.getComponent();
				if (component != null && component.isFocusOwner() && (component.isShowing() || component.isEnabled())) {
					if (COPY_KEYSTROKE.equals(keyStrokeForEvent) || CUT_KEYSTROKE.equals(keyStrokeForEvent) ||
							COPY_KEYSTROKE_RELEASED.equals(keyStrokeForEvent) || CUT_KEYSTROKE_RELEASED.equals(keyStrokeForEvent)) {

						// Only text components are handled; other components have their own copy
						// handlers.
						if (!(component instanceof JTextComponent)) {
							return;
						}

						if (_keymapManager == null) {
							_keymapManager = LookUp.getNotNull(KeymapManager.class);
						}

						final KeyStroke convertedKeyStrokeCopy = _keymapManager.getKeymap().convertKeystroke(COPY_KEYSTROKE);
						final Action actionCopy = KeymapUtil.findActionforKeyStroke((JComponent) component, convertedKeyStrokeCopy);
						if (actionCopy != null) {
							final Object actionCmdKey = actionCopy.getValue(Action.ACTION_COMMAND_KEY);
							//we will take care only on non-jconfig related transfers here.
							if (actionCmdKey == null || !actionCmdKey.equals("de.galbevo.firstspirit.client.datatransfer.CopyHandler")) {
								final Transferable transferable = TransferUtil.getSystemClipboardContents(this);
								push(transferable);
							}
							// When a copy action is found, the cut binding is never checked.
							return;
						}
						final KeyStroke convertedKeyStrokeCut = _keymapManager.getKeymap().convertKeystroke(CUT_KEYSTROKE);
						final Action actionCut = KeymapUtil.findActionforKeyStroke((JComponent) component, convertedKeyStrokeCut);
						if (actionCut != null) {
							final Object actionCmdKey = actionCut.getValue(Action.ACTION_COMMAND_KEY);
							//we will take care only on non-jconfig related transfers here.
							if (actionCmdKey == null || !actionCmdKey.equals("de.galbevo.firstspirit.client.datatransfer.CopyHandler")) {
								final Transferable transferable = TransferUtil.getSystemClipboardContents(this);
								push(transferable);
							}
						}
					}
				}
			} catch (final Throwable e) {
				_internalTransfer = false;
			}
		}
	}

	@Override
	public List<AWTDispatchingEventQueue.AWTEventFilter> getFilter() {
		// The filters are built lazily and only once; later calls return the same list.
		if (_awtEventFilter.isEmpty()) {
			// filtering KEY_TYPED is relatively uncritical in case of system clipboard transfers
			_awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.KEY_TYPED, KeyEvent.class.getSimpleName(), AWTDispatchingEventQueue.AWTEventFilter.EventType.KEYEVENT));
			//We also want to capture any activation received events!
			_awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.WINDOW_ACTIVATED, KeyEvent.class.getSimpleName(), AWTDispatchingEventQueue.AWTEventFilter.EventType.WINDOWEVENT));
		}
		return Collections.unmodifiableList(_awtEventFilter);
	}


	@Override
	public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
		if (!_internalTransfer && isJcFocused()) {
			new AsyncSystemClipboardAccessor(new TransferablePushProcedure()).testGetAndPushContents(this);
		}

		// Ownership is reclaimed after every loss so that the next external change fires
		// lostOwnership again.
		regainOwnership();
	}

	@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	private void regainOwnership(final Transferable transferable) {
		//noinspection Convert2Lambda
		if (isJcFocused()) {
			// put the contents on the system clipboard again
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					TransferUtil.setSystemClipboardContents(transferable);
				}
			});
		}
	}

	private void regainOwnership() {
		if (isJcFocused()) {
			try {
				// The sleep blocks the calling thread for 142 ms before it reads the clipboard
				// again; an interrupt skips the re-read and leaves _internalTransfer unchanged.
				Thread.sleep(142);
				regainOwnership(TransferUtil.getSystemClipboardContents(this));
				_internalTransfer = false;
			} catch (final InterruptedException ignored) {
			}
		}
	}

	@Override
	public void flavorsChanged(final FlavorEvent e) {
		if (isJcFocused() && !_internalTransfer) {
			new AsyncSystemClipboardAccessor(new TransferablePushProcedure()).testGetAndPushContents(this);
		}
	}

	public void uninstall() {
		// The flavor listener and native monitor stay registered after uninstall.
		_frame.removeWindowFocusListener(this);
		AWTDispatchingEventQueue.removeEventQueueListener(this);
	}

	public void systemClipboardMayChanged() {
		new AsyncSystemClipboardAccessor(new TransferablePushProcedure()).testGetAndPushContents(this);
	}

	@Override
	public void onEvent(final ClipboardMonitor.ClipboardEvent event) {
		// A native event without a transferable means only that something changed, so the contents
		// are read again.
		if (event.getTransferable() != null) {
			push(event.getTransferable());
		} else {
			systemClipboardMayChanged();
		}
	}

	private class TransferablePushProcedure implements UnaryProcedure<TransferPayloadInfo> {

		@Override
		public void invoke(final TransferPayloadInfo parameter) {
			SystemClipboardMonitor.this.push(parameter);
		}
	}

	private static class AsyncSystemClipboardAccessor implements Runnable {

		private final UnaryProcedure<TransferPayloadInfo> _push;
		private final boolean _internal;

		@SuppressWarnings("SameParameterValue")
		private AsyncSystemClipboardAccessor(final UnaryProcedure<TransferPayloadInfo> handler) {
			this(handler, false);
		}

		private AsyncSystemClipboardAccessor(final UnaryProcedure<TransferPayloadInfo> handler, final boolean internal) {
			_push = handler;
			_internal = internal;
		}

		@Override
		public void run() {
			testGetAndPushContents(this);
		}


		@SuppressWarnings("PMD.UnnecessaryFinalModifier")
		private void testGetAndPushContents(final Object requester) {
			// Returns without pushing when access is refused, instead of retrying.
			if (!TransferUtil.canAccessSystemClipboard()) {
				// System clipboard not accessible at the moment.
				// We do nothing at the moment in order to reduce amount of failing clipboard access attempts.
				return;
			}

			final Transferable transferable = TransferUtil.getSystemClipboardContents(requester);

			_push.invoke(new TransferPayloadInfo() {
				@Override
				public Transferable getTransferable() {
					return transferable;
				}

				@Override
				public boolean internalOrigiin() {
					return _internal;
				}
			});
		}
	}

	/**
	 * Pushes the transferable of the given payload info, keeping its origin flag.
	 *
	 * @param payloadInfo the payload info.
	 */
	public void push(final TransferPayloadInfo payloadInfo) {
		push(payloadInfo.getTransferable(), payloadInfo.internalOrigiin());
	}

	/**
	 * Pushes the given Transferable object to the agents clipboard stack.
	 * The transferable will be normalized and wrapped as {@link FsTransferable}.
	 * The transferable data will be made available trough the {@link ClipboardAgent}s
	 * navigation primitives {@link ClipboardAgent#peek()} and {@link ClipboardAgent#pull()}
	 *
	 * @param transferable the system data transfer type.
	 */
	public void push(final Transferable transferable) {
		push(transferable, false);
	}

	/**
	 * Pushes the given Transferable object to the agents clipboard stack.
	 * The transferable will be normalized and wrapped as {@link FsTransferable}.
	 * The transferable data will be made available trough the {@link ClipboardAgent}s
	 * navigation primitives {@link ClipboardAgent#peek()} and {@link ClipboardAgent#pull()}
	 *
	 * @param transferable         the system data transfer type.
	 * @param markAsInternalOrigin whether the data is marked as of internal origin.
	 */
	public void push(final Transferable transferable, boolean markAsInternalOrigin) {
		if (transferable == null) {
			return;
		}

		final Set<DataFlavor> flavorOfInterest = SystemTransferables.getFlavorsOfInterest(transferable);
		if (flavorOfInterest != null && !flavorOfInterest.isEmpty()) {
			final FsTransferable<?> fsTransferable = SystemTransferables.create(transferable, _broker, markAsInternalOrigin);
			if (fsTransferable != null) {
				final ClipboardAgent cb = _broker.requireSpecialist(ClipboardAgent.TYPE);
				// When there are already entries, a new one is pushed only if the top entry does
				// not already contain all of its data, so repeated events for the same copy
				// produce no duplicates.
				if (!cb.hasEntries()) {
					cb.push(fsTransferable);
				} else {
					//only push if this transferable does NOT contain the last given element.
					if (!TransferUtil.containsAll(((ClipboardAgentImpl) cb).getEntry(0), fsTransferable)) {
						cb.push(fsTransferable);
					}
				}
			} else {
				Logging.logDebug("Could not create transferable. Unsupported external transfer data-flavor. flavor=" + flavorOfInterest, LOGGER);
			}
		}
	}
}
