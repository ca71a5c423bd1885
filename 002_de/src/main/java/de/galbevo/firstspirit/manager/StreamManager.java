package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manager giving access to Server-side InputStreams with remote Apis
 */
@PublicManager
public interface StreamManager {
  /**
   * Size of the chunks used when moving stream data to the caller; 0x40000 is 262144 bytes, that
   * is 256 KiB per chunk.
   */
  int TRANSFER_BUFFER_SIZE = 0x40000;
  /**
   * Name under which this manager is looked up and called remotely.
   */
  String NAME = "StreamManager";

  /**
   * Returns the stream that was earlier registered under this handle.
   */
  InputStream get(int streamHandle) throws IOException;

  /**
   * Registers a server-side stream and returns the int handle that remote callers later pass to
   * get.
   */
  int register(InputStream inputStream) throws IOException;
}
