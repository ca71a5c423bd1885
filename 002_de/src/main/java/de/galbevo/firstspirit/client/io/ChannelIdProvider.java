package de.galbevo.firstspirit.client.io;

/**
 * The caller uses channel ids for identifying threads. This interface is
 * implemented in order to provide the current channel id for the current thread.
 */
public interface ChannelIdProvider
{
	/**
	 * Returns the channel id for the current thread.
	 *
	 * @return channel id.
	 */
	long getChannelId();
}
