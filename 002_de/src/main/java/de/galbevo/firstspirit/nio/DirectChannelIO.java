/*
 * Passes every read and write straight to the inherited channel with no encryption or buffering,
 * so each returned count is the channel's own; a null buffer fails the assertion.
 */
package de.galbevo.firstspirit.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a direct (non-encrypted) ChannelIO instance.
 */
public class DirectChannelIO extends ChannelIO
{
	public DirectChannelIO(IOContext context)
	{
		super(context);
	}
	
	public int read(ByteBuffer buffer) throws IOException
	{
		assert buffer != null;
		return getChannel().read(buffer);
	}
	
	public int write(ByteBuffer buffer) throws IOException
	{
		assert buffer != null;
		return getChannel().write(buffer);
	}
}
