package de.galbevo.firstspirit.launcher;

import com.install4j.api.launcher.StartupNotification;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.utils.FilesUtil;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * The main launcher class, updates the launcher and starts the applications.
 *
 */
public class Launcher {

    private final LauncherUpdater _updater;
    private final LauncherFrame _window;

    private Launcher() throws IOException {
        final LauncherContext context = new LauncherContext();
        _updater = new LauncherUpdater(context);
        _window = new LauncherFrame(context);
        _window.setVisible(true);
    }

    /**
     * See {@link StartupNotification.StartupListener#startupPerformed(String)}
     *
     * @param configPath Path of the configuration file as string.
     */
    private void onFileOpen(@NotNull String configPath) {
        // Strips one pair of surrounding double quotes, as passed by some shells or file
        // associations, e.g. "\"C:\\a b.cfg\"" becomes "C:\\a b.cfg".
        configPath = configPath.replaceAll("^\"(.*)\"$", "$1");
        Logging.info("Load configuration: " + configPath, Launcher.class);

        try {
            final Path configFile = Paths.get(configPath);
            final Configuration configuration = Configuration.parseAndVerify(configFile);

            if (configuration == null) {
                throw new IllegalStateException("Configuration is null!");
            }

            // The configuration file is deleted only after a successful update check and client
            // start hand-off, so a failed load leaves it in place.
            _updater.checkForUpdate(configuration, () -> {
                startClient(configuration);
                FilesUtil.deleteSilent(configFile);
            });
        } catch (final Throwable e) {
            final IllegalStateException exception = new IllegalStateException(Localization.getString("Exceptions.configurationLoadFailure"), e);
            Logging.error(exception.getMessage(), exception, Launcher.class);
            UIUtils.showErrorDialog(exception);
        }
    }

    private void startClient(@NotNull final Configuration configuration) {
        // Queued on the Swing event thread so opening a file never blocks the startup listener
        // and the frame is only touched from the event thread.
        SwingUtilities.invokeLater(() -> _window.startApplication(configuration));
    }

    /**
     * Launches the {@link Launcher}.
     *
     * @param args See {@link StartupNotification.StartupListener#startupPerformed(String)}.
     * @throws IOException Thrown if the launcher context cannot be created.
     */
    public static void main(final String[] args) throws IOException {
        final Launcher launcher = new Launcher();

        // The first file is handled directly; files opened later arrive through the startup
        // listener.
        if (args.length == 1) {
            launcher.onFileOpen(args[0]);
        }
        StartupNotification.registerStartupListener(launcher::onFileOpen);
    }

}
