/*
 * Shows one panel per running application and drives its setup. When the running-applications
 * model reports an added Application, a panel is appended, its progress panel is shown, and an
 * ApplicationSetup built from the application's configuration is performed. Progress callbacks
 * update the panel's bar and text. On success the application is started and the progress panel
 * hidden. A failure at setup or start logs a warning and turns the panel into an error display
 * whose dismiss action removes it. Panel updates from these callbacks are posted with
 * SwingUtilities.invokeLater, and model remove events drop the panel at the reported index.
 */
package de.galbevo.firstspirit.launcher.ui.views;

import de.galbevo.firstspirit.launcher.Application;
import de.galbevo.firstspirit.launcher.ApplicationController;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.Model;
import de.galbevo.firstspirit.launcher.event.model.ModelDataAddedEvent;
import de.galbevo.firstspirit.launcher.event.model.ModelDataRemovedEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.resource.ApplicationContext;
import de.galbevo.firstspirit.launcher.resource.ApplicationSetup;
import de.galbevo.firstspirit.launcher.resource.ApplicationSetupCallback;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.panels.ApplicationPanel;
import de.galbevo.firstspirit.launcher.utils.Localization;

import java.awt.Dimension;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "running applications" view
 */
public class RunningApplicationsView extends ApplicationsView {

    private static final long serialVersionUID = 1L;
    public static final String VIEW_NAME = "runningApplications";
    private final Model<Application> _runningApplicationsModel;

    public RunningApplicationsView(final @NotNull LauncherContext context,
                                   final @NotNull ApplicationController applicationController) {
        super(context, VIEW_NAME, UIIcon.UI_VIEW_RUNNING_APPLICATIONS.getIcon(new Dimension(7, 14)));

        getButton().setToolTipText(Localization.getString("LauncherFrame.tooltips.runningApplications"));
        _runningApplicationsModel = applicationController.getRunningApplications();

        createEventHandlers();
        // No panels are built at construction, so the filler is placed right away to show the
        // empty text.
        updateFiller();
    }

    @Override
    @NotNull String getEmptyViewText() {
        return Localization.getString("LauncherFrame.views.runningApplications.emptyText");
    }

    private void createEventHandlers() {
        getContext().addEventHandler(ModelDataAddedEvent.TYPE, event -> {
            if (event.getSource() != _runningApplicationsModel)
                return;

            final Application application = (Application) event.getElement();
            final ApplicationPanel applicationPanel = createApplicationPanel(application.getApplicationDTO(), false);
            // createApplicationPanel hides the progress panel. This posted call shows it again
            // once the current event has been handled.
            SwingUtilities.invokeLater(applicationPanel::showProgressPanel);

            final ApplicationContext applicationContext = new ApplicationContext(getContext(), application.getConfiguration());
            final ApplicationSetup applicationSetup = new ApplicationSetup(applicationContext);
            prepareAndExecute(applicationSetup, applicationPanel, application);
        });
        getContext().addEventHandler(ModelDataRemovedEvent.TYPE, event -> {
            if (event.getSource() != _runningApplicationsModel)
                return;

            removeApplicationPanel(event.getIndex());
        });
    }

    private void prepareAndExecute(final @NotNull ApplicationSetup applicationSetup,
                                   final @NotNull ApplicationPanel applicationPanel,
                                   final @NotNull Application application) {
        // The listener may be invoked off the event thread, so updates are posted. percent is
        // multiplied by 100 and truncated for the panel's 0..100 bar, so 0.456 becomes 45.
        applicationSetup.addProgressListener((final float percent, final @NotNull String description) -> SwingUtilities.invokeLater(() -> {
            applicationPanel.setProgressValue((int) (percent * 100));
            applicationPanel.setProgressText(description);
            applicationPanel.repaintProgressPanel();
        }));

        // This is the single error path for both setup failure and start failure. The dismiss
        // action looks up the panel's index when it runs, because earlier removals may have
        // shifted it.
        final Consumer<Throwable> error = (final @NotNull Throwable t) -> SwingUtilities.invokeLater(() -> {
            Logging.warn(t.getMessage(), t, RunningApplicationsView.class);
            applicationPanel.setError(t, () -> removeApplicationPanel(getApplicationPanels().indexOf(applicationPanel)));
            // The bar is filled to 100 while the error is shown.
            applicationPanel.setProgressValue(100);
            applicationPanel.showProgressPanel();
            applicationPanel.repaintProgressPanel();
        });
        applicationSetup.perform(new ApplicationSetupCallbackImpl(application, applicationPanel, error));
    }

    /**
     * Static, so it holds no reference to the view. It turns the setup result into an application
     * start or an error.
     */
    private static class ApplicationSetupCallbackImpl implements ApplicationSetupCallback {
        private final Application _application;
        private final ApplicationPanel _applicationPanel;
        private final Consumer<Throwable> _error;

        ApplicationSetupCallbackImpl(final @NotNull Application application,
                                     final @NotNull ApplicationPanel applicationPanel,
                                     final @NotNull Consumer<Throwable> error) {
            _application = application;
            _applicationPanel = applicationPanel;
            _error = error;
        }

        @Override
        public void onSuccess(final @NotNull Path javaBinary, final @NotNull Path jar, final @Nullable Path policy) {
            try {
                // The start call runs on whatever thread invokes onSuccess; only the panel updates
                // are posted to the event thread.
                _application.start(javaBinary, jar, policy);
                SwingUtilities.invokeLater(() -> {
                    _applicationPanel.setProgressValue(0);
                    _applicationPanel.hideProgressPanel();
                    _applicationPanel.repaintProgressPanel();
                });
            } catch (Exception e) {
                // Any exception from start is wrapped with a localized message and sent to the
                // shared error handler. The panel stays in the list in its error state.
                _error.accept(new IllegalStateException(Localization.getString("Exceptions.applicationStartFailed"), e));
            }
        }

        @Override
        public void onFailure(final @NotNull Throwable cause) {
            // The setup failure is passed on unchanged.
            _error.accept(cause);
        }
    }
}
