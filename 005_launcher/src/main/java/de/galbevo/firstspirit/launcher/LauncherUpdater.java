/*
 * Decides whether and how to update the launcher from the update descriptor text carried in the
 * configuration. checkForUpdate writes that text to a temporary XML file. On systems other than
 * Windows and macOS it only offers a download dialog. On Windows and macOS it launches the
 * install4j update application in-process, passing arguments built from the configuration, unless
 * the installation directory is read-only. The caller's callback runs whenever the check ends
 * without an update taking over. Once the updater prepares shutdown, later checks return at once.
 */
package de.galbevo.firstspirit.launcher;

import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;
import com.install4j.runtime.installer.frontend.Messages;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.event.launcher.PrepareShutdownEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.ui.dialogs.FSDialog;
import de.galbevo.firstspirit.launcher.ui.dialogs.UpdateAvailableDialog;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

class LauncherUpdater {
	/**
	 * Installer variable names handed to the update application as -V arguments.
	 */
	private static final String VAR_UPDATE_URL = "updateURL";
	private static final String VAR_UPDATE_APPLICATION_ID = "updateApplicationId";
	private static final String VAR_LAUNCHER_CONFIG_PATH = "launcherConfigPath";
	private final LauncherContext _context;
	/**
	 * Set only by the updater's prepareShutdown callback. After that, checkForUpdate returns
	 * without running its callback.
	 */
	private boolean _updating;

	LauncherUpdater(@NotNull LauncherContext context) {
		_context = context;
	}

	/**
	 * Checks for update availability and possibly requests installation.
	 */
	void checkForUpdate(@NotNull Configuration configuration, @NotNull Runnable callback) throws IOException {
		if (_updating) {
			return;
		}

		// update checks are only possible when launcher updates have been set in the configuration
		final String launcherUpdates = configuration.getLauncherUpdates();
		// Without descriptor text, no temporary file is written and the caller continues at once.
		if (launcherUpdates == null) {
			callback.run();
			return;
		}

		// write the update descriptor to a temporary file
		final Path updatesXml = Files.createTempFile("fs-launcher-updates", ".xml");
		Files.write(updatesXml, launcherUpdates.getBytes(StandardCharsets.UTF_8));
		Logging.info("Check for update using " + updatesXml.toUri().toString(), Launcher.class);

		// on systems other than Windows/MacOS the user is only asked to download the update
		if (!Util.isWindows() && !Util.isMacOS()) {
			// The callback runs when no update entry exists or the user declines. If the user
			// accepts, it is not run here.
			if (!requestUpdateDownload(updatesXml)) {
				callback.run();
			}
			return;
		}

		// skip the update if the installation directory is not writable
		final Optional<UpdateDescriptorEntry> update = getPossibleUpdateEntry(updatesXml);
		if (update.isPresent()) {
			final Object installationDir = Variables.getInstallerVariable("sys.installationDir");
			// The check only applies when the installer variable is a String; any other value
			// falls through to launching the updater.
			if (installationDir instanceof String && !Files.isWritable(Paths.get((String) installationDir))) {
				Logging.warn("Skipping update " + update.get().getNewVersion() + ", because this installation is maintained by an administrator.", LauncherUpdater.class);
				callback.run();
				return;
			}
		}

		launchUpdateApplication(configuration, updatesXml, new ApplicationLauncher.Callback() {
			@Override
			public void exited(final int exitValue) {
				// Any exit code, including 0, is logged and then the caller continues.
				Logging.warn("UpdateApplication exited with code " + exitValue, LauncherUpdater.class);
				callback.run();
			}

			@Override
			public void prepareShutdown() {
				// The flag is set before the event is fired, so a check arriving during shutdown
				// returns immediately.
				_updating = true;
				_context.fireEvent(new PrepareShutdownEvent());
			}
		});
	}

	private void launchUpdateApplication(@NotNull Configuration configuration, @NotNull Path updatesXml, @NotNull ApplicationLauncher.Callback callback) throws IOException {
		final String updateApplicationId = (String) Variables.getInstallerVariable(VAR_UPDATE_APPLICATION_ID);
		final List<String> updateArguments = new ArrayList<>();
		updateArguments.add("-V" + VAR_UPDATE_URL + '=' + updatesXml.toUri());
		updateArguments.add("-V" + VAR_LAUNCHER_CONFIG_PATH + '=' + configuration.getSource().toString());
		if (!configuration.getCookies().isEmpty()) {
			// Session cookies are forwarded as a Cookie header string so the updater's downloads
			// carry the same session.
			updateArguments.add("-Dinstall4j.cookies=" + configuration.getCookieHeader());
		}

		// add proxy settings if the launcher used a proxy
		final URL proxyURL = configuration.getProxyURL();
		if (proxyURL != null) {
			// Disables install4j's proxy auto-detection so that the explicit host and port below
			// take effect. For example, an https proxy URL with no port gives proxyPort=443.
			updateArguments.add("-Dinstall4j.noProxyAutoDetect=true");
			updateArguments.add("-DproxySet=true");
			updateArguments.add("-DproxyHost=" + proxyURL.getHost());
			// The scheme's default port is used when the proxy URL has no explicit port.
			updateArguments.add("-DproxyPort=" + (proxyURL.getPort() != -1 ? proxyURL.getPort() : proxyURL.getDefaultPort()));
		}

		// -splash is followed by the window title, which is formatted from the install4j message
		// with the product's full name.
		updateArguments.add("-splash");
		updateArguments.add(Messages.format(Messages.getMessages().getString("updater.WindowTitle"),
				new Object[]{Variables.getCompilerVariable("sys.fullName")}));

		// start the update application
		Logging.info("Starting update process with application " + updateApplicationId, Launcher.class);
		// Runs the updater in the launcher's JVM. install4j reports back through the callback:
		// prepareShutdown when the updater needs the launcher to stop, and exited when it
		// finishes.
		ApplicationLauncher.launchApplicationInProcess(updateApplicationId, updateArguments.toArray(new String[0]), callback, ApplicationLauncher.WindowMode.FRAME, null);
	}

	/**
	 * Returns true only when an update entry exists and the user confirms the dialog with OK.
	 */
	private static boolean requestUpdateDownload(@NotNull Path updatesXml) throws IOException {
		final Optional<UpdateDescriptorEntry> update = getPossibleUpdateEntry(updatesXml);
		if (update.isPresent()) {
			FSDialog.Result result = new UpdateAvailableDialog(update.get()).getResult();
			return result == FSDialog.Result.OK;
		}

		return false;
	}

	@NotNull
	private static Optional<UpdateDescriptorEntry> getPossibleUpdateEntry(@NotNull Path updatesXml) throws IOException {
		final UpdateDescriptorImpl updateDescriptor = new UpdateDescriptorImpl();
		updateDescriptor.read(updatesXml.toFile(), updatesXml.toUri().toURL());
		// The descriptor yields null when no entry applies to this installation; that case becomes
		// an empty Optional.
		return Optional.ofNullable(updateDescriptor.getPossibleUpdateEntry());
	}
}
