/*
 * Answers public requests about this server over SSL. service() decodes the request bytes into
 * name/value parameters, reads the action parameter and dispatches to one of three handlers. Each
 * handler returns its result serialized with FSServiceUtil.objectsToBytes. Manager lookups go
 * through the inherited getManager.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.firstspirit.io.ssl.InternalSSLUtil;
import de.galbevo.firstspirit.manager.CombinedServerInformation;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.server.io.discovery.FSServiceUtil;
import de.galbevo.firstspirit.server.io.discovery.InfoServiceFilter;
import de.galbevo.firstspirit.server.io.discovery.SSLServiceServlet;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.SSLEngine;

/**
 * Provides public information on this FirstSpirit server.
 */
public class InfoService extends FSServerService
{
	private static final long serialVersionUID = 1L;

	public static final String INFO_SERVICE_URI = "/service/Info";

	public static final String   ACTION_PARAMETER   = "action";
	public static final String   VERSION_ACTION     = "Version";
	public static final String   SERVER_INFO_ACTION = "ServerInformation";
	public static final String   SERVERS_LIST_ACTION = "ServerList";

	/**
	 * The version of the service.
	 */
	public static final int VERSION = 1;

	@Override
	protected SSLEngine createSSLEngine()
	{
		return InternalSSLUtil.createServerSSLEngine();
	}

	@Override
	protected ByteBuffer service(final SSLServiceServlet.SSLHandler handler, final ByteBuffer requestData)
	{
		// An empty request skips parameter parsing and returns an empty buffer.
		if(!requestData.hasRemaining())
		{
			return ByteBufferUtil.EMPTY_BYTE_BUFFER;
		}

		final Map<String, String> parameters = FSServiceUtil.bytesToParameters(requestData);
		final String action = parameters.get(ACTION_PARAMETER);
		if(action == null)
		{
			// Checked first because switching on a null String would throw a NullPointerException.
			throw new IllegalStateException("Action parameter missing");
		}

		// The string switch uses equals, so action names must match exactly, including case. Any
		// other value throws.
		switch(action)
		{
			case VERSION_ACTION:
				return getVersion();
			case SERVER_INFO_ACTION:
				return getServerInfo();
			case SERVERS_LIST_ACTION:
				return getServerList();
			default:
				throw new IllegalStateException("Unknown action: " + action);
		}
	}

	/**
	 * Package-private and independent of any manager: it only serializes the VERSION constant.
	 */
	ByteBuffer getVersion()
	{
		return FSServiceUtil.objectsToBytes(VERSION);
	}

	private ByteBuffer getServerInfo()
	{
		final CombinedServerInformation info = getManager(DiscoveryManager.class).getOwnExtendedServerInformation();
		return FSServiceUtil.objectsToBytes(info);
	}

	private ByteBuffer getServerList()
	{
		final ServerManager serverManager = getManager(ServerManager.class);
		// The discovery manager's server list is narrowed by a filter built from the license user
		// and license ID of the server manager.
		final Collection<ServerInformation> servers = getManager(DiscoveryManager.class).getServers(new InfoServiceFilter(
				serverManager.getLicenseUser(),
				serverManager.getLicenseId()
		));

		// The collection is copied into a Serializable array before it is serialized.
		return FSServiceUtil.objectsToBytes(servers.toArray(new Serializable[0]));
	}

}
