/*
 * Event reporting how far a resource download has got, as a loaded value against a total, both
 * stored as given.
 */
package de.galbevo.firstspirit.launcher.resource.event;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventType;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Event for update notifications while a download is in progress
 */
public class DownloadProgressEvent extends AbstractResourceEvent {
  public static final EventType<DownloadProgressEvent> TYPE = new EventType<DownloadProgressEvent>() {
  };

  /**
   * Neither value is checked here, so a listener computing a fraction such as 512 of 2048 = 25%
   * must guard against a total of zero.
   */
  private final long _loaded;
  private final long _total;

  public DownloadProgressEvent(@NotNull final Resource resource, @NotNull final Path path, final long loaded, final long total) {
    super(resource, path);
    _loaded = loaded;
    _total = total;
  }

  @NotNull
  @Override
  public EventType<?> getType() {
    return TYPE;
  }

  public long getLoaded() {
    return _loaded;
  }

  public long getTotal() {
    return _total;
  }


}
