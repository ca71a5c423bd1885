/*
 * Server side of the plain protocol: the magic bytes go out before any normal traffic. While they
 * are pending, reads only request write selection and writes push them, both returning 0 without
 * touching the caller's buffer; once all are sent the field is nulled and calls pass to direct
 * I/O.
 */
package de.galbevo.firstspirit.nio;

import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a protocol checking ChannelIO server side handshake.
 */
public class ServerFsChannelIO extends DirectChannelIO
{
	private volatile ByteBuffer _handshakeBytes;
	
	public ServerFsChannelIO(IOContext context)
	{
		super(context);
		_handshakeBytes = ByteBuffer.wrap(FSProtocol.MAGIC_BYTES);
	}
	
	/** @see DirectChannelIO#read(ByteBuffer) */
	public int read(ByteBuffer buffer) throws IOException
	{
		if (isHandshaking())
		{
			doHandshakeRead();
			return 0;
		}
		else
		{
			return super.read(buffer);
		}
	}
	
	/** @see DirectChannelIO#write(ByteBuffer)  */
	public int write(ByteBuffer buffer) throws IOException
	{
		if (isHandshaking())
		{
			doHandshakeWrite();
			return 0;
		}
		else
		{
			return super.write(buffer);
		}
	}
	
	/** @see DirectChannelIO#hasRemainingWrite() */
	public boolean hasRemainingWrite()
	{
		return isHandshaking();
	}
	
	/* handshaking */
	
	boolean isHandshaking()
	{
		return _handshakeBytes != null;
	}
	
	void doHandshakeRead() throws IOException
	{
		getContext().selectWrite();
	}
	
	void doHandshakeWrite() throws IOException
	{
		getChannel().write(_handshakeBytes);
		// A partial write keeps the buffer's position so the next call sends the rest.
		if (!_handshakeBytes.hasRemaining())
		{
			_handshakeBytes = null;
		}
	}
}
