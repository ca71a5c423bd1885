/*
 * Declares read-only queries on a remote connection: whether it is connected, its session and
 * channel ids, connection info and a socket description.
 */
package de.galbevo.firstspirit.client.push;

import de.galbevo.firstspirit.io.ConnectionInfo;

public interface RemoteConnectionProxy
{
    public boolean isConnected();
    public long getSessionId();
    public long getChannelId();
    public ConnectionInfo getConnectionInfo();
    public String getSocketInfo();
}
