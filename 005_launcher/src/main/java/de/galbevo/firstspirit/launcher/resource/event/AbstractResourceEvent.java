package de.galbevo.firstspirit.launcher.resource.event;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.Event;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract implementation of a resource event
 */
public abstract class AbstractResourceEvent implements Event {
  private final Resource _resource;
  private final Path _path;

  /**
   * Package-private, so only event classes in this package can extend it.
   */
  AbstractResourceEvent(@NotNull final Resource resource, @NotNull final Path path) {
    _resource = resource;
    _path = path;
  }

  /**
   * Get the resource this event is associated with
   * @return Resource instance
   */
  @NotNull
  public Resource getResource() {
    // Every resource event carries the resource it concerns and its local path, so listeners can
    // tell concurrent resources apart.
    return _resource;
  }

  /**
   * Get the path of the resource
   * @return Path item
   */
  @NotNull
  public Path getPath() {
    return _path;
  }
}
