/*
 * Event reporting progress while a JRE resource is verified or unpacked; a flag tells which of the
 * two phases the counts belong to.
 */
package de.galbevo.firstspirit.launcher.resource.event;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventType;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Event for Java-specific progress while verifying or unpacking a JRE
 */
public class JavaProgressEvent extends AbstractResourceEvent {
  public static final EventType<JavaProgressEvent> TYPE = new EventType<JavaProgressEvent>() {
  };

  /**
   * Distinguishes verification from unpacking for the counts below.
   */
  private final boolean _verification;
  /**
   * Progress so far against the total, stored as given; for example 30 of 120 means a quarter is
   * done.
   */
  private final long _unpacked;
  private final long _total;

  public JavaProgressEvent(@NotNull final Resource resource, @NotNull final Path path, final boolean verification, final long unpacked, final long total) {
    super(resource, path);
    _verification = verification;
    _unpacked = unpacked;
    _total = total;
  }

  @NotNull
  @Override
  public EventType<?> getType() {
    return TYPE;
  }

  public boolean isVerification() {
    return _verification;
  }

  public long getUnpacked() {
    return _unpacked;
  }

  public long getTotal() {
    return _total;
  }
}
