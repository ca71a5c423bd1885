package de.galbevo.firstspirit.client.io;

/**
 * This class generates ids used to identify channels.
 */
public interface ChannelIdFactory
{
	/**
	 * Default channel id without a caller element from the caller list.
	 */
	long DEFAULT_CHANNEL_ID = 1L;

	/**
	 * Supplies a new channel id on each call.
	 */
	long getNextChannelId();
}
