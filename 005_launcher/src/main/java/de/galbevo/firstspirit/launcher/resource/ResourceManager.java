package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.utils.FilesUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Manages the {@link Resource resources} of the launcher. Downloads, installs and caches any external resource like JVM runtime installations.
 * <p>
 * A resource consists at least of a URL and a local target location. When resources are managed by an instance of this class they should be
 * versioned to be able to track them properly and to support different resources of different versions.
 */
public class ResourceManager {

  private static final Class<ResourceManager> LOGGER = ResourceManager.class;
  /**
   * Version directories whose last access time is older than 14 days are deleted.
   */
  private static final Duration KEEP_RESOURCES_DURATION = Duration.ofDays(14);

  private final LauncherContext _context;
  private final Map<Path, ResourceControl> _resources;
  private final Map<ResourceType, ResourceProcessor> _processors;

  /**
   * Constructs a new resource manager caching downloaded files below the launcher directory of the given context.
   *
   * @param context launcher context, must be non-null
   */
  public ResourceManager(@NotNull final LauncherContext context) {
    _context = context;
    _resources = new ConcurrentHashMap<>();
    _processors = new ConcurrentHashMap<>();
    // Only JRE resources have a processor; other types get null and the downloaded file is used as
    // is.
    _processors.put(ResourceType.JRE, new ResourceJavaUnpack());
  }

  /**
   * Returns the control for the given resource, creating it if none exists yet. Unused versions of the same type are cleaned up.
   *
   * @param resource     resource metadata
   * @param resourceType type of the resource which is managed
   * @return control for the given resource and type
   */
  @NotNull
  public ResourceControl getControl(@NotNull final Resource resource, @NotNull final ResourceType resourceType) {
    final Path type = _context.getLauncherDir().resolve(resourceType.getDirectoryName());
    // Cleanup runs before the requested version is touched, so that version falls under the same
    // 14-day rule.
    cleanUpType(type);

    final Path version = type.resolve(resource.getVersion());
    // A version directory that does not exist yet is not touched; the download creates it.
    touchVersion(version);

    final Path file = version.resolve(resourceType.getFileName(resource));
    // The control is keyed by file path, so every caller for the same file gets the same control.
    // The new ResourceControl is discarded when one already exists.
    _resources.putIfAbsent(file, new ResourceControl(file, _processors.get(resourceType)));
    return _resources.get(file);
  }

  private static void cleanUpType(@NotNull final Path type) {
    if (Files.isDirectory(type)) {
      // Only subdirectories are treated as versions; plain files in the type directory are kept.
      try (final DirectoryStream<Path> versions = Files.newDirectoryStream(type, (dir) -> Files.isDirectory(dir))) {
        versions.forEach(ResourceManager::cleanUpVersion);
      } catch (final IOException e) {
        Logging.error("Could not access resource path " + type.toString() + ": " + e.toString(), LOGGER);
      }
    }
  }

  private static void touchVersion(@NotNull final Path version) {
    try {
      if (Files.isDirectory(version)) {
        FilesUtil.updateLastAccessTime(version);
      }
    } catch (final IOException e) {
      Logging.error("Could not touch resource path " + version.toString() + ": " + e.toString(), LOGGER);
    }
  }

  private static void cleanUpVersion(@NotNull final Path version) {
    if (acceptVersionForCleanUp(version)) {
      Logging.debug("Cleaning up unused resource path " + version.toString(), LOGGER);
      FilesUtil.deleteSilent(version);
    }
  }

  private static boolean acceptVersionForCleanUp(@NotNull final Path version) {
    final Instant deleteBefore = Instant.now().minus(KEEP_RESOURCES_DURATION);
    try {
      final FileTime lastAccessTime = FilesUtil.getLastAccessTime(version);
      // Without a recorded access time the version is kept.
      if (lastAccessTime == null) {
        return false;
      }
      return lastAccessTime.toInstant().isBefore(deleteBefore);
    } catch (final IOException e) {
      Logging.warn("Error while accessing resource paths access time " + version + ": " + e.toString(), LOGGER);
      // A version whose access time cannot be read is kept.
      return false;
    }
  }
}
