/*
 * Replaces installed module archives (".fsm") in the modules data directory with newer copies
 * staged in its "update" subdirectory. updateModules resolves both directories and runs doUpdate.
 * loadModules first indexes every readable staged archive by module name into two maps that share
 * their keys. Each installed archive whose module has a staged copy is then checked and moved into
 * the installed file's directory under a name made from module name and version, and the old file
 * is removed. Finally the update directory is deleted, and the names of the replaced modules are
 * returned.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.NullOutputStream;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class BatchModuleUpdater {

    private static final Class<?> LOGGER = BatchModuleUpdater.class;

    private static final String FSM_EXTENSION = ".fsm";

    private final Path _modulesDir;
    private final Path _updateDir;

    /**
     * Both maps are keyed by module name and are only filled together in loadModules, so a key in
     * one is always in the other. If two staged archives declare the same module, the one listed
     * later wins.
     */
    private final Map<String, ModuleDescriptor> _moduleDescriptors;
    private final Map<String, Path> _moduleFiles;

    private BatchModuleUpdater(final Path modulesDir, final Path updateDir) {
        _modulesDir = modulesDir;
        _updateDir = updateDir;

        _moduleDescriptors = new HashMap<>();
        _moduleFiles = new HashMap<>();
    }

    public static List<String> updateModules(final ManagerHost host) {
        host.signalStarting(90);

        final Path modulesDir = host.getBaseDir().toPath().resolve(CMSManager.MODULES_DATA_DIR);
        final Path updateDir = modulesDir.resolve("update");
        final BatchModuleUpdater updater = new BatchModuleUpdater(modulesDir, updateDir);
        return updater.doUpdate();
    }

    private List<String> doUpdate() {
        loadModules();

        // Returns early when there is no update directory or no staged archive could be parsed. In
        // that case the update directory is not deleted.
        if (_moduleDescriptors.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> updatedModuleNames = new ArrayList<>();
        // Installed archives that cannot be parsed are skipped after logging. A failure to list
        // the modules directory escapes as IllegalArgumentException, and the update directory is
        // then not removed.
        listFsmFiles(_modulesDir).forEach(moduleFile -> parseModuleDescriptor(moduleFile).ifPresent(descriptor -> {
            if (updateFsmFile(moduleFile, descriptor)) {
                updatedModuleNames.add(descriptor.getModuleName());
            }
        }));

        // Runs after all moves, whether or not they succeeded. Staged archives that were not moved
        // (invalid, core, or with no installed counterpart) are discarded together with the
        // directory.
        FileUtilities.deleteTree(_updateDir);
        return updatedModuleNames;
    }

    private void loadModules() {
        _moduleDescriptors.clear();
        _moduleFiles.clear();

        if (!Files.isDirectory(_updateDir)) {
            return;
        }

        listFsmFiles(_updateDir).forEach(moduleFile -> parseModuleDescriptor(moduleFile).ifPresent(descriptor -> {
            final String moduleName = descriptor.getModuleName();
            _moduleDescriptors.put(moduleName, descriptor);
            _moduleFiles.put(moduleName, moduleFile);
        }));
    }

    private boolean updateFsmFile(final Path oldFsmFile, final ModuleDescriptor oldDescriptor) {
        final String moduleName = oldDescriptor.getModuleName();
        final ModuleDescriptor newDescriptor = _moduleDescriptors.get(moduleName);
        // Core modules are never replaced. A staged module with no installed archive is not
        // installed, because only installed files drive this method.
        if (CoreModuleUtil.isCoreModule(moduleName) || newDescriptor == null) {
            return false;
        }

        // Cannot be null, because loadModules puts the same key into both maps.
        final Path updateFsmFile = Objects.requireNonNull(_moduleFiles.get(moduleName));

        if (!validate(updateFsmFile)) {
            Logging.logWarning("Invalid module file: " + updateFsmFile, LOGGER);
            return false;
        }

        try {
            // For module "foo" at version "1.2", the name is "foo-1.2.fsm" after FilenameCleaner.
            // It is placed in the directory of the file being replaced.
            final Path newFsmFile = oldFsmFile.getParent().resolve(createFsmFilename(newDescriptor));
            // REPLACE_EXISTING lets the move overwrite the installed file in place when the new
            // name equals the old one.
            Files.move(updateFsmFile, newFsmFile, StandardCopyOption.REPLACE_EXISTING);
            // The old file is deleted only when the version gave it a different name. If that
            // delete throws, the catch below reports false even though the staged file was already
            // moved.
            if (!oldFsmFile.equals(newFsmFile)) {
                Files.delete(oldFsmFile);
            }
            Logging.logInfo("Module file updated: " + newFsmFile, LOGGER);
            return true;
        } catch (final RuntimeException | IOException e) {
            Logging.logError("Unable to update module file '" + oldFsmFile + "' with '" + updateFsmFile + "' - " + e, e, LOGGER);
            return false;
        }
    }

    /**
     * Lists only the direct children of the directory whose names end with ".fsm"
     * (case-sensitive). The stream is closed by try-with-resources, and I/O errors become
     * IllegalArgumentException.
     */
    private static Collection<Path> listFsmFiles(final Path path) {
        try (final Stream<Path> files = Files.list(path)) {
            return files.filter(p -> p.getFileName().toString().endsWith(FSM_EXTENSION)).collect(Collectors.toList());
        } catch (final RuntimeException | IOException e) {
            throw new IllegalArgumentException("Error reading FSM files in '" + path + "' - " + e, e);
        }
    }

    /**
     * An empty result tells callers to skip the file. License failures are logged without a stack
     * trace; any other runtime or I/O failure is logged with one.
     */
    private static Optional<ModuleDescriptor> parseModuleDescriptor(final Path fsmFile) {
        try {
            return Optional.of(ModuleInfo.parseDescriptor(fsmFile));
        } catch (final LicenseModuleException e) {
            Logging.logError("Error loading module file '" + fsmFile + "' - invalid license!", LOGGER);
        } catch (final RuntimeException | IOException e) {
            Logging.logError("Error loading module file '" + fsmFile + "' - " + e, e, LOGGER);
        }
        return Optional.empty();
    }

    private static String createFsmFilename(final ModuleDescriptor descriptor) {
        final String moduleName = descriptor.getModuleName();
        final String version = descriptor.getVersion();
        return FilenameCleaner.makeCleanWithoutCaseChange(moduleName + '-' + version + FSM_EXTENSION);
    }

    /**
     * Validates in two passes. The first streams every entry to the end so that corrupt entry data
     * throws. The second opens the archive as a ZipFile, which reads its central directory, and
     * requires at least one entry, so an empty archive is invalid. Any failure is logged and gives
     * false.
     */
    private static boolean validate(final Path fsmFile) {
        try {
            try (final ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(fsmFile)))) {
                while (true) {
                    final ZipEntry entry = in.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    IoUtil.copyStream(in, NullOutputStream.INSTANCE, false);
                }
            }
            try (final ZipFile zipFile = new ZipFile(fsmFile.toFile())) {
                return zipFile.stream().findFirst().isPresent();
            }
        } catch (final RuntimeException | IOException e) {
            Logging.logError("Error reading module file '" + fsmFile + "' - " + e, LOGGER);
        }
        return false;
    }
}
