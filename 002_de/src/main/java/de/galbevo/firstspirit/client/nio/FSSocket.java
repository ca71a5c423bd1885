/*
 * Connects to the server over a SocketChannel, writes the protocol header, and then runs two loops
 * on the same channel, a Reader and a Writer, each with its own Selector. send queues messages for
 * the Writer, which drains the queue as the channel becomes writable. The Reader builds incoming
 * messages piece by piece and passes each finished one to received. Both loops run only while
 * isOpen() holds; a loop that ends by itself reports any error through error and force-closes the
 * whole socket, while selectRead, selectWrite and shutdown wake the blocked selectors so the loops
 * re-check their state.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.nio.ChannelIO;
import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.nio.SocketUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Socket through which all (feature- and service-)messages are sent and received to/from fs-server (See {@link de.galbevo.firstspirit.nio.FSMessage}).
 *
 */
public class FSSocket extends AbstractFSMessageIO
{
  private static final Class<?> LOGGER = FSSocket.class;
  /**
   * Zero-length buffer, written only to push out bytes the ChannelIO still holds from an earlier
   * write.
   */
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate( 0 );

  private Socket _socket;
  private SocketChannel _socketChannel;
  private ChannelIO _channelIO;

  private Reader _reader;
  private Writer _writer;


  public FSSocket(final ClassLoader classLoader, final String host, final int port, final byte encryption,
                  final byte compression, final Map<String, String> properties)
  {
    super( classLoader, host, port, encryption, compression, properties );
  }

  public void open() throws IOException
  {
    try
    {
      _socketChannel = SocketUtil.openSocket( getHost(), getPort() );
      _socket = _socketChannel.socket();
      // write protocol header
      IOUtil.writeProtocolHeader( _socketChannel, getEncryption(), getCompression() );

      _channelIO = IOUtil.getChannelIO( this, getEncryption(), false );

      // Each constructor registers the channel with a new Selector, which java.nio allows only for
      // a non-blocking channel.
      _reader = new Reader();
      _writer = new Writer();

      // super.open() must come before the two execute calls, because each run loop exits at once
      // while isOpen() is false.
      super.open();
      execute( _reader );
      execute( _writer );
    }
    catch ( IOException | RuntimeException e )
    {
      // The socket is closed through the ChannelIO once one exists, else only the bare channel is
      // closed, and the original exception is rethrown.
      IoUtil.safeClose( _writer );
      IoUtil.safeClose( _reader );
      if ( _channelIO != null )
      {
        SocketUtil.closeSocket( _channelIO, _socket, true );
      }
      else if ( _socketChannel != null )
      {
        IoUtil.safeClose( _socketChannel );
      }
      throw e;
    }
  }

  public void close()
  {
    super.close();
  }

  /**
   * Closes without force, unlike the forced close a reader or writer loop makes when it ends by
   * itself.
   */
  public void close( final Throwable ex )
  {
    internalClose( false, ex );
  }

  /**
   * Only queues the message, so a send that returns has not yet put any bytes on the wire.
   */
  public void send( final FSMessage message )
  {
    if ( !isOpen() )
    {
      throw new ClosedIOException( getClass().getSimpleName() + " is closed" );
    }
    _writer.add( message );
  }

  public SocketChannel getSocketChannel()
  {
    return _socketChannel;
  }

  public void selectRead()
  {
    _reader.selectRead();
  }

  public void selectWrite()
  {
    _writer.selectWrite();
  }

  /**
   * Waking both selectors lets a loop blocked in select() return, see isOpen() false and exit; the
   * null checks cover an open() that failed early.
   */
  public void shutdown()
  {
    assert !isOpen();
    if ( _reader != null )
    {
      _reader.shutdown();
    }
    if ( _writer != null )
    {
      _writer.shutdown();
    }
  }

  /**
   * super.close(ex) runs first so isOpen() is already false when the loops wake, and their finally
   * blocks then skip a second internalClose; closing a Selector also wakes a select() blocked on
   * it.
   */
  private void internalClose( final boolean force, final Throwable ex )
  {
    super.close( ex );
    IoUtil.safeClose( _writer );
    IoUtil.safeClose( _reader );
    SocketUtil.closeSocket( _channelIO, _socket, force );
    _writer = null;
    _reader = null;
    _socket = null;
    _channelIO = null;
  }


  private class Reader implements Runnable, Closeable
  {
    private final Selector _readSelector;
    private final SelectionKey _readKey;

    /**
     * Carries a partly read message across select rounds, since FSMessage.read returns true only
     * once the whole message has arrived.
     */
    private FSMessage _readMessage;
    private boolean _running;

    Reader() throws IOException
    {
      _readSelector = Selector.open();
      _readKey = _socketChannel.register( _readSelector, SelectionKey.OP_READ );
      _running = true;
    }

    public void run()
    {
      Throwable ex = null;
      SelectionKey key = null;
      try
      {
        while ( isOpen() && !Thread.currentThread().isInterrupted() )
        {
          if ( !_readKey.isValid() )
          {
            return;
          }

          final int selections = _readSelector.select();

          // select() also returns on wakeup or close, so the open state is checked again before
          // touching the channel.
          if ( !isOpen() )
          {
            return;
          }
          if ( Logging.isTraceEnabled( LOGGER ) )
          {
            Logging.logTrace( selections + " read selections #" + hashCode(), LOGGER );
          }

          if ( selections > 0 )
          {
            for ( final Iterator<SelectionKey> iterator = _readSelector.selectedKeys().iterator(); iterator.hasNext(); )
            {
              key = iterator.next();
              // The selector never clears its selected-key set itself, so each key is removed to
              // keep it from being handled again on the next round.
              iterator.remove();

              if ( !key.isValid() )
              {
                break;
              }

              if ( key.isReadable() )
              {
                read();
              }
            }
          }
          else
          {
            // Zero selections means a wakeup such as selectRead; bytes the ChannelIO already
            // pulled from the socket will not make the channel readable again, so they are
            // consumed here.
            if ( _channelIO != null && _channelIO.hasRemainingRead() )
            {
              read();
            }
          }
        }
      }
      catch ( final CancelledKeyException | ClosedChannelException | ClosedSelectorException expected )
      {
        // ignore
      }
      catch ( InterruptedIOException e )
      {
        Logging.logDebug( "FSSocket interrupted IO - " + e, LOGGER );
        ex = e;
      }
      catch ( final Throwable e )
      {
        Logging.logError( "FSSocket error - " + e, LOGGER, false );
        ex = e;
      }
      finally
      {
        // Closed-channel and cancelled-key exceptions are the normal end of a closing socket and
        // leave ex null; other failures reach error with the ids of the message in progress.
        if ( ex != null )
        {
          error( _readMessage != null ? _readMessage.getIds() : null, ex );
        }
        SocketUtil.safeClose( key );
        _running = false;
        // Still open means the loop ended by itself, through an error, an interrupt or an invalid
        // key, so the socket is closed with force.
        if ( isOpen() )
        {
          internalClose( true, ex );
        }
      }
    }

    void selectRead()
    {
      if ( !_running )
      {
        throw new ClosedIOException( getClass().getSimpleName() + " is closed" );
      }

      _readSelector.wakeup();
    }

    void shutdown()
    {
      _readSelector.wakeup();
    }

    private void read() throws IOException, ClassNotFoundException
    {
      if ( !_running )
      {
        throw new ClosedIOException( getClass().getSimpleName() + " is closed" );
      }

      // Example: a message split over two reads makes FSMessage.read return false, then true; it
      // is then passed on and the next call starts a fresh message.
      if ( _readMessage == null )
      {
        _readMessage = FSMessage.create();
      }
      if ( _readMessage.read( _channelIO ) )
      {
        received( _readMessage );
        _readMessage = null;
      }
    }

    @Override
    public void close()
    {
      SocketUtil.safeClose( _readKey );
      SocketUtil.safeClose( _readSelector );
      _readMessage = null;
    }
  }

  private class Writer implements Runnable, Closeable
  {
    private final Selector _writeSelector;
    private final SelectionKey _writeKey;
    /**
     * A concurrent queue, since add is called by senders while the loop polls it.
     */
    private final Queue<FSMessage> _writeQueue;

    private FSMessage _writeMessage;
    private boolean _running;

    Writer() throws IOException
    {
      _writeQueue = new ConcurrentLinkedQueue<>();
      _writeSelector = Selector.open();
      _writeKey = _socketChannel.register( _writeSelector, SelectionKey.OP_WRITE );
      _running = true;
    }

    public void run()
    {
      Throwable ex = null;
      SelectionKey key = null;
      try
      {
        while ( isOpen() && !Thread.currentThread().isInterrupted() )
        {
          if ( !_writeKey.isValid() )
          {
            return;
          }

          // A socket is writable nearly all the time, so OP_WRITE is set only while something is
          // pending; left set, select() would return at once and the loop would spin.
          if ( hasWriteInterest() && _writeKey.interestOps() == 0 )
          {
            _writeKey.interestOps( SelectionKey.OP_WRITE );
          }

          final int selections = _writeSelector.select();

          if ( !isOpen() )
          {
            return;
          }
          if ( Logging.isTraceEnabled( LOGGER ) )
          {
            Logging.logTrace( selections + " write selections #" + hashCode(), LOGGER );
          }

          if ( selections > 0 )
          {
            for ( final Iterator<SelectionKey> iterator = _writeSelector.selectedKeys().iterator(); iterator.hasNext(); )
            {
              key = iterator.next();
              iterator.remove();

              if ( !key.isValid() )
              {
                break;
              }

              if ( key.isWritable() )
              {
                write();
              }
            }
          }
          // Once everything is drained, interest is cleared so the next select() blocks until add
          // or selectWrite wakes it.
          if ( !hasWriteInterest() && _writeKey.interestOps() > 0 )
          {
            if ( Logging.isTraceEnabled( LOGGER ) )
            {
              Logging.logTrace( "Clear write interest #" + hashCode(), LOGGER );
            }
            _writeKey.interestOps( 0 );
          }
        }
      }
      catch ( final CancelledKeyException | ClosedChannelException | ClosedSelectorException expected )
      {
        // ignore
      }
      catch ( InterruptedIOException e )
      {
        Logging.logDebug( "FSSocket interrupted IO - " + e, LOGGER );
        ex = e;
      }
      catch ( final Throwable e )
      {
        Logging.logError( "FSSocket error - " + e, LOGGER, false );
        ex = e;
      }
      finally
      {
        if ( ex != null )
        {
          error( _writeMessage != null ? _writeMessage.getIds() : null, ex );
        }
        SocketUtil.safeClose( key );
        _running = false;
        if ( isOpen() )
        {
          internalClose( true, ex );
        }
      }
    }

    public void add( final FSMessage message )
    {
      if ( !_running )
      {
        throw new ClosedIOException( getClass().getSimpleName() + " is closed" );
      }

      _writeQueue.add( message );
      // The wakeup makes the loop re-evaluate hasWriteInterest and set OP_WRITE for the new
      // message.
      selectWrite();
    }

    void selectWrite()
    {
      if ( !_running )
      {
        throw new ClosedIOException( getClass().getSimpleName() + " is closed" );
      }

      _writeSelector.wakeup();
    }

    void shutdown()
    {
      _writeSelector.wakeup();
    }

    /**
     * With a ChannelIO, work counts only while it reports itself writable; then a current message,
     * a non-empty queue or unflushed ChannelIO bytes each count.
     */
    boolean hasWriteInterest()
    {
      if ( _channelIO != null )
      {
        return _channelIO.isWritable()
            && (_writeMessage != null || !_writeQueue.isEmpty() || _channelIO.hasRemainingWrite());
      }
      else
      {
        return _writeMessage != null || !_writeQueue.isEmpty();
      }
    }

    private void write() throws IOException
    {
      // A message that did not fit in one write stays here and is finished before anything new is
      // polled, so messages leave in queue order.
      if ( _writeMessage == null )
      {
        _writeMessage = _writeQueue.poll();
      }
      // On a partial write or an empty queue, bytes the ChannelIO still buffers are flushed; -1
      // means the channel is closed.
      if ( _writeMessage == null || !_writeMessage.write( _channelIO ) )
      {
        if ( _channelIO.hasRemainingWrite() )
        {
          final int bytesWritten = _channelIO.write( EMPTY_BUFFER );
          if ( bytesWritten == -1 )
          {
            throw new ClosedChannelException();
          }
        }
      }
      else
      {
        _writeMessage = null;
      }
    }

    @Override
    public void close()
    {
      SocketUtil.safeClose( _writeKey );
      SocketUtil.safeClose( _writeSelector );
      _writeQueue.clear();
      _writeMessage = null;
    }
  }

}
