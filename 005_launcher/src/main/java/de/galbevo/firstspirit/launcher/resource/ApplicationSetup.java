package de.galbevo.firstspirit.launcher.resource;

import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.api.launcher.Variables;
import com.install4j.runtime.util.VersionCheck;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventHandler;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.EventType;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.resource.event.DownloadCompletedEvent;
import de.galbevo.firstspirit.launcher.resource.event.DownloadFailedEvent;
import de.galbevo.firstspirit.launcher.resource.event.DownloadProgressEvent;
import de.galbevo.firstspirit.launcher.resource.event.DownloadStartedEvent;
import de.galbevo.firstspirit.launcher.resource.event.JavaProgressEvent;
import de.galbevo.firstspirit.launcher.resource.event.UpdateCheckEvent;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The application setup downloads all resources and aggregates the data in
 * one place, to start the {@link ApplicationContext} setup.
 */
public class ApplicationSetup implements EventManager {

    /**
     * Fallback sizes used only to weight the progress bar when a resource reports a size of zero
     * or less; they never limit a download.
     */
    private static final long ESTIMATED_JAR_SIZE = 50 * 1024 * 1024; // ~50 MiB
    private static final long ESTIMATED_JRE_SIZE = 65 * 1024 * 1024; // ~65 MiB
    private static final long ESTIMATED_POLICY_SIZE = 100;

    private final ApplicationContext _context;
    private final List<ApplicationSetupProgress> _progress;
    /**
     * Offset and range map a phase's local factor 0..1 onto the whole setup. With a 65 MiB JRE and
     * 50 MiB jar, the jar phase starts at about 0.565 and spans about 0.435.
     */
    private float _progressOffset;
    private float _progressRange;

    public ApplicationSetup(@NotNull final ApplicationContext context) {
        _context = context;
        _progress = new CopyOnWriteArrayList<>();

        // All handlers are attached to the shared context, so events from any download running on
        // it move this setup's progress bar.
        _context.addEventHandler(UpdateCheckEvent.TYPE, event -> {
            final String name = event.getResource().getName();

            fireProgressDelta(0, String.format(Localization.getString("ApplicationSetup.checkingForUpdates"), name));
        });

        _context.addEventHandler(DownloadStartedEvent.TYPE, event -> {
            final String name = event.getResource().getName();

            fireProgressDelta(0, String.format(Localization.getString("ApplicationSetup.downloading"), name));
        });

        _context.addEventHandler(DownloadProgressEvent.TYPE, event -> {
            final String name = event.getResource().getName();
            // Division is done in float, so a total of zero gives infinity or NaN rather than an
            // exception.
            final float factor = (float) event.getLoaded() / event.getTotal();
            final String loaded = StringUtils.getFormattedSize(event.getLoaded());
            final String total = StringUtils.getFormattedSize(event.getTotal());

            fireProgressDelta(factor, String.format(Localization.getString("ApplicationSetup.downloadingDetailed"), name, loaded, total));
        });

        _context.addEventHandler(DownloadFailedEvent.TYPE, event -> {
            final String name = event.getResource().getName();
            final String message = event.getMessage();

            // A failure still reports factor 1 so the bar reaches the end of this phase; the
            // failure itself reaches the caller through the resource callback.
            fireProgressDelta(1, String.format(Localization.getString("ApplicationSetup.downloadFailed"), name, message));
        });

        _context.addEventHandler(DownloadCompletedEvent.TYPE, event -> {
            final String name = event.getResource().getName();

            fireProgressDelta(1, String.format(Localization.getString("ApplicationSetup.downloadSuccessful"), name));
        });

        _context.addEventHandler(JavaProgressEvent.TYPE, event -> {
            final String name = event.getResource().getName();
            // Percentage for the message only, truncated toward zero; for example 3 of 8 unpacked
            // gives 37. The bar itself is set to the end of the phase.
            final int progress = (int) (((double) event.getUnpacked() / event.getTotal()) * 100);

            if (event.isVerification()) {
                fireProgressDelta(1, String.format(Localization.getString("ApplicationSetup.verification"), name, progress));
            } else {
                fireProgressDelta(1, String.format(Localization.getString("ApplicationSetup.unpacking"), name, progress));
            }
        });
    }

    @Override
    public <E extends Event> void addEventHandler(@NotNull EventType<E> type, @NotNull EventHandler<E> handler) {
        _context.addEventHandler(type, handler);
    }

    @Override
    public <E extends Event> void removeEventHandler(@NotNull EventType<E> type, @NotNull EventHandler<E> handler) {
        _context.removeEventHandler(type, handler);
    }

    @Override
    public <E extends Event> void fireEvent(@NotNull E event) {
        _context.fireEvent(event);
    }

    /**
     * Registers a listener to be informed about the current progress of the
     * application setup.
     *
     * @param progress The progress listener to add.
     */
    public void addProgressListener(@NotNull final ApplicationSetupProgress progress) {
        _progress.add(progress);
    }

    /**
     * Notifies all registered {@link ApplicationSetupProgress} about the
     * current state of the application setup.
     *
     * @param factorTotal The current progress factor of the whole setup.
     * @param text        The current progress as a text message.
     */
    private void fireProgress(final float factorTotal, @NotNull final String text) {
        // Each listener is isolated so one throwing listener neither stops the others nor aborts
        // the setup.
        _progress.forEach(progress -> {
            try {
                progress.onProgress(factorTotal, text);
            } catch (final Throwable failure) { // NOSONAR
                Logging.error("Progress handling failed", failure, ApplicationSetup.class);
            }
        });
    }

    /**
     * Calculates the total progress from the progress of the current phase
     * of the application setup. This value is then passed to the
     * {@link #fireProgress(float, String)} method.
     *
     * @param factorDelta The current progress factor of the phase.
     * @param text        The current progress send to the registered {@link ApplicationSetupProgress} classes.
     */
    private void fireProgressDelta(final float factorDelta, @NotNull final String text) {
        // Example: offset 0.5, range 0.4 and a phase factor of 0.25 give a total of 0.6.
        fireProgress(_progressOffset + (factorDelta * _progressRange), text);
    }

    /**
     * Downloads (or searches if not defined within the app) and verifies
     * all needed resources.
     *
     * @param callback The application setup callback which is notified after
     *                 all files have been downloaded and verified.
     */
    public void perform(@NotNull final ApplicationSetupCallback callback) {
        final Resource jar = _context.getConfiguration().getJar();
        if (jar == null) {
            callback.onFailure(new IllegalStateException(Localization.getString("Exceptions.clientJarMissing")));
            return;
        }

        Resource javaResource = null;
        // On platforms other than Windows and macOS no runtime is downloaded and a locally
        // installed one must be found.
        if (Util.isWindows()) {
            javaResource = _context.getConfiguration().getJreWin();
        } else if (Util.isMacOS()) {
            javaResource = _context.getConfiguration().getJreMac();
        }

        final Resource policy = _context.getConfiguration().getPolicy();

        perform(javaResource, jar, policy, callback);
    }

    /**
     * Downloads (if the argument is not null) and verifies
     * the given resource arguments.
     *
     * @param javaResource The Java configuration element. Can be null, in which case
     *                     a locally installed Java runtime is used.
     * @param jar          The jar file configuration element is obligatory.
     * @param policy       The policy configuration element. Can be null.
     * @param callback     The application setup callback which is notified after all
     *                     files have been downloaded and verified.
     */
    void perform(@Nullable final Resource javaResource, @NotNull final Resource jar, @Nullable final Resource policy, @NotNull final ApplicationSetupCallback callback) {
        // A missing Java or policy resource contributes zero, so its phase takes no share of the
        // bar.
        final long javaSize = javaResource != null ? (javaResource.getSize() > 0 ? javaResource.getSize() : ESTIMATED_JRE_SIZE) : 0;
        final long jarSize = jar.getSize() > 0 ? jar.getSize() : ESTIMATED_JAR_SIZE;
        final long policySize = policy != null ? (policy.getSize() > 0 ? policy.getSize() : ESTIMATED_POLICY_SIZE) : 0;
        final long totalSize = javaSize + jarSize + policySize;

        final ResourceManager resources = _context.getContext().getResourceManager();

        // Runs after a Java home is known, either downloaded or found locally, and then chains the
        // jar and optional policy requests in that order, so callback.onSuccess runs only after
        // every step succeeded.
        final ResourceCallback javaConsumer = new ErrorHandlingResourceCallback(callback) {
            @Override
            public void onSuccess(@NotNull final Path javaHome) {
                final Optional<Path> javaBinary = resolveJavaBinary(javaHome);
                if (!javaBinary.isPresent()) {
                    // The home directory alone is not enough; without an executable java binary
                    // the setup fails before the jar is requested.
                    callback.onFailure(new IllegalStateException(String.format(Localization.getString("Exceptions.jvmExecutableNotFound"), javaHome.toString())));
                    return;
                }

                // The offset and range fields are shared state, so they are reset before each
                // phase starts and each phase must run after the previous one completes.
                _progressOffset = (float) javaSize / (float) totalSize;
                _progressRange = (float) jarSize / (float) totalSize;

                resources.getControl(jar, ResourceType.JAR).request(_context, jar, new ErrorHandlingResourceCallback(callback) {
                    @Override
                    public void onSuccess(@NotNull final Path jarPath) {
                        if (policy != null) {
                            _progressOffset = (float) (javaSize + jarSize) / (float) totalSize;
                            _progressRange = (float) policySize / (float) totalSize;

                            resources.getControl(policy, ResourceType.POLICY).request(_context, policy, new ErrorHandlingResourceCallback(callback) {
                                @Override
                                public void onSuccess(@NotNull final Path policyPath) {
                                    callback.onSuccess(javaBinary.get(), jarPath, policyPath);
                                }
                            });
                        } else {
                            callback.onSuccess(javaBinary.get(), jarPath, null);
                        }
                    }

                });
            }
        };

        if (javaResource != null) {
            _progressOffset = 0;
            _progressRange = (float) javaSize / (float) totalSize;

            // The result arrives asynchronously through javaConsumer; failures are forwarded by
            // ErrorHandlingResourceCallback.
            resources.getControl(javaResource, ResourceType.JRE).request(_context, javaResource, javaConsumer);
        } else {
            final Optional<Path> local = getLocalJava();
            if (!local.isPresent()) {
                callback.onFailure(new IllegalStateException(Localization.getString("Exceptions.jvmNotFound")));
                return;
            }

            // With a local runtime the Java phase is skipped and the chain continues on the
            // calling thread with offset and range still at their previous values.
            local.ifPresent(javaConsumer::onSuccess);
        }
    }

    /**
     * Returns a path pointing to the local Java runtime or an empty
     * optional if the launcher is not able to find one.
     *
     * @return An optional holding a path to the home folder of the installed JRE.
     */
    @NotNull
    protected Optional<Path> getLocalJava() {
        // The launcher's own candidate locations are passed as extra search paths and also serve
        // as the fallback when no JVM location is found.
        final List<Path> launcherJava = getLauncherJava().collect(Collectors.toList());

        final JVMSelector.JVMLocation[] locations;
        if (Util.isMacOS()) {
            locations = MacJavaLocator.getMacLocations(launcherJava);
        } else {
            final File[] additional = launcherJava.stream().map(Path::toFile).toArray(File[]::new);

            locations = JVMSelector.getJVMLocations(null, null, false, additional);
        }

        if (locations != null) {
            // Selects one location by comparing versions with VersionCheck.checkCompatible. Equal
            // versions compare as equal, so the first of several equal entries wins.
            final Optional<JVMSelector.JVMLocation> location = Arrays.stream(locations).min((o1, o2) -> {
                if (Objects.equals(o1.getVersion(), o2.getVersion())) {
                    return 0;
                } else if (VersionCheck.checkCompatible(o1.getVersion(), o2.getVersion())) {
                    return 1;
                }

                return -1;
            });

            if (location.isPresent()) {
                return Optional.of(location.get().getJavaHome().toPath());
            }
        }

        // Reached only when no location was returned; takes the first launcher candidate that is a
        // directory and holds an executable java binary.
        return launcherJava.stream().filter(Files::isDirectory).filter(path -> resolveJavaBinary(path).isPresent()).findFirst();
    }

    /**
     * Returns a stream of paths pointing to possible JVMs for the launcher.
     *
     * @return A stream of paths pointing to possible install directories for the launcher.
     */
    @NotNull
    private static Stream<Path> getLauncherJava() {
        // Order matters: getLocalJava's fallback takes the first usable entry, so the running JVM
        // is preferred over the working-directory jre folder and the macOS bundle.
        final Stream.Builder<Path> stream = Stream.builder();

        // The JVM running the launcher itself.
        final String value = System.getProperty("java.home");
        if (value != null) {
            stream.add(Paths.get(value));
        }

        // The system java home can be used to resolve the launcher's JVM
        final Object sysJavaHome = Variables.getInstallerVariable("sys.javaHome");
        // The installer variable may be absent or not a String; only String values are used.
        if (sysJavaHome instanceof String) {
            stream.add(Paths.get((String) sysJavaHome));
        }

        // There may be a JVM placed in a `jre` directory relative to the working directory.
        stream.add(Paths.get("jre").toAbsolutePath());

        // On macOS the JVM might be bundled within the `*.app` directory.
        final Object sysContentDir = Variables.getInstallerVariable("sys.contentDir");
        if (sysContentDir instanceof String) {
            stream.add(Paths.get((String) sysContentDir).resolve(".install4j").resolve("jre.bundle"));
        }

        return stream.build();
    }

    /**
     * Returns a path pointing to the java executable for the same JVM where
     * <code>javaHome</code> is pointing at.
     *
     * @param javaHome The path to the folder containing a JVM.
     * @return An optional containing the path to the java executable.
     */
    @NotNull
    private static Optional<Path> resolveJavaBinary(@NotNull final Path javaHome) {
        try {
            Path home = javaHome;

            // On macOS a path ending in Home whose parent has a Commands directory is searched
            // from the parent instead.
            if (Util.isMacOS() && "Home".equals(home.getFileName().toString()) && Files.isDirectory(home.getParent().resolve("Commands"))) {
                home = home.getParent();
            }

            if (Files.isSymbolicLink(home)) {
                home = home.toRealPath();
            }

            // The search descends at most five levels below home, and the first match in traversal
            // order is returned.
            try (final Stream<Path> stream = Files.find(home, 5, new JavaBinaryMatcher())) {
                return stream.findFirst();
            }
        } catch (final IOException ex) {
            Logging.error("Resolving java binary failed", ex, ApplicationSetup.class);
        }

        return Optional.empty();
    }

    /**
     * A base class for all error handling resource callbacks in this
     * application setup class.
     */
    private static abstract class ErrorHandlingResourceCallback implements ResourceCallback {

        private final ApplicationSetupCallback _callback;

        /**
         * Constructs a base instance of a new resource callback which
         * handles errors.
         *
         * @param callback The ApplicationSetupCallback to report download
         *                 failures back to the caller of {@link #perform(ApplicationSetupCallback)}.
         */
        ErrorHandlingResourceCallback(@NotNull final ApplicationSetupCallback callback) {
            _callback = callback;
        }

        /**
         * Invoked when the download was not successful.
         *
         * @param cause The exception that caused the download failure.
         */
        @Override
        public void onFailure(@NotNull final Throwable cause) {
            _callback.onFailure(cause);
        }

    }

    /**
     * Filters executable files that match the name "java" or "java.exe".
     */
    private static class JavaBinaryMatcher implements BiPredicate<Path, BasicFileAttributes> {

        @Override
        public boolean test(@NotNull final Path path, @NotNull final BasicFileAttributes attributes) {
            // Only regular files pass, and the name check is exact, so names such as javaw or
            // javac do not match.
            if (attributes.isRegularFile()) {
                final String fileName = path.getFileName().toString();

                if ("java".equals(fileName) || "java.exe".equals(fileName)) {
                    return Files.isExecutable(path);
                }
            }

            return false;
        }

    }

}
