package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.ui.operations.DisplayErrorOperation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Default implementation of {@link ProcessOperation}: runs the process on its own thread and shows
 * a progress dialog (modal for blocking processes) until it has ended.
 */
public class ProcessOperationImpl implements ProcessOperation {

    private final SpecialistsBroker _broker;
    private String _title = "";

    public ProcessOperationImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void setTitle(final String title) {
        _title = title != null ? title : "";
    }

    @Override
    public void perform(final Process process, final OutcomeCallback callback) {
        // The title is read once, so a later setTitle does not change the dialog, thread name or
        // error title of a process already started.
        final String title = _title;
        final boolean blocking = process.isBlocking();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The window active at this moment owns the dialog; if there is none, the owner is
                // null and the dialog is centred on the screen.
                final Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                final JDialog dialog = new JDialog(owner, title, blocking ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
                final JProgressBar progressBar = new JProgressBar(0, 100);
                progressBar.setStringPainted(true);
                progressBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialog.getContentPane().add(progressBar, BorderLayout.CENTER);
                // The user cannot close the dialog; only the worker's dispose ends it.
                dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                dialog.setSize(360, 90);
                dialog.setLocationRelativeTo(owner);

                final Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Throwable failure = null;
                        try {
                            process.execute(new Progress() {
                                @Override
                                public void progressChanged(final int percent) {
                                    // Progress arrives on the worker thread, so the bar is only
                                    // updated on the event thread.
                                    SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
                                }
                            });
                        } catch (final Throwable e) {
                            // Catching Throwable means any failure, errors included, still
                            // disposes the dialog and reaches the callback.
                            failure = e;
                            Logging.logError("Process '" + title + "' failed", e, ProcessOperationImpl.class);
                        }
                        final Throwable error = failure;
                        // This is queued behind the current event, so dispose always runs after
                        // setVisible. For a modal dialog it runs inside setVisible's nested event
                        // loop.
                        SwingUtilities.invokeLater(() -> {
                            dialog.dispose();
                            if (error != null) {
                                final DisplayErrorOperation operation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayErrorOperation.TYPE);
                                if (operation != null) {
                                    operation.setTitle(title);
                                    operation.perform(error);
                                }
                            }
                            if (callback != null) {
                                // The result is true only when execute returned without throwing.
                                callback.onDone(error == null);
                            }
                        });
                    }
                }, "Process " + title);
                // A daemon thread does not keep the JVM alive after the client exits.
                worker.setDaemon(true);
                worker.start();
                // a modal dialog waits here until the worker disposes it
                dialog.setVisible(true);
            }
        });
    }
}
