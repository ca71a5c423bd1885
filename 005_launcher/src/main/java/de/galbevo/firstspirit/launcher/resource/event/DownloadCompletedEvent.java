/*
 * Event carrying the resource and target path of a finished download, told apart from other events
 * by its shared TYPE token.
 */
package de.galbevo.firstspirit.launcher.resource.event;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventType;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Event for notifications when a download has completed
 */
public class DownloadCompletedEvent extends AbstractResourceEvent {
  /**
   * One shared instance for the whole class; getType returns this same object, so listeners can
   * match on it.
   */
  public static final EventType<DownloadCompletedEvent> TYPE = new EventType<DownloadCompletedEvent>() {
  };

  public DownloadCompletedEvent(@NotNull final Resource resource, @NotNull final Path path) {
    super(resource, path);
  }

  @NotNull
  @Override
  public EventType<?> getType() {
    return TYPE;
  }
}
