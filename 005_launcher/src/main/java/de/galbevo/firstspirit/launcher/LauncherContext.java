package de.galbevo.firstspirit.launcher;

import com.install4j.api.Util;
import com.install4j.api.launcher.Variables;

import de.galbevo.firstspirit.launcher.event.EventManagerImpl;
import de.galbevo.firstspirit.launcher.resource.ResourceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * The main context of the launcher. In case there are multiple launchers,
 * every launcher has his own context.
 *
 */
public class LauncherContext extends EventManagerImpl {

    private final Path _userHome;
    private final ResourceManager _resourceManager;

    /**
     * Creates a new main context for the launcher.
     *
     * @throws IOException Thrown if .firstspirit/FSLauncher cannot be created in the user home.
     */
    public LauncherContext() throws IOException {
        // Creates the launcher directory under the user home, failing with IOException if that is
        // not possible.
        this(Paths.get(Util.getUserHome()));
    }

    public LauncherContext(@NotNull final Path userHome) throws IOException {
        _userHome = userHome;
        _resourceManager = new ResourceManager(this);

        // Created eagerly, so later reads and writes of the data file can assume the directory
        // exists.
        Files.createDirectories(getLauncherDir());
    }

    @NotNull
    public Path getUserHome() {
        return _userHome;
    }

    @NotNull
    public Path getLauncherDir() {
        return _userHome.resolve(".firstspirit").resolve("FSLauncher");
    }

    @NotNull
    public ResourceManager getResourceManager() {
        return _resourceManager;
    }

    /**
     * Fetches the version information from the current install4j variables.
     *
     * @return Version string, never {@code null}.
     */
    @NotNull
    public String getVersion() {
        try {
            // Falls back to "unknown" if install4j variables cannot be read; String.valueOf turns
            // a missing value into "null".
            return String.valueOf(Variables.getCompilerVariable("sys.version"));
        } catch (final IOException e) {
            return "unknown";
        }
    }

    @NotNull
    public ExecutorService newSingleThreadExecutor() {
        // Each call returns a new executor that the caller must shut down.
        return Executors.newSingleThreadExecutor();
    }

}
