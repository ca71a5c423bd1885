package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.firstspirit.io.servlet.InfoService;
import de.galbevo.firstspirit.io.ssl.InternalSSLUtil;
import de.galbevo.firstspirit.manager.CombinedServerInformation;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calls the info service of a server (given by its url) over the ssl service channel.
 */
public class InfoServiceCaller extends SSLServiceCaller {

    public InfoServiceCaller(final String url) throws IOException {
        super((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + InfoService.INFO_SERVICE_URI,
              InternalSSLUtil.createClientSSLEngine());
        open();
    }

    /**
     * The action is sent as the only request parameter, and the answer is decoded into the objects
     * the service returned.
     */
    private Object[] call(final String action) throws IOException {
        return FSServiceUtil.bytesToObjects(call(FSServiceUtil.parametersToBytes(
            Collections.singletonMap(InfoService.ACTION_PARAMETER, action))));
    }

    public CombinedServerInformation getServerInfo() throws IOException {
        final Object[] result = call(InfoService.SERVER_INFO_ACTION);
        // The answer must be exactly one CombinedServerInformation. Anything else becomes an
        // IOException naming the URL, never a ClassCastException.
        if (result.length != 1 || !(result[0] instanceof CombinedServerInformation)) {
            throw new IOException("unexpected answer of " + getUrl());
        }
        return (CombinedServerInformation) result[0];
    }

    public List<ServerInformation> getServerList() throws IOException {
        final List<ServerInformation> result = new ArrayList<>();
        // Answer entries of any other type are dropped silently. An empty answer gives an empty
        // list, not an error.
        for (final Object server : call(InfoService.SERVERS_LIST_ACTION)) {
            if (server instanceof ServerInformation) {
                result.add((ServerInformation) server);
            }
        }
        return result;
    }
}
