/*
 * Event reporting a failed download for a resource and path, together with a message describing
 * the failure.
 */
package de.galbevo.firstspirit.launcher.resource.event;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventType;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Event for errors while a download is in progress
 */
public class DownloadFailedEvent extends AbstractResourceEvent {
  /**
   * Single shared token that getType returns for every instance.
   */
  public static final EventType<DownloadFailedEvent> TYPE = new EventType<DownloadFailedEvent>() {
  };

  /**
   * Set once in the constructor and only read through getMessage.
   */
  private String _message;

  public DownloadFailedEvent(@NotNull final Resource resource, @NotNull final Path path, @NotNull final String message) {
    super(resource, path);
    _message = message;
  }

  @NotNull
  @Override
  public EventType<?> getType() {
    return TYPE;
  }

  @NotNull
  public String getMessage() {
    return _message;
  }
}
