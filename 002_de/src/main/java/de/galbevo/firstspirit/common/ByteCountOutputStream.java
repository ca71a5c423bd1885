/*
 * Output stream that discards everything written to it and only adds up the number of bytes,
 * readable through getCount.
 */
package de.galbevo.firstspirit.common;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountOutputStream extends OutputStream
{
  long count = 0;

  public long getCount()
  {
    return count;
  }

  public void write( int b ) throws IOException
  {
    ++count;
  }

  public void write( byte[] b ) throws IOException
  {
    count += b.length;
  }

  public void write( byte[] b, int off, int len ) throws IOException
  {
    count += len;
  }
}
