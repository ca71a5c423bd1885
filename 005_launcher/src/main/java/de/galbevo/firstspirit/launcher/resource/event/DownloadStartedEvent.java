/*
 * Event announcing that a download of a resource to the given path has begun.
 */
package de.galbevo.firstspirit.launcher.resource.event;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventType;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Event for notifications when a download starts
 */
public class DownloadStartedEvent extends AbstractResourceEvent {
  /**
   * Shared token returned by getType, so every instance reports the same type.
   */
  public static final EventType<DownloadStartedEvent> TYPE = new EventType<DownloadStartedEvent>() {
  };

  public DownloadStartedEvent(@NotNull final Resource resource, @NotNull final Path path) {
    super(resource, path);
  }

  @NotNull
  @Override
  public EventType<?> getType() {
    return TYPE;
  }
}
