package de.galbevo.firstspirit.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.List;

/**
 * An SplitFileStream defines a transparent input stream of number bytes.
 * It reads from one or more input streams in sequence.
 *
 */
public class SplitFileInputStream extends InputStream
{
  /** The default size of the internal input buffer.
   */
  public static final int DEFAULT_IO_BUFFER_SIZE = 4096;

  /** Input stream to read from. */
  private final InputStream _in;

  /** Number of bytes physically read. */
  private long _bytesRead;

  /** Creates a split file input stream with the given stream as input.
   * The internal input buffer is only of size {@value #DEFAULT_IO_BUFFER_SIZE}.
   *
   * @param parent The parent input stream to read from.
   */
  public SplitFileInputStream( final InputStream parent )
  {
    this( parent, DEFAULT_IO_BUFFER_SIZE );
  }

  /** Creates a split file input stream with the given stream as input.
   *
   * @param parent The parent input stream to read from.
   * @param ioBufferSize The size of the buffer to read.
   */
  public SplitFileInputStream( final InputStream parent, final int ioBufferSize )
  {
    _in = new BufferedInputStream(parent, ioBufferSize);
  }

  /** Creates a split file input stream with the given streams as inputs.
   * The internal input buffer is only of size
   * {@value #DEFAULT_IO_BUFFER_SIZE} bytes.
   * The order of streams is very important.
   *
   * @param inputStreams The list of stream to read from.
   */
  public SplitFileInputStream( final List<InputStream> inputStreams )
  {
    this( inputStreams, DEFAULT_IO_BUFFER_SIZE );
  }

  /** Creates a split file input stream with the given streams as inputs.
   * The order of streams is very important.
   *
   * @param inputStreams The list of stream to read from.
   * @param ioBufferSize The size of the buffer to read.
   */
  public SplitFileInputStream( final List<InputStream> inputStreams, final int ioBufferSize )
  {
    // Several streams are chained so that reads continue into the next one once the previous is
    // exhausted, in list order.
    if(inputStreams.size() > 1)
    {
      _in = new BufferedInputStream(new SequenceInputStream( Collections.enumeration( inputStreams ) ), ioBufferSize);
    }
    else if(inputStreams.size() == 1)
    {
      _in = new BufferedInputStream(inputStreams.get( 0 ), ioBufferSize);
    }
    else
    {
      // An empty list is rejected, so _in is never left unset.
      throw new IllegalArgumentException( "Illegal stream count: " + inputStreams.size() );
    }
  }

  /** Returns the number of bytes read.
   *
   * @return the number of bytes read currently.
   */
  public long getBytesRead()
  {
    return _bytesRead;
  }

  // -------------------------------------------------------- InputStream --
  @Override
  public int available () throws IOException
  {
    return _in.available();
  }

  @Override
  public int read () throws IOException
  {
    final int result; // the read byte

    result = _in.read();
    // End of stream (-1) is not counted.
    if(result != -1)
    {
      _bytesRead++;
    }
    return result;
  }

  @Override
  public int read ( final byte[] b ) throws IOException
  {
    final int num; // number of bytes read

    num = _in.read( b );
    // Only positive results are added, so -1 at end of stream and 0 for an empty request leave the
    // count unchanged.
    if(num > 0) { _bytesRead += num; }
    return num;
  }

  @Override
  public int read ( final byte[] b, final int off, final int len ) throws IOException
  {
    final int num; // number of bytes read

    num = _in.read( b, off, len );
    if(num > 0) { _bytesRead += num; }
    return num;
  }

  @Override
  public void close () throws IOException
  {
    _in.close();
  }
}
