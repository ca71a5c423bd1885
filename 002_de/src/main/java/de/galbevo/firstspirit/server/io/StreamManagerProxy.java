/*
 * Gives the client InputStream access to streams held by a remote ServerStreamManager. init builds
 * a dynamic proxy for ServerStreamManager whose calls go through a RemoteManagerCaller under the
 * manager name "StreamManager". init must run before get or register, because both use that proxy.
 * get reads a server-side stream by handle through a buffered RemoteInputStream. register asks the
 * server for a new handle, then uploads the local stream on a daemon StreamTransferThread, so the
 * handle is returned while the copy may still be running.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.io.RemoteInputStream;
import de.galbevo.firstspirit.io.RemoteOutputStream;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Client-side stream manager that forwards stream calls to the remote ServerStreamManager.
 */
public class StreamManagerProxy implements ClientStreamManager, ManagerCallHandler
{
  private ServerStreamManager _streamMgr;

  @Override
  public Object init( final ManagerProvider managerProvider, final ManagerCaller managerCaller )
  {
    final ExtendedClientHandler extendedBean = new ExtendedClientHandler();
    extendedBean.init( managerProvider, managerCaller );

    final RemoteManagerCaller managerCall = new RemoteManagerCaller( managerCaller, "StreamManager", extendedBean );

    // The RemoteManagerCaller acts as the InvocationHandler, so every ServerStreamManager method
    // called on this proxy is dispatched through it to the remote side.
    _streamMgr = (ServerStreamManager) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { ServerStreamManager.class }, managerCall );

    return this;
  }

  @Override
  public Object callManager( final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context )
      throws UnsupportedOperationException
  {
     // This class only forwards calls outward and never serves incoming manager calls, so any call
     // here fails.
     throw new UnsupportedOperationException( "callManager" );
  }

  @Override
  public InputStream get( final int handle )
      throws IOException
  {
    // Defaults to a 262144-byte (256 KiB) read buffer.
    return get( handle, 262144 );
  }

  @Override
  public InputStream get( final int handle, int bufferSize )
      throws IOException
  {
    return new BufferedInputStream( new RemoteInputStream( _streamMgr, handle ), bufferSize );
  }

  @Override
  public int register( final InputStream is )
      throws IOException
  {
    // Defaults to 262144-byte (256 KiB) upload chunks.
    return register( is, 262144 );
  }

  @Override
  public int register( final InputStream is, final int bufferSize )
      throws IOException
  {
    int handle;

    // The remote handle is created before the thread starts because the RemoteOutputStream writes
    // against it.
    handle = _streamMgr.create();

    ( new StreamTransferThread( "StreamTransferThread-" + handle, is, new RemoteOutputStream( _streamMgr, handle ), bufferSize ) ).start();
    if ( Logging.isDebugEnabled( StreamManager.class ) )
    {
      Logging.logDebug( "stream upload started: " + handle + " ...", StreamManager.class );

    }
    return handle;
  }


  /**
   * Copies one local InputStream into a RemoteOutputStream in chunks of at most bufferSize bytes,
   * then closes both streams.
   */
  private static class StreamTransferThread extends Thread
  {

    private final RemoteOutputStream _outputStream;

    private final InputStream _inputStream;
    private final int _bufferSize;


    StreamTransferThread( final String name, final InputStream inputStream, final RemoteOutputStream outputStream, final int bufferSize )
    {
      super( name );
      // As a daemon thread, a running upload does not keep the JVM alive at shutdown.
      setDaemon( true );
      _inputStream = inputStream;
      _outputStream = outputStream;
      _bufferSize = bufferSize;
    }

    @Override
    public void run()
    {

      long startTime;
      try
      {
        if ( Logging.isDebugEnabled( StreamManagerProxy.class ) )
        {
          Logging.logDebug( "uploading data...", StreamManagerProxy.class );
          // The start time is needed only for the debug summary, so it is measured only when debug
          // logging is enabled.
          startTime = System.currentTimeMillis();
        }
        else
        {
          startTime = 0;
        }
        long sum = 0;
        final byte[] buffer = new byte[_bufferSize];

        int received;
        // The loop stops at end of stream, when read returns -1, or once the thread is
        // interrupted. The interrupt check runs after each read.
        while( ( received = _inputStream.read( buffer ) ) >= 0 && !isInterrupted() )
        {
          _outputStream.write( buffer, 0, received );
          sum += received;
        }
        if ( Logging.isDebugEnabled( StreamManagerProxy.class ) )
        {
          final long time = System.currentTimeMillis() - startTime;
          Logging.logDebug( "uploading data finished: " + sum + " bytes in " + StringUtil.getDurationString( time ), StreamManagerProxy.class );
        }
      }
      catch( final IOException e )
      {
        Logging.logWarning( "Stream transfer error, aborting - " + e, e, StreamManagerProxy.class );
        try
        {
          // On an I/O or runtime failure the remote stream is aborted. If aborting also fails,
          // that is only logged.
          _outputStream.abort();

        }
        catch( final IOException ioex )
        {
          Logging.logWarning( "couldn't abort remote output-stream!", ioex, StreamManagerProxy.class );
        }
      }
      catch( final RuntimeException e )
      {
        Logging.logWarning( "Stream transfer error, aborting - " + e, e, StreamManagerProxy.class );
        try
        {
          _outputStream.abort();

        }
        catch( final IOException ioex )
        {
          Logging.logWarning( "couldn't abort remote output-stream!", ioex, StreamManagerProxy.class );
        }

      }
      finally
      {
        // Both streams are closed on every path, including after an abort, so this thread closes
        // the caller's input stream as well.
        IoUtil.safeClose( _outputStream, _inputStream );
      }

    }

  }



}
