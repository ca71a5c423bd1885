package de.galbevo.firstspirit.client.io;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out channel ids counting up from the one after {@link #DEFAULT_CHANNEL_ID}.
 */
public class DefaultChannelIdFactory implements ChannelIdFactory {

  private final AtomicLong _lastChannelId = new AtomicLong(DEFAULT_CHANNEL_ID);

  @Override
  public long getNextChannelId() {
    // The first id is DEFAULT_CHANNEL_ID + 1, so the default id is never handed out. Concurrent
    // callers always get distinct ids.
    return _lastChannelId.incrementAndGet();
  }
}
