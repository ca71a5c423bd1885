/*
 * Bundles a reply: the message ids it answers, the result objects and an optional compression
 * setting, which stays null with the first constructor. The varargs parameter wraps a single
 * object into a one-element array, while an Object[] argument is stored as it is.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.server.io.FSMessageIds;

public class CallResult {
  private final FSMessageIds _messageIds;
  private final Object[] _result;
  private final Byte _compression;


  public CallResult(final FSMessageIds messageIds, final Object... result) {
    _messageIds = messageIds;
    _result = result;
    _compression = null;
  }


  public CallResult(final FSMessageIds messageIds, final Byte compression, final Object... result) {
    _messageIds = messageIds;
    _result = result;
    _compression = compression;
  }


  public FSMessageIds getMessageIds() {
    return _messageIds;
  }


  public Object[] getResult() {
    // Returns the stored array itself, not a copy.
    return _result;
  }


  public Byte getCompression() {
    return _compression;
  }
}
