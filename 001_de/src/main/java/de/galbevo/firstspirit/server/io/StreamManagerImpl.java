/*
 * Keeps server-side streams behind integer handles. Callers can pull a registered input stream
 * chunk by chunk, or create a buffer, fill its output end and read its input end back. register
 * and create draw handles from one counter, and read, unsafeWrite, close, finish and abort look
 * streams up by handle. Most of these calls stamp the handle's last-access time. While the manager
 * is started, a scheduled task aborts handles whose stamp is older than the timeout. init must run
 * before startManager, because the execution manager comes from the host.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class StreamManagerImpl implements CMSManager, ServerStreamManager
{

	//~ Static fields ----------------------------------------------------------------------------

	public static final long DEFAULT_TIMEOUT = 3 * 60 * 1000;	// 3 min timeout
	/**
	 * 256 << 10 is 262144 bytes (256 KiB). It caps each read chunk and sizes new stream buffers.
	 */
	public static final int  DEFAULT_MAX_BUFFER_SIZE = 256 << 10;


	//~ Instance fields --------------------------------------------------------------------------

	private int                    _handles;
	/**
	 * Both maps are keyed by the same handle: register fills only the input map, while create
	 * fills both with the two ends of one BufferedStream. Each map is guarded by synchronizing on
	 * the map itself.
	 */
	private final Map<Integer, InputStream>                    _inStreams   = new HashMap<Integer, InputStream>();
	private final Map<Integer, BufferedStream.OutputStreamAdapter>         _outStreams  = new HashMap<Integer, BufferedStream.OutputStreamAdapter>();

	/**
	 * A concurrent map, so touch can stamp handles without holding either stream lock while the
	 * timeout task iterates it.
	 */
	private final Map<Integer, Long>               _lastAccess  = new ConcurrentHashMap<Integer, Long>();
	private ManagerHost            _host;
	private boolean                _started;
	private long                   _timeout;
	private ScheduledFuture<?>     _checkTimeouts;
	private int                    _maxBufferSize = DEFAULT_MAX_BUFFER_SIZE;

	// -------------------------------------------------------------------------
	// Konstruktoren
	// -------------------------------------------------------------------------

	/**
	 * Konstruktor
	 */
	public StreamManagerImpl()
	{
		_timeout = DEFAULT_TIMEOUT;
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Manager-Implementierung
	// -------------------------------------------------------------------------

	public String getName()
	{
		return "StreamManager";
	}

	public void init(ManagerHost host)
	{
		_host = host;
	}

	public void startManager()
	{
		// The check is scheduled through the host's ExecutionManager using the current timeout;
		// stopManager and setTimeout cancel it.
		_checkTimeouts = getExecutionManager().scheduleAtFixedRate(new CheckTimeouts(), "stream timouts", _timeout);
		_started = true;
	}

	public void stopManager()
	{
		_checkTimeouts.cancel(true);
		_checkTimeouts = null;
		_started = false;
	}

	public boolean isStarted()
	{
		return _started;
	}

	public Class getManagerInterface()
	{
		return StreamManager.class;
	}

	public Class<? extends ManagerCallHandler> getClientHandler()
	{
		return StreamManagerProxy.class;
	}

	public ManagerCallHandler getServerHandler()
	{
		return null;
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Offentliche Aufrufe
	// -------------------------------------------------------------------------

	public int register(InputStream is) throws IOException
	{
		int result;

		// Drawing the handle, stamping it and storing the stream all happen under the input-map
		// lock.
		synchronized (_inStreams)
		{
			result = createNextHandle();
			touch(result);
			_inStreams.put(result, is);
		}

		if (Logging.isDebugEnabled(StreamManager.class))
		{
			Logging.logDebug("register input-stream (" + is + "): " + result, StreamManager.class);
		}
		return result;
	}

	public InputStream get(int handle) throws IOException
	{
		InputStream stream;
		// A plain lookup: unlike read, it does not refresh the access time, and it returns null
		// for an unknown or closed handle.
		synchronized (_inStreams)
		{
			stream = _inStreams.get(handle);
		}
		return stream;
	}

	@NotAuthorized
	@ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.NONE)
	public byte[] read(int handle, int len) throws IOException
	{
		final InputStream is;
		synchronized (_inStreams)
		{
			final Integer key = handle;
			is = _inStreams.get(key);
		}
		// An unknown handle and a closed one are both reported as already closed.
		if (is == null)
		{
			throw new IOException("InputStream already closed!");
		}
		if (len < 0)
		{
			throw new IOException("invalid length: " + len);
		}
		touch(handle);
		// Locking the stream itself serialises concurrent reads on one handle without blocking
		// other handles.
		synchronized (is)
		{
			// At most min(len, max buffer size) bytes are read per call. A request for 1000000
			// bytes with the default cap reads into a 262144-byte buffer, and a short read of 100
			// bytes is copied into a 100-byte array. A len of 0 returns an empty array, and end of
			// stream returns null.
			final byte[] buffer = new byte[Math.min(len, getMaxBufferSize())];
			final int read = is.read(buffer);
			final byte[] res;
			if (read != -1)
			{
				if (read < buffer.length)
				{
					res = new byte[read];
					System.arraycopy(buffer, 0, res, 0, res.length);
				}
				else
				{
					res = buffer;
				}
			}
			else
			{
				res = null;
			}
			return res;
		}
	}

	@NotAuthorized
	public void close(int handle) throws IOException
	{
		// The whole close runs under the input-map lock, and the finally removes the handle even
		// if closing throws. The access stamp stays until the timeout task aborts the handle.
		synchronized (_inStreams)
		{
			final Integer key = handle;
			final InputStream is = _inStreams.get(key);

			if (is == null)
			{
				throw new IOException("InputStream already closed!");
			}
			touch(handle);
			try
			{
				is.close();
			}
			finally
			{
				_inStreams.remove(key);
			}
			if (Logging.isDebugEnabled(StreamManager.class))
			{
				Logging.logDebug("input-stream buffer (" + handle + ") closed.", StreamManager.class);
			}
		}
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Offentliche Aufrufe (Stream-Puffer)
	// -------------------------------------------------------------------------

	public int create() throws IOException
	{
		// The handle is drawn outside the map locks. Both ends of one BufferedStream are then
		// stored under it, so writers and readers meet through the same handle.
		final Integer handle = createNextHandle();

		if (Logging.isDebugEnabled(StreamManager.class))
		{
			Logging.logDebug("create input-stream buffer: " + handle, StreamManager.class);
		}

		final BufferedStream stream = new BufferedStream(getMaxBufferSize());

		touch(handle);
		synchronized (_inStreams)
		{
			_inStreams.put(handle, stream.getInputStream());
		}
		synchronized (_outStreams)
		{
			_outStreams.put(handle, stream.getOutputStream());
		}
		return handle;
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.NONE)
	public void unsafeWrite(int handle, byte[] data) throws IOException
	{
		final BufferedStream.OutputStreamAdapter os;
		synchronized (_outStreams)
		{
			os = _outStreams.get(handle);
		}
		if (os == null)
		{
			throw new IOException("OutputStream already finished!");
		}
		touch(handle);
		// Writes to one handle are serialised on the adapter itself.
		synchronized (os)
		{
			os.unsafeWrite(data);
		}
	}

	public void abort(int handle) throws IOException
	{
		// Removing the stamp first keeps the timeout task from picking this handle again. The
		// finally removes and closes the output end even when closing the input end throws.
		// Unknown handles are ignored.
		_lastAccess.remove(handle);
		try
		{
			synchronized (_inStreams)
			{
				final InputStream is = _inStreams.remove(handle);

				if (is != null)
				{
					is.close();
				}
			}
		}
		finally
		{
			synchronized (_outStreams)
			{
				final OutputStream os = (OutputStream) _outStreams.remove(handle);

				if (os != null)
				{
					os.close();
				}
			}
		}
	}

	public void finish(int handle) throws IOException
	{
		synchronized (_outStreams)
		{
			// Only the output end is removed and closed, which ends the written data. The input
			// end stays registered under the handle until close or abort.
			final OutputStream os = (OutputStream) _outStreams.remove(handle);

			if (os == null)
			{
				throw new IOException("OutputStream already closed!");
			}
			touch(handle);
			os.close();

			if (Logging.isDebugEnabled(StreamManager.class))
			{
				Logging.logDebug("stream buffer (" + handle + ") finished.", StreamManager.class);
			}
		}
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Offentliche Aufrufe (Konfiguration )
	// -------------------------------------------------------------------------

	public long getTimeout()
	{
		return _timeout;
	}

	public void setTimeout(long to)
	{
		// Cancels the running check and schedules a new one with the new value, which
		// checkTimeouts also compares against. The manager must be started, because the running
		// task is cancelled first.
		_checkTimeouts.cancel(true);

		final ExecutionManager executionManager = getExecutionManager();
		_timeout = to;
		_checkTimeouts = executionManager.scheduleAtFixedRate(new CheckTimeouts(), "stream timouts", _timeout, _timeout);
	}

	public int getMaxBufferSize()
	{
		return _maxBufferSize;
	}

	public void setMaxBufferSize(int maxBufSize)
	{
		_maxBufferSize = maxBufSize;
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Private Hilfsmethoden
	// -------------------------------------------------------------------------

	private void checkTimeouts()
	{
		List<Integer> timeoutHandles = null;

		// A handle is stale when its stamp is strictly older than now minus the timeout. With the
		// default 180000 ms and the current time at 1000000, any handle last touched before 820000
		// is collected.
		final long timeoutAccessTime = System.currentTimeMillis() - _timeout;

		for (Map.Entry<Integer, Long> entry : _lastAccess.entrySet())
		{
			final Integer handle = entry.getKey();
			final Long time = entry.getValue();

			if (time < timeoutAccessTime)
			{
				// The list is created only when a stale handle exists, and aborting waits until
				// the scan is finished.
				if (timeoutHandles == null)
				{
					timeoutHandles = new LinkedList<Integer>();
				}
				timeoutHandles.add(handle);
			}
		}

		if (timeoutHandles != null)
		{
			for (Integer handleKey : timeoutHandles)
			{
				try
				{
					// abort also drops the handle's stamp, so the handle is not picked again. An
					// IOException is logged, and the remaining handles are still processed.
					abort(handleKey);
				}
				catch (final IOException e)
				{
					Logging.logWarning("couldn't abort timeout stream (" + handleKey + ")!", StreamManager.class);
				}
			}
		}
	}

	private void touch(Integer handle)
	{
		_lastAccess.put(handle, System.currentTimeMillis());
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Handle-Generierung
	// -------------------------------------------------------------------------

	private synchronized int createNextHandle()
	{
		// The instance lock keeps two concurrent register or create calls from receiving the same
		// handle.
		return ++_handles;
	}


	//~ Methods ----------------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Konvenienz-Methoden
	// -------------------------------------------------------------------------

	private ExecutionManager getExecutionManager()
	{
		return _host.getManager(ExecutionManager.class);
	}


	/**
	 * An inner class, so the scheduled task calls checkTimeouts on the manager that owns it.
	 */
	private class CheckTimeouts implements Runnable
	{
		public void run ()
		{
			StreamManagerImpl.this.checkTimeouts();
		}
	}
}
