/*
 * Tunnels a byte channel through the HTTP requests of an FSHttpClient. Outgoing bytes are
 * encrypted and incoming bytes decrypted with two separate Arcfour ciphers. Before the first read
 * or write, a Diffie-Hellman handshake runs over the same HTTP calls and derives both cipher keys.
 * Every exchange goes through callServer, which fills the caller's buffer and keeps any surplus
 * response bytes, still encrypted, in a shared gathering buffer that later reads drain first.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.DiffieHellman;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.nio.AbstractDhArc4ChannelIO;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * ServerChannel for HTTP connections with DH handshake and Arc4 encryption.
 *
 */
public class HttpDhArc4ServerChannel implements ServerChannel
{
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate( 0 );
  private static final long HANDSHAKE_TIMEOUT = 15000L;

  private final FSHttpClient _httpClient;
  private final GatheringBuffer _readBuffer;
  /**
   * Set at construction and cleared only at the end of a successful handshake, so a handshake that
   * throws is retried on the next call.
   */
  private volatile boolean _doHandshake;
  private Arcfour _readRc4;
  private Arcfour _writeRc4;

  public HttpDhArc4ServerChannel( final FSHttpClient httpClient )
  {
    _httpClient = httpClient;
    _readBuffer = new GatheringBuffer();
    _doHandshake = true;
  }

  /**
   * Drains leftover bytes before making a new request, so ciphertext is decrypted in arrival
   * order, which the stream cipher's per-byte state requires.
   */
  public int read( final ByteBuffer dst ) throws IOException
  {
    if ( _doHandshake )
    {
      doHandshake();
    }

    if ( _readBuffer.hasRemaining() )
    {
      final ByteBuffer buffer = _readBuffer.compact();
      int num = 0;
      while ( buffer.hasRemaining() && dst.hasRemaining() )
      {
        // Stored bytes are still ciphertext, so each one is decrypted as it is moved into dst.
        dst.put( _readRc4.decrypt( buffer.get() ) );
        num++;
      }
      if ( !buffer.hasRemaining() )
      {
        // The gathering buffer is cleared only once every stored byte was consumed, and the rest
        // stays for the next read.
        _readBuffer.clear();
      }
      return num;
    }

    final int[] num = callServer( EMPTY_BUFFER, dst, dst.remaining() );
    // Decrypts in place the bytes just appended before dst's position, for example indexes 10 to
    // 14 when the position went from 10 to 15.
    for ( int i = dst.position() - num[1]; i < dst.position(); i++ )
    {
      dst.put( i, _readRc4.decrypt( dst.get( i ) ) );
    }
    return num[1];
  }

  public int write( final ByteBuffer src ) throws IOException
  {
    if ( _doHandshake )
    {
      doHandshake();
    }
    // Encrypts in place without moving the position, so callServer still sends the whole remaining
    // range, and the caller's bytes are overwritten with ciphertext.
    for ( int i = src.position(); i < src.limit(); i++ )
    {
      src.put( i, _writeRc4.encrypt( src.get( i ) ) );
    }
    final int[] num = callServer( src, EMPTY_BUFFER, 0 );
    return num[0];
  }

  /**
   * Returns the bytes sent and the bytes received, in that order.
   */
  public int[] writeAndRead( final ByteBuffer src, final ByteBuffer dst ) throws IOException
  {
    if ( _doHandshake )
    {
      doHandshake();
    }
    for ( int i = src.position(); i < src.limit(); i++ )
    {
      src.put( i, _writeRc4.encrypt( src.get( i ) ) );
    }
    final int[] num = callServer( src, dst, dst.remaining() );
    for ( int i = dst.position() - num[1]; i < dst.position(); i++ )
    {
      dst.put( i, _readRc4.decrypt( dst.get( i ) ) );
    }
    return num;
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
   * Executes the DH-handshake using HTTP calls.
   *
   * @throws IOException if an I/O error occurs
   */
  private void doHandshake() throws IOException
  {
    try
    {
      // Send client handshake byte and read length of handshake parameters
      ByteBuffer magicByte = ByteBuffer.wrap( new byte[]{66} );
      // Holds the four-byte length prefix. The request is repeated every 250 ms until all four
      // bytes arrive or 15 seconds pass.
      ByteBuffer buffer = ByteBuffer.allocate( 4 );
      long timeout = System.currentTimeMillis() + HANDSHAKE_TIMEOUT;
      do
      {
        callServer( magicByte, buffer, buffer.remaining() );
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

      // Read handshake parameters
      buffer.flip();
      int length = IOUtil.readInt( buffer );
      buffer = ByteBuffer.allocate( length );
      // Surplus bytes from the prefix responses already belong to the parameters, so they are
      // copied in before polling for more.
      if ( _readBuffer.hasRemaining() )
      {
        _readBuffer.write( buffer );
      }
      if ( buffer.hasRemaining() )
      {
        timeout = System.currentTimeMillis() + HANDSHAKE_TIMEOUT;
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
      }

      // Read DH parameters
      buffer.flip();
      // Expects the two Diffie-Hellman group values, then the server public key, then the server
      // nonce.
      final Object[] objects = IOUtil.readObjects( _httpClient.getClassLoader(), buffer, FSProtocol.COMPRESSION_NONE, AbstractDhArc4ChannelIO.HANDSHAKE_FILTER );
      DiffieHellman dh = new DiffieHellman( (BigInteger) objects[0], (BigInteger) objects[1] );
      BigInteger serverPublicKey = (BigInteger) objects[2];
      // Transform nonce to value +1
      byte[] serverNonce = (byte[]) objects[3];
      // The client nonce is the server nonce read as a long plus one, so 41 becomes 42.
      byte[] clientNonce = CryptoUtilities.longToBytes( CryptoUtilities.bytesToLong( serverNonce ) + 1L );

      // Write public key and client nonce
      final ByteArrayBuffer bytes = IOUtil.toByteArray( dh.getPublicKey(), clientNonce );
      // The reply is a four-byte length followed by the serialized public key and client nonce.
      buffer = ByteBuffer.allocate( bytes.getLength() + 4 );
      IOUtil.writeInt( bytes.getLength(), buffer );
      buffer.put( bytes.toByteBuffer() );
      buffer.flip();
      callServer( buffer, EMPTY_BUFFER, 0 );

      // Init Rc4 ciphers
      final HMAC hmac = HMAC.getHmacSHA( dh.getSecretKey( serverPublicKey ).toByteArray() );
      _readRc4 = new Arcfour( hmac.doFinal( serverNonce ), true );
      hmac.reset();
      _writeRc4 = new Arcfour( hmac.doFinal( clientNonce ), true );

      // Handshake finished
      _doHandshake = false;
    }
    catch ( final ClassNotFoundException e )
    {
      throw new IllegalArgumentException( "ClassNotFound - " + e, e );
    }
  }

  /**
   * Returns the bytes src had remaining and the bytes copied into dst. If dst has 4 bytes free and
   * the response holds 10, then 4 are copied and 6 are queued in the gathering buffer.
   */
  private int[] callServer( final ByteBuffer src, final ByteBuffer dst, final int serverResponseLength ) throws IOException
  {
    final int[] result = new int[2];
    result[0] = src.remaining();
    final byte[] bytes = _httpClient.execute( src, serverResponseLength );
    final int length = Math.min( dst.remaining(), bytes.length );
    if ( dst.hasArray() )
    {
      System.arraycopy( bytes, 0, dst.array(), dst.position(), length );
      // arraycopy does not move the buffer position, so it is advanced here by hand.
      dst.position( dst.position() + length );
    }
    else
    {
      dst.put( bytes, 0, length );
    }
    if ( length < bytes.length )
    {
      _readBuffer.add( ByteBuffer.wrap( bytes, length, bytes.length - length ) );
    }
    result[1] = length;
    return result;
  }

}
