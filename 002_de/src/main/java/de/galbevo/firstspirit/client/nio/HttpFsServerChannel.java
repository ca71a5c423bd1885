/*
 * Carries the channel's bytes over HTTP: each read or write is one exchange through FSHttpClient,
 * and response bytes that do not fit the caller's buffer wait in _readBuffer for later reads.
 * Before the first read or write, a handshake waits for the protocol magic bytes.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ServerChannel for HTTP connections with simple handshake and plain text.
 *
 */
public class HttpFsServerChannel implements ServerChannel
{
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate( 0 );

  private final FSHttpClient _httpClient;
  private final GatheringBuffer _readBuffer;
  private volatile boolean _doHandshake;

  public HttpFsServerChannel( final FSHttpClient httpClient )
  {
    _httpClient = httpClient;
    _readBuffer = new GatheringBuffer();
    _doHandshake = true;
  }

  public int read( final ByteBuffer dst ) throws IOException
  {
    if ( _doHandshake )
    {
      doHandshake();
    }

    // Leftovers from an earlier response are served first, with no HTTP call.
    if ( _readBuffer.hasRemaining() )
    {
      return _readBuffer.write( dst );
    }
    final int[] num = callServer( EMPTY_BUFFER, dst, dst.remaining() );
    return num[1];
  }

  public int write( final ByteBuffer src ) throws IOException
  {
    if ( _doHandshake )
    {
      doHandshake();
    }
    // Since dst is empty, any bytes the server returns all go to _readBuffer.
    final int[] num = callServer( src, EMPTY_BUFFER, 0 );
    return num[0];
  }

  public int[] writeAndRead( final ByteBuffer src, final ByteBuffer dst ) throws IOException
  {
    if ( _doHandshake )
    {
      doHandshake();
    }
    return callServer( src, dst, dst.remaining() );
  }

  public boolean hasRemainingRead()
  {
    return _readBuffer.hasRemaining();
  }

  public void close()
  {
    // ignore
  }

  /**
   * Executes the handshake using HTTP calls.
   *
   * @throws IOException if an I/O error occurs
   */
  private void doHandshake() throws IOException
  {
    final ByteBuffer buffer = ByteBuffer.allocate( FSProtocol.MAGIC_BYTES.length );
    // Polls every 250 ms for up to 15 seconds until as many bytes as MAGIC_BYTES holds have
    // arrived; extra bytes from a poll go to _readBuffer.
    long timeout = System.currentTimeMillis() + 15000L;
    do
    {
      callServer( EMPTY_BUFFER, buffer, buffer.remaining() );
      if ( buffer.hasRemaining() )
      {
        IOUtil.sleep( 250L );
      }
    }
    while ( buffer.hasRemaining() && System.currentTimeMillis() < timeout );
    if ( buffer.hasRemaining() )
    {
      throw new IOException( "Handshake timeout (" + buffer.limit() + " bytes expected, " + buffer.position() + " bytes read)!" );
    }

    // Only the first two bytes are compared with MAGIC_BYTES.
    if ( buffer.get( 0 ) != FSProtocol.MAGIC_BYTES[0] || buffer.get( 1 ) != FSProtocol.MAGIC_BYTES[1] )
    {
      throw new IOException( "Handshake failed, wrong magic bytes (" + IOUtil.toString( buffer ) + ')' );
    }
    _doHandshake = false;
  }

  private int[] callServer( final ByteBuffer src, final ByteBuffer dst, final int serverResponseLength ) throws IOException
  {
    final int[] result = new int[2];
    // All of src is counted as sent, measured before the call.
    result[0] = src.remaining();
    final byte[] bytes = _httpClient.execute( src, serverResponseLength );
    final int length = Math.min( dst.remaining(), bytes.length );
    if ( dst.hasArray() )
    {
      System.arraycopy( bytes, 0, dst.array(), dst.position(), length );
      dst.position( dst.position() + length );
    }
    else
    {
      dst.put( bytes, 0, length );
    }
    // Example: dst has 4 bytes free and the response has 10, so 4 are copied, the last 6 go to
    // _readBuffer, and result[1] is 4.
    if ( length < bytes.length )
    {
      _readBuffer.add( ByteBuffer.wrap( bytes, length, bytes.length - length ) );
    }
    result[1] = length;
    return result;
  }

}
