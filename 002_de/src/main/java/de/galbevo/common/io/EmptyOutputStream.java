package de.galbevo.common.io;

import java.io.OutputStream;

/**
 * Output stream dropping everything written to it.
 */
public final class EmptyOutputStream extends OutputStream {

  /**
   * Holds no state, so one shared instance serves all callers.
   */
  public static final EmptyOutputStream INSTANCE = new EmptyOutputStream();

  private EmptyOutputStream() {
  }

  @Override
  public void write(final int b) {
  }

  @Override
  public void write(final byte[] b, final int off, final int len) {
  }
}
