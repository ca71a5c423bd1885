package de.galbevo.firstspirit.common;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public final class NullOutputStream extends OutputStream
{
  /** The shared instance; the stream has no state. */
  public static final NullOutputStream INSTANCE = new NullOutputStream();

  /**
   * Private because the stream has no state; use INSTANCE.
   */
  private NullOutputStream()
  {
  }

  @Override
  public void write(final int b)
  {
    // discarded
  }

  /**
   * Overridden so bulk writes skip the byte-by-byte loop of OutputStream; the bounds are not
   * checked.
   */
  @Override
  public void write(final byte[] b, final int off, final int len)
  {
    // discarded
  }
}
