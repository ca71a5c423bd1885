/*
 * Collects Java installations on macOS from two sources: each bundle directory under the system
 * JavaVirtualMachines folder, checked by install4j's JVMLocator against a fixed executable path
 * and JDK file list, and any extra directories the caller passes in. Results from both sources are
 * returned in one array, system bundles first.
 */
package de.galbevo.firstspirit.launcher.resource;

import com.install4j.api.JVMSelector;
import com.install4j.runtime.installer.platform.JVMLocator;

import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The MacJavaLocator searches for installed Java runtimes on a macOS system.
 */
class MacJavaLocator {

    private static final Class<MacJavaLocator> LOGGER = MacJavaLocator.class;

    private static final String[] JDK_FILES = {"Contents/Home/bin/javac"};
    private static final Path EXECUTABLE = Paths.get("Contents/Home/bin/java");

    private static final String ROOT_STRING = "/Library/Java/JavaVirtualMachines";
    private static final Path ROOT = Paths.get(ROOT_STRING);
    private static final Path HOME = Paths.get("Contents/Home");

    /**
     * Searches in additional locations for Java runtime environments and
     * locates the installed runtimes on the machine.
     *
     * @param additionalLocations One or more locations to scan.
     * @return All Java runtime environments that could be found.
     */
    @NotNull
    static JVMSelector.JVMLocation[] getMacLocations(@NotNull final List<Path> additionalLocations) {
        final List<JVMSelector.JVMLocation> locations = new ArrayList<>();

        // A missing root only skips the system scan; the extra locations are still checked.
        if (Files.isDirectory(ROOT)) {
            try (final DirectoryStream<Path> stream = Files.newDirectoryStream(ROOT, Files::isDirectory)) {
                stream.forEach(bundleDir -> {
                    try {
                        final JVMLocator.JVMLocation jvmLocation = JVMLocator.checkJVMLocation(bundleDir.toFile(), EXECUTABLE.toString(), JDK_FILES);
                        if (jvmLocation != null && jvmLocation.getJavaHome() != null) {
                            // Appends Contents/Home to the reported home, so a bundle at .../x.jdk
                            // yields .../x.jdk/Contents/Home.
                            jvmLocation.setJavaHome(jvmLocation.getJavaHome().toPath().resolve(HOME).toFile());

                            locations.add(jvmLocation);
                        }
                    } catch (final IOException ex) {
                        // A failing bundle is logged and skipped, and the scan continues with the
                        // remaining bundles.
                        Logging.error("Could not read JVM directory " + bundleDir.toString(), ex, LOGGER);
                    }
                });
            } catch (final IOException ex) {
                // If the root cannot be listed, the extra locations below are still checked.
                Logging.error("Could not read JVM directory " + ROOT.toString(), ex, LOGGER);
            }
        }

        // Caller-supplied directories get no bundle check or home rewrite; non-directories and
        // null results are dropped.
        additionalLocations.stream().filter(Files::isDirectory).map(Path::toFile).
                map(JVMLocator::getJVMLocation).filter(Objects::nonNull).forEach(locations::add);

        // Never null; the array is empty when nothing is found.
        return locations.toArray(new JVMSelector.JVMLocation[0]);
    }

}
