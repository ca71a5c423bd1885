package de.galbevo.firstspirit.client.push;

/**
 * This interface is used on the client-side for event callback.
 */
public interface PushMessageListener
{
}
