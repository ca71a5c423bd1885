/*
 * Serializable holder for a byte array, built from an array, a slice of one, or a file's contents.
 */
package de.galbevo.firstspirit.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * This Class is a serializable wrapper for byte arrays.
 */
@SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
public class ByteArray implements Serializable
{
  private byte[] value;

  static final long serialVersionUID = 555807602481992088L;

  public ByteArray(final byte[] value)
  {
    this.value = value;
  }

  // When the slice covers the whole array the caller's array is kept without copying; otherwise
  // length bytes from offset are copied, e.g. offset 2 and length 3 copy value[2] to value[4].
  public ByteArray(final byte[] value, final int offset, final int length)
  {
    if (offset == 0 && length == value.length)
    {
      this.value = value;
      return;
    }
    this.value = new byte[length];
    for( int i = 0; i < length; i++ )
    {
      this.value[i] = value[i + offset];
    }
  }

  // The buffer is sized from the file length; on an IOException the value becomes null, so
  // length() then throws NullPointerException.
  public ByteArray(final File src)
  {
    value = new byte[(int)src.length()];
    try
    {
      final BufferedInputStream fis = new BufferedInputStream( new FileInputStream(src));
      fis.read( value );
      fis.close();
    }
    catch(IOException ioex)
    {
      value = null;
    }
  }

  public byte[] getValue()
  {
    return value;
  }

  public int length()
  {
    return value.length;
  }

  // Returns null instead of throwing when the encoding name is not supported.
  public String toString(final String encoding)
  {
    try
    {
      return new String(value, encoding );
    }
    catch(UnsupportedEncodingException uee)
    {
      return null;
    }
  }
}
