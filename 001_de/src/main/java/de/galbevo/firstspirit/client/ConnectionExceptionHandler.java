/*
 * Reacts to errors on a server connection in a Swing client. It forwards each error to an optional
 * parent handler and logs the connection-related ones. It then either shows a single warning
 * dialog that waits for the connection to come back or, when the error counts as a lost
 * connection, shows a final error dialog and runs the exit callback. handleException picks the
 * case and hands the dialog work to a SwingWorker. cancelDialogs flips the shared _logOnly flag,
 * after which later errors are only logged. _warningDialog keeps at most one warning open, and
 * ReconnectListener polls the connection every two seconds to turn the dialog's wait button into
 * an OK button.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.ExceptionHandler;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.util.SwingWorker;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.ConnectError;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.io.ServerConnection;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class ConnectionExceptionHandler implements ExceptionHandler {

    /**
     * Passed to Logging as the source class of every log entry written here.
     */
    private static final Class<?> LOGGER = ConnectionExceptionHandler.class;

    /**
     * Delay between the connection checks made by ReconnectListener: two seconds, expressed as
     * 2000 milliseconds.
     */
    private static final long RECONNECT_CHECK_CYCLE = TimeUnit.SECONDS.toMillis(2);

    /**
     * Run when the user picks quit in the warning dialog, or after the final error dialog for a
     * lost connection.
     */
    private final Runnable _exitCallback;
    private final LocalizationAgent _localizationAgent;
    /**
     * Optional handler that also receives every error; null when built through the public
     * constructor.
     */
    private final ExceptionHandler _parentHandler;

    /**
     * Set once by cancelDialogs and never cleared here; while true, handleException only logs and
     * showWarningDialog shows nothing.
     */
    private final AtomicBoolean _logOnly;
    /**
     * Holds the warning dialog currently shown, or null; compareAndSet on it keeps a second error
     * from opening another warning.
     */
    private final AtomicReference<CMSDialog> _warningDialog;

    public ConnectionExceptionHandler(final LocalizationAgent localizationAgent,
                                      final Runnable exitCallback) {
        this(localizationAgent, exitCallback, null);
    }

    /**
     * Package-private variant that also forwards each error to parentHandler.
     */
    ConnectionExceptionHandler(final LocalizationAgent localizationAgent,
                               final Runnable exitCallback,
                               final ExceptionHandler parentHandler) {
        _exitCallback = exitCallback;
        _localizationAgent = localizationAgent;
        _parentHandler = parentHandler;
        _logOnly = new AtomicBoolean();
        _warningDialog = new AtomicReference<>();
    }

    @Override
    public void handleException(final ServerConnection connection, final RuntimeException error) {
        // The parent gets every error, whether or not accept lets it through, and keeps getting it
        // even after _logOnly is set.
        if (_parentHandler != null) {
            GuiUtil.execute(() -> _parentHandler.handleException(connection, error));
        }

        if (accept(error)) {
            // a closed connection is logged as info only
            if (error instanceof ClosedIOException) {
                Logging.logInfo("Connection is closed - " + error, error, LOGGER);
            } else {
                Logging.logWarning("Connection error - " + error, error, LOGGER);
            }
        }

        // Once cancelDialogs has set the flag, errors are still logged above but lead to no
        // further dialogs.
        if (_logOnly.get()) {
            return; // nothing to do here;
        }

        if (accept(error)) {
            // Computed once and captured by the worker, so construct and finished agree on the
            // case.
            final boolean connectionLost = isConnectionLost(error);

            if (connectionLost) {
                Logging.logInfo("Connection is lost - " + error, LOGGER);
            }

            // construct decides whether this call is the one that ends the client, and finished
            // shows the matching dialog for that value.
            final SwingWorker<Boolean> worker = new SwingWorker<Boolean>() {
                @Override
                public Boolean construct() {
                    // Only the first lost-connection error gets true, because the compareAndSet in
                    // cancelDialogs succeeds once; a concurrent second one gets false, and its
                    // warning is then suppressed by _logOnly.
                    return connectionLost ? cancelDialogs() : false;
                }

                @Override
                public void finished(final Boolean dialogCancelled) {
                    // Example: a ClosedIOException with no earlier loss handled gives
                    // connectionLost true and dialogCancelled true, so the disconnect message with
                    // a quit button is shown and the exit callback runs; an accepted error that is
                    // not a loss type goes to the warning dialog instead.
                    if (connectionLost && dialogCancelled) {
                        // if connection is lost and we want to close, error dialog and exiting
                        final LocalizableError localizableError = getLocalizableError(error);
                        CMSDialog.showErrorDialog(getParentFrame(), _localizationAgent.getMessage("global_Error"),
                                _localizationAgent.parseMessage(localizableError.getErrorCode(),
                                        localizableError.getContext()) + '\n' +
                                _localizationAgent.getMessage("fs-resource.fs.client.DisconnectedMsg"),
                                error, _localizationAgent.getMessage("global_Quit"));
                        _exitCallback.run();
                    } else {
                        showWarningDialog(connection, error);
                    }
                }
            };
            worker.start();
        }
    }

    private void showWarningDialog(final ServerConnection connection,
                                   final RuntimeException error) {
        // Two callers can both pass this check, so it is repeated atomically by the compareAndSet
        // below.
        if (_warningDialog.get() != null || _logOnly.get()) {
            return;
        }
        // Errors that are not localizable are wrapped, so parseMessage always has an error code.
        final LocalizableError localizableError = getLocalizableError(error);

        final CMSDialog dialog = CMSDialog.createErrorDialog(getParentFrame(), _localizationAgent.getMessage("global_Error"),
                _localizationAgent.parseMessage(localizableError.getErrorCode(), localizableError.getContext()), error,
                _localizationAgent.getMessage("fs-resource.fs.client.WaitForConnectionMsg"),
                _localizationAgent.getMessage("global_Quit"));

        // only one warning dialog may be shown at a time
        final boolean success = _warningDialog.compareAndSet(null, dialog);

        // If another caller stored its dialog first, this one is left unused.
        if (success) {
            // The close box does nothing, so the user must pick a button; ReconnectListener
            // switches this to DISPOSE_ON_CLOSE once the connection is back.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // the second button waits for the reconnect instead of closing the dialog
            final JButton reconnectButton = dialog.getButton(2);
            // With the dialog removed as a listener, its own handling of this button no longer
            // runs and ReconnectListener takes over.
            reconnectButton.removeActionListener(dialog);
            reconnectButton.addActionListener(new ReconnectListener(dialog, reconnectButton, connection));
            final int result = dialog.getResult();
            // result of the quit button
            if (result == 3) {
                _exitCallback.run();
            }
            // Cleared after getResult has returned, so a later error may open a new warning;
            // cancelDialogs may already have cleared it.
            _warningDialog.set(null);
        }
    }

    /**
     * Starts shutdown: returns true only to the caller that switches _logOnly from false to true,
     * and hides any open warning through EventDispatchThreadHelper.invokeLater.
     */
    private boolean cancelDialogs() {
        final boolean success = _logOnly.compareAndSet(false, true);
        // getAndSet clears the slot, so both showWarningDialog and a later error see null.
        final CMSDialog dialog = _warningDialog.getAndSet(null);
        if (dialog != null) {
            EventDispatchThreadHelper.invokeLater(() -> dialog.setVisible(false));
        }
        return success;
    }

    /**
     * Errors of other types are neither logged nor answered with a dialog here; they only reach
     * the parent handler.
     */
    private static boolean accept(final RuntimeException error) {
        return error instanceof IOError || error instanceof SecurityException ||
                error instanceof InvalidSessionException;
    }

    /**
     * Errors of these types take the exit path in handleException; any other accepted error leads
     * to the waiting warning dialog.
     */
    private static boolean isConnectionLost(final RuntimeException error) {
        return error instanceof ClosedIOException || error instanceof ConnectError ||
                error instanceof SecurityException || error instanceof InvalidSessionException;
    }

    /**
     * Uses the active frame, or the CMSDialog root frame when none is active, as the fallback
     * passed to GuiUtil.getActiveWindow.
     */
    private static Window getParentFrame() {
        Frame fallback = GuiUtil.getActiveFrame();
        if (fallback == null) {
            fallback = CMSDialog.getRootFrame();
        }
        return GuiUtil.getActiveWindow(fallback);
    }

    /**
     * Example: an error that already implements LocalizableError is returned as is; any other,
     * such as a plain SecurityException, is wrapped with code fs.exception.IOError and the
     * original error as its cause.
     */
    private static LocalizableError getLocalizableError(final RuntimeException error) {
        if (error instanceof LocalizableError) {
            return (LocalizableError) error;
        }

        final UncheckedException localizableError = new UncheckedException("Connection error - " + error, error);
        localizableError.setErrorCode("fs.exception.IOError");
        return localizableError;
    }

    /**
     * Acts both as the wait button's listener and as the periodic task that polls the connection;
     * showWarningDialog creates one per shown warning dialog.
     */
    private class ReconnectListener implements ActionListener, Runnable {
        private final CMSDialog _dialog;
        private final JButton _reconnectButton;
        private final ServerConnection _connection;
        private final ScheduledFuture<?> _future;

        /**
         * Set by run when the connection is back; actionPerformed then closes the dialog instead
         * of starting to wait.
         */
        private boolean _connected;
        /**
         * Counts the polls made while the user waits, driving the dots animation.
         */
        private int _counter;

        private ReconnectListener(final CMSDialog dialog,
                                  final JButton reconnectButton,
                                  final ServerConnection connection) {
            _dialog = dialog;
            _reconnectButton = reconnectButton;
            _connection = connection;
            _connected = false;
            // Scheduling in the constructor starts polling as soon as the listener exists, with
            // the first check after one cycle.
            _future = GuiUtil.scheduleWithFixedDelay(this, RECONNECT_CHECK_CYCLE, RECONNECT_CHECK_CYCLE);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Before reconnection, a click disables the button, which records that the user chose
            // to wait; run then closes the dialog by itself once the connection is back.
            if (_connected) {
                _dialog.setVisible(false);
            } else {
                _reconnectButton.setEnabled(false);
                updateButtonText();
            }
        }

        @Override
        public void run() {
            if (!_dialog.isVisible()) {
                // dialog was closed, stop checking the connection
                _future.cancel(false); // kill it
            } else if (_connection.isConnected()) {
                // connection is back: it stops and changes it appearance to a OK-button
                // any key can close the dialog now
                _future.cancel(false);
                _connected = true;
                // A disabled button means the user already chose to wait, so the dialog closes at
                // once; otherwise the user still has to press the button, now labeled OK.
                if (!_reconnectButton.isEnabled()) {
                    _dialog.setVisible(false);
                } else {
                    _dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    _reconnectButton.setEnabled(true);
                    updateButtonText();
                }
            } else if (!_reconnectButton.isEnabled()) {
                // Advances only while the user waits, that is, after the button was disabled.
                _counter++;
                updateButtonText();
            }
        }

        private void updateButtonText() {
            // Swing components are changed inside invokeLater because run comes from the scheduled
            // task.
            EventDispatchThreadHelper.invokeLater(() -> {
                if (_connected) {
                    final JLabel label = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.ReconnectedMsg"));
                    final JScrollPane scrollPane = new JScrollPane(label, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 25, 5, 0));
                    scrollPane.setOpaque(false);
                    // Adds the reconnected notice as an extra component of the dialog.
                    _dialog.addAdditionalComponent(scrollPane);
                    _reconnectButton.setText(_localizationAgent.getMessage("global_OK"));
                } else {
                    final String progress;
                    // Cycles through four suffixes of four characters each, so the text length
                    // stays the same; example: after five polls _counter is 5, 5 % 4 = 1, and the
                    // label ends in " .  ".
                    switch (_counter % 4) {
                        case 0:
                            progress = "    ";
                            break;
                        case 1:
                            progress = " .  ";
                            break;
                        case 2:
                            progress = " .. ";
                            break;
                        default:
                            progress = " ...";
                            break;
                    }
                    _reconnectButton.setText(_localizationAgent.getMessage("fs-resource.fs.client.WaitingForConnectionMsg") + progress);
                }
                adjustSize();
            });
        }

        /**
         * Refits the dialog after a text change and sets its size to the new preferred size when
         * that is wider or taller than before.
         */
        private void adjustSize() {
            final Dimension oldPreferredSize = _dialog.getPreferredSize();
            _dialog.pack();
            final Dimension preferredSize = _dialog.getPreferredSize();
            if (preferredSize.width > oldPreferredSize.width || preferredSize.height > oldPreferredSize.height) {
                _dialog.setSize(preferredSize);
            }
        }
    }
}
