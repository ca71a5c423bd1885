/*
 * Decides whether the server repository or any project repository is configured with a backend
 * flagged as legacy. The single entry point registers the available backends, builds a scanner,
 * and reads each repository's backend properties. The configured backend class name is then
 * matched against the backend list taken once in the constructor. A repository whose properties
 * fail to load, or that names an unknown backend, is logged and not counted as legacy.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.storage.RepositoryProperties;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class LegacyBackendScanner {
  private static final Class<?> LOGGER = LegacyBackendScanner.class;
  
  private final Path _basePath;
  private final RepositoryManagerImpl _repositoryManager;
  private final ProjectManager _projectManager;
  /**
   * Snapshot of the repository backends, taken at construction and so after the registration in
   * hasLegacyBackends.
   */
  private final List<RepositoryProperties.Backend> _backends;

  private LegacyBackendScanner(Path basePath, RepositoryManagerImpl repositoryManager, ProjectManager projectManager) {
    _basePath = basePath;
    _repositoryManager = repositoryManager;
    _projectManager = projectManager;
    _backends = repositoryManager.getRepositoryBackends();
  }
  
  /**
   * Registration has to happen before construction, because the constructor reads the backend
   * list.
   */
  public static boolean hasLegacyBackends(ManagerHost host) {
    RepositoryUtil.registerBackends(host.getManager(ModuleManager.class));
    return new LegacyBackendScanner(
      host.getBaseDir().toPath(),
      (RepositoryManagerImpl) host.getManager(RepositoryManager.class),
      host.getManager(ProjectManager.class)
    ).validateBackends();
  }

  private boolean validateBackends() {
    Path serverPath = _basePath.resolve("data").resolve("repository");
    // The server repository uses handle 0, which appears only in log messages.
    boolean legacy = usesLegacyBackend(0, serverPath);
    for (final ProjectDTO project : _projectManager.getAllProjects()) {
      Path projectPath = _projectManager.getProjectDir(project.getID()).toPath().resolve("repository");
      // The non-short-circuit OR keeps checking and logging every project even after a legacy one
      // has been found.
      legacy |= usesLegacyBackend(project.getID(), projectPath);
    }
    return legacy;
  }

  private boolean usesLegacyBackend(long handle, Path path) {
    try {
      final Map<String, String> properties = _repositoryManager.loadBackendProperties(path.toString());
      // A missing key yields null, which matches no backend class name and is therefore reported
      // as unknown.
      final String backendClassName = properties.get(RepositoryProperties.REPOSITORY_BACKEND.getKey());
      final Optional<RepositoryProperties.Backend> backend = getBackend(backendClassName);
      if (backend.isPresent()) {
        final boolean legacy = backend.get().isLegacy();
        if (legacy && Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Project " + handle + " uses a legacy repository backend: " + backend.get() + ", " + path, LOGGER);
        }
        return legacy;
      } else {
        Logging.logWarning("Project " + handle + " uses a unknown repository backend: " + backendClassName + ", " + path, LOGGER);
      }
    } catch (RuntimeException | IOException e) {
      Logging.logError("Error loading backend properties for repository " + handle + " - " + e, e, LOGGER);
    }
    return false; // unknown repositories are not treated as legacy
  }

  /**
   * Finds the first backend whose class has exactly this fully qualified name.
   */
  private Optional<RepositoryProperties.Backend> getBackend(String backendClassName) {
    return _backends.stream()
        .filter(backend -> backend.getBackendClass().getName().equals(backendClassName))
        .findFirst();
  }
}
