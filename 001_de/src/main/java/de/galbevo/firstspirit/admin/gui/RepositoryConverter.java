/*
 * Starts a repository conversion for one project through the repository manager. It shows an info
 * dialog on the parent component after three seconds unless the start call has by then returned no
 * handle or failed. run schedules the delayed check first and then calls
 * startRepositoryConversion. _finished is shared between the two and is set true only on a null
 * handle or an IOException. A non-null handle leaves it false, so the dialog appears once the
 * delay has passed.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.RepositoryConversionProgress;

import java.awt.Component;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to start the conversion of a project's repository.
 */
public class RepositoryConverter implements Runnable
{
    private static final Class<?> LOGGER = RepositoryConverter.class;

    private static final long INFO_DIALOG_DELAY = TimeUnit.SECONDS.toMillis(3);

    private final ExtendedResourceBundle _resourceBundle;
    private final Component _parent;
    private final RepositoryManager _repositoryManager;
    private final long _projectId;
    private final Map<String, String> _properties;
    private final boolean _tryFastPath;
    /**
     * Volatile because it is written in run and read by the scheduled runnable, which may execute
     * on another thread.
     */
    private volatile boolean _finished;

    /**
     * C'tor.
     *
     * @param resourceBundle resource bundle for message
     * @param parentComponent parent component for info dialog
     * @param repositoryManager the repository manager
     * @param projectId the project id
     * @param properties the conversion properties
     * @param tryFastPath whether to use the fast path for data conversion
     */
    RepositoryConverter(final ExtendedResourceBundle resourceBundle, final Component parentComponent,
                        final RepositoryManager repositoryManager, final long projectId,
                        final Map<String, String> properties, final boolean tryFastPath)
    {
        _resourceBundle = resourceBundle;
        _parent = parentComponent;
        _repositoryManager = repositoryManager;
        _projectId = projectId;
        _properties = properties;
        _tryFastPath = tryFastPath;
        _finished = false;
    }

    @Override
    public void run()
    {
        try
        {
            // Scheduled before the start call so the three-second delay runs while the call is in
            // progress.
            showDelayedInfoDialog();

            ServerActionHandle<RepositoryConversionProgress, Boolean> handle = _repositoryManager.startRepositoryConversion(_projectId, _properties, _tryFastPath);
            // True only for a null handle. A returned handle keeps the flag false, so the info
            // dialog is shown.
            _finished =  handle == null;
        }
        catch (IOException e)
        {
            Logging.logError("Error converting project " + _projectId + " repository - " + e, e, LOGGER);
            // Marks the attempt as finished so no info dialog is shown after a failed start.
            _finished = true;
        }
    }

    private void showDelayedInfoDialog()
    {
        GuiUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // sleep
                try
                {
                    Thread.sleep(INFO_DIALOG_DELAY);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag. The check below still runs after an early
                    // wake-up, so an interrupt shows the dialog sooner if the conversion is not
                    // marked finished.
                    Thread.currentThread().interrupt();
                }

                // if the conversion is not done show info dialog
                if (!_finished)
                {
                    CMSDialog.showInfoDialog(_parent, _resourceBundle.getString("fs-resource.fs.admin.gui.Repository_ConversionInfoTxt"));
                }
            }
        });
    }
}
