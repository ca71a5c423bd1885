/*
 * Tunnels a binary client protocol over HTTP POST to a server socket. Each request path carries a
 * base-36 connection id, a call-mode character followed by a base-36 expected response length, and
 * a base-36 call id. Mode 'o' opens a socket, sends a header and connection info, forwards the
 * request body and returns the new id. Mode 's' forwards the body and polls the socket for a reply
 * within an adaptive IO time. Mode 'c' closes the socket and cleans up the session. Open
 * connections live in a shared concurrent map, also stored as session attributes, and a reaper
 * closes idle ones every 90 seconds.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.nio.SocketUtil;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClientIOServlet extends FSServlet {
    /**
     * Caps the initial buffer size and ends the read loop once 5 MB are buffered. The loop checks
     * only before each read, so the buffer can exceed the cap by up to one buffer of 4096 bytes.
     */
    private static final int RESPONSE_SIZE_LIMIT = 5 * 1024 * 1024; // 5MB
    private static final Class<?> LOGGER = ClientIOServlet.class;
    /**
     * The full session key appends the decimal connection id to this prefix, e.g.
     * "ClientIOServlet.Connection" followed by the id.
     */
    private static final String CONNECTION_SESSION_KEY = LOGGER.getSimpleName() + ".Connection";

    /**
     * Serves both as the idle limit and as the reaper period: 90,000 ms.
     */
    private static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(90);
    /**
     * The size of each chunk read from the request body and from the server socket.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final byte[] EMPTY = new byte[0];

    /*
     * Minimum IO time. Used as the initial IO time and as lower bound for read times.
     */
    static final long MIN_IO_TIME_MILLIS = 1;

    /*
     * Max IO time. The IO time is doubled after calls without data, up to this limit.
     */
    static final long MAX_IO_TIME_MILLIS = 256;

    /**
     * A one-millisecond pause between socket polls and between write retries.
     */
    private static final long IO_CYCLE_NANOS = TimeUnit.MILLISECONDS.toNanos(1);

    /**
     * holds all open connections: connectionID -> ClientConnection
     */
    private final Map<Long, ClientConnection> _connections = new ConcurrentHashMap<>();

    /**
     * Created in init and stopped in destroy.
     */
    private ScheduledExecutorService _connectionReaper;

    /**
     * The server socket target. It comes from config parameters when clustered and from the server
     * manager otherwise.
     */
    private String _host;

    private int _port;

    @Override
    public void init() throws ServletException {

        final ManagerProvider managerProvider = WebAuthentication.getManagerProvider(getServletContext());
        ServerManager serverManager = managerProvider.getManager(ServerManager.class);

        // When clustered, "$HOST" and "$PORT" mean the server's own properties. If that lookup
        // throws, the exception is ignored, so _host keeps the literal placeholder and _port stays
        // 0.
        if (isClustered()) {
            _host = getConfigParameterHost();
            if ("$HOST".equals(_host)) {
                try {
                    _host = serverManager.getProperty(ServerManager.PROP_HOST);
                } catch (final Exception e) {
                    // ignore
                }
            }
            String portString = getConfigParameterPort();
            if ("$PORT".equals(portString)) {
                try {
                    _port = serverManager.getIntProperty(ServerManager.PROP_SOCKET_PORT);
                } catch (final Exception e) {
                    // ignore
                }
            } else {
                // The assert only runs with assertions enabled. Otherwise parseInt(null) throws
                // NumberFormatException, which fails init.
                assert portString != null;
                _port = Integer.parseInt(portString);
            }
        } else {
            _host = serverManager.getProperty(ServerManager.PROP_HOST);
            _port = serverManager.getIntProperty(ServerManager.PROP_SOCKET_PORT);
        }

        _connectionReaper = Executors.newSingleThreadScheduledExecutor(
                ConfigurableThreadFactory.create(LOGGER.getSimpleName() + ".connectionReaper", true));
        // The first run comes 90 seconds after init, then repeats every 90 seconds on the reaper's
        // single thread.
        _connectionReaper.scheduleAtFixedRate(new ConnectionReaper(), CONNECTION_TIMEOUT, CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    @Override
    public void destroy() {
        // Stops the reaper before the base class cleanup runs.
        _connectionReaper.shutdownNow();
        super.destroy();
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try {
            // Parsing happens in the constructor, so a malformed path throws here and is handled
            // by the catch below.
            final ClientRequest client = ClientRequest.from(request, response);

            switch (client.getCallMode()) {
                case 'c':
                    closeConnection(client);
                    break;
                case 'o':
                    openConnection(client);
                    break;
                case 's':
                    callServer(client);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown call mode '" + client.getCallMode() + '\'');
            }
        } catch (final Throwable e) {
            final StringBuilder msg = new StringBuilder("IO error");

            // Once the response is committed, its status can no longer change, so the error is
            // only logged as a warning. Otherwise it is logged at debug level and an error status
            // is sent.
            if (response.isCommitted()) {
                msg.append(" with ").append(request.getRemoteAddr());
                msg.append(", port=").append(_port);
                msg.append(", host=").append(_host);
                msg.append(" - ").append(e);
                Logging.logWarning(msg.toString(), e, LOGGER);
            } else {
                if (Logging.isDebugEnabled(LOGGER)) {
                    msg.append(" with ").append(request.getRemoteAddr());
                    msg.append(", port=").append(_port);
                    msg.append(", host=").append(_host);
                    msg.append(" - ").append(e);
                    Logging.logDebug(msg.toString(), e, LOGGER);
                }

                // With the feature flag on, a server-side socket close is reported as 504 with the
                // exception message; every other failure is reported as 500.
                if(TsFeatures.CORE_12612.isEnabled() && e instanceof ClosedIOException) {
                    response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT, e.getMessage());
                } else {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "IO error - " + e);
                }
            }
        }
    }

    private void openConnection(final ClientRequest client) throws IOException {
        final HttpSession session = client.getSession();
        // The connection is already in the shared map, connected, and has sent its header before
        // it is stored in the session.
        final ClientConnection con = createClientConnection(client);

        session.setAttribute(CONNECTION_SESSION_KEY + con.getId(), con);
        // Recording the opening call's id means a replay of the same call id is rejected by
        // callServer as a duplicate.
        con.addCallId(client.getCallId());

        // The open call must carry a body, which is forwarded as the protocol prolog; an empty or
        // unknown-length body (-1) is rejected.
        if (client.getRequestLength() > 0) {
            byte[] buffer = new byte[BUFFER_SIZE];

            writeServer(buffer, client.getRequestLength(), client.getInputStream(), con.getChannel());

            // This check runs after the body has been forwarded, so a bad response length fails
            // the request but leaves the socket open and registered.
            if (client.getServerResponseLength() > 0) {
                throw new IllegalStateException("No server response expected, serverResponseLength=" + client.getServerResponseLength());
            }

            // The reply is the id in base 36, e.g. 46656 becomes "1000".
            byte[] bytes = Long.toString(con.getId(), 36).getBytes("UTF-8");
            client.writeResponse(bytes);
        } else {
            throw new IllegalStateException("Empty client request, FS protocol prolog expected");
        }
    }

    private void closeConnection(final ClientRequest client) throws IOException {
        final HttpSession session = client.getSession();
        // The connection is looked up in the shared map by the id in the path, not through the
        // session.
        final ClientConnection con = _connections.get(client.getConnectionId());

        if (con == null) {
            throw new IllegalStateException("Connection '" + client.getConnectionId() + "' not found");
        }

        if (client.getServerResponseLength() > 0) {
            throw new IllegalStateException("No server response expected, serverResponseLength=" + client.getServerResponseLength());
        }

        // Order: close the socket, unregister it, send an empty reply, then tidy the session.
        con.close();
        _connections.remove(con.getId());
        client.writeResponse(EMPTY);

        session.removeAttribute(CONNECTION_SESSION_KEY + con.getId());

        // Remaining connection attributes with closed sockets are removed. The session is
        // invalidated only if no other attribute and no open connection remains.
        boolean invalidate = true;
        final Enumeration<?> en = session.getAttributeNames();

        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();

            if (name.startsWith(CONNECTION_SESSION_KEY)) {
                final ClientConnection connection = (ClientConnection) session.getAttribute(name);

                if (connection.isClosed()) {
                    session.removeAttribute(name);
                    continue;
                }
            }

            invalidate = false;
        }

        if (invalidate) {
            session.invalidate();
        }
    }

    private void callServer(final ClientRequest client) throws IOException {
        // ensures the request has a session
        client.getSession();
        final long time = System.currentTimeMillis();
        // The lookup comes after the session is ensured, and an unknown id fails the call.
        final ClientConnection connection = _connections.get(client.getConnectionId());
        if (connection == null) {
            throw new IllegalStateException("Connection '" + client.getConnectionId() + "' not found");
        }

        final int requestLength = client.getRequestLength();
        long callId = client.getCallId();

        // The connection is touched before the duplicate check, so even a rejected replay resets
        // the idle timer.
        connection.touch(time);

        // A call id found among the last 32 recorded ids is treated as a replayed request.
        if (!connection.validateCallId(callId)) {
            throw new IOException("Duplicate client request from " + client.getIp()
                    + " detected: id=" + client.getConnectionId()
                    + ", call=" + client.getCallId());
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        // An empty body skips forwarding but still reads from the server, so empty calls act as
        // polls.
        if (requestLength > 0) {
            writeServer(buffer, requestLength, client.getInputStream(), connection.getChannel());
        }

        // The id is recorded only after the body has been forwarded, so a failed forward does not
        // block a retry with the same id.
        connection.addCallId(callId);

        ByteArrayBuffer response = readServer(buffer, client.getServerResponseLength(), connection);
        int responseLength = client.writeResponse(response);

        // The byte counts of this call decide whether the next poll waits longer or shorter; see
        // updateIoTime.
        connection.updateIoTime(requestLength, responseLength);

        if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("Server call from " + connection.getClientIp() +
                    ", id=" + connection.getId() +
                    ", clientLength=" + requestLength +
                    ", serverLength=" + response.getLength() +
                    ", serverResponseLength=" + client.getServerResponseLength() +
                    ", ioTime=" + connection.getIoTime() + " ms" +
                    ", minReadTime=" + connection.getMinReadTime() + " ms" +
                    ", duration=" + (System.currentTimeMillis() - time) + " ms", LOGGER);
        }
    }

    private ClientConnection createClientConnection(final ClientRequest client) throws IOException {
        final long time = System.currentTimeMillis();
        final ClientConnection con;

        // Ids are drawn at random until one is free, then inserted under the same lock.
        synchronized (_connections) {
            long id;
            do {
                id = getPositiveRandomLong();
            } while (_connections.containsKey(id));

            con = new ClientConnection(id, client.getIp());
            con.touch(time);
            _connections.put(id, con);
        }

        // The socket is opened outside the lock. On failure the entry is removed so no connection
        // without a socket stays registered.
        try {
            con.open(_host, _port);
        } catch (final IOException | RuntimeException e) {
            _connections.remove(con.getId());
            throw e;
        }

        // Five bytes are written: the two-byte tunnel prefix, two bytes that start out random and
        // are passed to getTunnelInfo, and a length byte.
        final byte[] header = new byte[5];

        // set SecureRandom bytes
        SecureRandomHolder.get().nextBytes(header);
        // overwrite prefix
        header[0] = FSProtocol.TUNNEL_PREFIX[0];
        header[1] = FSProtocol.TUNNEL_PREFIX[1];

        final byte[] message = IOUtil.getTunnelInfo(
                getConnectionInfo(client, con), header, 2, 2);

        // fill in message length
        header[4] = (byte) (message.length & 0xFF);
        final SocketChannel channel = con.getChannel();

        // The header goes first, then the message, and each write completes before the next
        // starts.
        writeFully(channel, ByteBuffer.wrap(header));
        writeFully(channel, ByteBuffer.wrap(message));

        return con;
    }

    /**
     * Produces the client IP, then the session id and base-36 connection id in parentheses.
     * Calling getSession may create a session.
     */
    private static String getConnectionInfo(final ClientRequest client, final ClientConnection con) {
        final StringBuilder sb = new StringBuilder();
        sb.append(client.getIp());
        sb.append(" (sessionId=").append(client.getSession().getId());
        sb.append(",connectionId=").append(Long.toString(con.getId(), 36));
        sb.append(')');
        return sb.toString();
    }

    /**
     * Reads the whole body up to end of stream into memory, then writes it in a single writeFully
     * call. length only sizes the initial buffer (capped at 5 MB) and does not limit the bytes
     * read.
     */
    private static void writeServer(byte[] buffer, int length, InputStream in, SocketChannel channel) throws IOException {
        final ByteArrayBufferOutputStream bout = new ByteArrayBufferOutputStream(Math.min(length, RESPONSE_SIZE_LIMIT));

        while (true) {
            final int i = in.read(buffer);

            if (i == -1) {
                writeFully(channel, bout.toByteBuffer());
                break;
            }

            bout.write(buffer, 0, i);
        }
    }

    // retries the write until the buffer is written, the channel is closed (exception) or the timeout is reached (exception)
    private static void writeFully(final ByteChannel channel, final ByteBuffer buffer) throws IOException {
        // The deadline is fixed once, IOUtil.IO_TIMEOUT milliseconds ahead, and covers all retries
        // of this buffer.
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(IOUtil.IO_TIMEOUT);
        boolean loopAgain = false;

        while (true) {
            if (System.nanoTime() > deadline) {
                throw new IOException("Timeout writing channel " + buffer.remaining() + " bytes not written");
            }
            if (!channel.isOpen()) {
                throw new IOException("Channel closed, " + buffer.remaining() + " bytes not written");
            }

            // The first write is tried at once. Only after a write that leaves bytes remaining
            // does each later attempt wait 1 ms.
            if (loopAgain) {
                LockSupport.parkNanos(IO_CYCLE_NANOS);
            }
            channel.write(buffer);
            if (!buffer.hasRemaining()) {
                return;
            }
            loopAgain = true;
        }
    }

    /**
     * Polls the socket against a deadline fixed at entry from the connection's IO time. An empty
     * read waits and retries only while fewer bytes than expected have arrived and the deadline
     * has not passed. Otherwise an empty read ends the loop. With an expected length of 0, the
     * first empty read returns whatever was already received.
     */
    private static ByteArrayBuffer readServer(byte[] bufferArray, int serverResponseLength, ClientConnection connection) throws IOException {
        final ByteArrayBufferOutputStream bout = new ByteArrayBufferOutputStream(Math.min(serverResponseLength, RESPONSE_SIZE_LIMIT));
        final ByteBuffer buffer = ByteBuffer.wrap(bufferArray);
        final SocketChannel channel = connection.getChannel();

        final long ioDeadline = connection.getIoDeadline();
        long startTime = System.nanoTime();
        int num = 0;
        boolean parked = false;

        while (bout.size() < RESPONSE_SIZE_LIMIT) {
            final int i = channel.read(buffer);
            long readTime = System.nanoTime();

            if ((i == 0) && (num < serverResponseLength) && (readTime < ioDeadline)) {
                LockSupport.parkNanos(IO_CYCLE_NANOS);
                parked = true;
                continue;
            }

            // With the flag on, end of stream is reported as a closed server. With it off, -1 just
            // ends the loop below like an empty read.
            if(TsFeatures.CORE_12612.isEnabled() && i < 0) {
                throw new ClosedIOException("Server socket closed!");
            }

            if (i < 1) {
                break;
            }

            num += i;

            // The first-data delay is sampled only if some wait happened. It is measured from
            // entry to this read, e.g. 3,200,000 ns counts as 3 ms.
            if (parked) {
                connection.updateMinReadTime(readTime - startTime);
            }

            // Flip to drain the received bytes into the output, then clear so the same array is
            // reused for the next read.
            buffer.flip();
            ByteBufferUtil.write(buffer, bout, false);
            buffer.clear();
        }

        return bout;
    }

    private static long getPositiveRandomLong() {
        long l;
        do {
            // Math.abs(Long.MIN_VALUE) stays negative and 0 is rejected, so the loop guarantees an
            // id of at least 1.
            l = Math.abs(SecureRandomHolder.get().nextLong());
        } while (l < 1);
        return l;
    }

    /**
     * Per-tunnel state: the socket, the adaptive poll time, the fastest observed read time, the
     * last-use time used by the reaper, and a window of recent call ids.
     */
    static class ClientConnection {

        /**
         * The duplicate-detection window: the last 32 call ids.
         */
        static final int CALL_ID_LRU_SIZE = 32;

        private final long _id;
        private final String _clientIp;
        private SocketChannel _socket;
        private long _ioTime;
        private long _minReadTime;
        private long _lastUsed;
        private final Deque<Long> _lastCallIds;

        ClientConnection(final long id, final String clientIp) {
            _id = id;
            _clientIp = clientIp;
            // The fastest read time starts high (256 ms) and only falls; the poll time starts at
            // the 1 ms minimum.
            _minReadTime = MAX_IO_TIME_MILLIS;
            _ioTime = MIN_IO_TIME_MILLIS;
            // The capacity is 33 because addCallId appends before trimming back to 32.
            _lastCallIds = new ArrayDeque<>(CALL_ID_LRU_SIZE + 1);
        }

        @SuppressWarnings("SameParameterValue")
        public void open(final String host, final int port) throws IOException {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Opening connection to " + _clientIp + ", id=" + _id, LOGGER);
            }

            // Must run before isClosed, close, toString or getChannel, which all use the socket.
            _socket = SocketUtil.openSocket(host, port);
        }

        public long getId() {
            return _id;
        }

        String getClientIp() {
            return _clientIp;
        }

        public SocketChannel getChannel() {
            return _socket;
        }

        public long getLastUsed() {
            return _lastUsed;
        }

        public void touch(final long time) {
            _lastUsed = time;
        }

        public boolean isClosed() {
            return !_socket.isOpen();
        }

        /**
         * An IOException while closing is swallowed, so close never fails the caller.
         */
        public void close() {
            try {
                if (Logging.isTraceEnabled(LOGGER)) {
                    Logging.logTrace("Closing connection to " + _clientIp + ", id=" + _id + ", lastUsed=" + _lastUsed, LOGGER);
                }

                _socket.close();
            } catch (final IOException e) {
                // ignore
            }
        }

        @Override
        public String toString() {
            return getClass().getName() +
                    '@' + Integer.toHexString(hashCode()) +
                    "{id=" + _id +
                    ", clientIp=" + _clientIp +
                    ", lastUsed=" + _lastUsed +
                    ", closed=" + !_socket.isOpen() +
                    ", socket=" + _socket +
                    '}';
        }

        void updateIoTime(int requestLength, int responseLength) {
            // double the IO time on empty calls, otherwise reset it to the minimum read time
            if ((requestLength == 0) && (responseLength == 0)) {
                // Empty calls double the wait, 1, 2, 4 up to 256 ms after eight empty calls. Any
                // call with data resets it to the fastest observed read, e.g. 3 ms.
                _ioTime <<= 1;
            } else {
                _ioTime = _minReadTime;
            }
            if (_ioTime > MAX_IO_TIME_MILLIS) {
                _ioTime = MAX_IO_TIME_MILLIS;
            }
        }

        void updateMinReadTime(long readTimeNanos) {
            long readMillis = TimeUnit.NANOSECONDS.toMillis(readTimeNanos);
            // Only readings of at least 1 ms that beat the current value are kept, so this value
            // never increases. For example, 2,500,000 ns is 2 ms and replaces 256.
            if ((readMillis >= MIN_IO_TIME_MILLIS) && (readMillis < _minReadTime)) {
                _minReadTime = readMillis;
            }
        }

        boolean validateCallId(final long callId) {
            // A linear scan over at most 32 ids.
            return !_lastCallIds.contains(callId);
        }

        void addCallId(final long callId) {
            _lastCallIds.addLast(callId);

            // The oldest ids are dropped first, so a replay is caught only if fewer than 32 calls
            // came after it.
            while (_lastCallIds.size() > CALL_ID_LRU_SIZE) {
                _lastCallIds.removeFirst();
            }
        }

        long getIoDeadline() {
            // A nanoTime-based deadline, now plus the IO time, read once per readServer call.
            return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(_ioTime);
        }

        long getIoTime() {
            return _ioTime;
        }

        long getMinReadTime() {
            return _minReadTime;
        }
    }

    /**
     * Removes entries whose socket is already closed, and closes and removes those idle for more
     * than 90 seconds. The session attributes are left for closeConnection to clean up.
     */
    private class ConnectionReaper implements Runnable {
        @Override
        public void run() {
            final long time = System.currentTimeMillis();
            final Iterator<ClientConnection> it = _connections.values().iterator();

            while (it.hasNext()) {
                final ClientConnection con = it.next();

                if (con.isClosed()) {
                    it.remove();
                    continue;
                }

                if ((time - con.getLastUsed()) > CONNECTION_TIMEOUT) {
                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug("Connection timeout: " + con, LOGGER);
                    }

                    con.close();
                    it.remove();
                }
            }
        }
    }

    /**
     * Parses the path after the servlet path as connectionId/modeLength/callId, all in base 36.
     * For example, "1000/s2s/5" gives connection 46656, mode 's', expected response length
     * 2*36+28=100, and call id 5.
     */
    private static class ClientRequest {

        private final HttpServletRequest _request;
        private final HttpServletResponse _response;

        private final Long _connectionId;
        private final char _callMode;
        private final int _requestLength;
        private final int _serverResponseLength;
        private final long _callId;

        private ClientRequest(final HttpServletRequest request, final HttpServletResponse response) {
            _request = request;
            _response = response;

            // This is -1 when the length is unknown, which the > 0 checks treat as an empty body.
            _requestLength = request.getContentLength();

            String uri = request.getRequestURI();
            final String servletPath = request.getServletPath();

            final int i = uri.indexOf(servletPath);

            if (i == -1) {
                throw new IllegalArgumentException("Unable to parse call parameters: " +
                        "uri='" + uri + "' servletPath='" + servletPath + '\'');
            }

            uri = uri.substring(i + servletPath.length());

            // If nothing follows the servlet path, charAt(0) throws, and doPost reports it like
            // any other parse error.
            if (uri.charAt(0) == '/') {
                uri = uri.substring(1);
            }

            final StringTokenizer st = new StringTokenizer(uri, "/");

            if (st.countTokens() < 2) {
                throw new IllegalArgumentException("Unable to parse call parameters: uri='" + uri + '\'');
            }

            _connectionId = Long.valueOf(st.nextToken(), 36);

            final String callParam = st.nextToken();
            _callMode = callParam.charAt(0);
            _serverResponseLength = Integer.parseInt(callParam.substring(1), 36);

            // A missing third segment makes nextToken throw NoSuchElementException, which doPost
            // handles like other parse errors.
            _callId = Long.valueOf(st.nextToken(), 36);

            // The content type is set during parsing, so it applies to every mode's reply.
            _response.setContentType("application/octet-stream");
        }

        static ClientRequest from(final HttpServletRequest request, final HttpServletResponse response) {
            return new ClientRequest(request, response);
        }

        public String getIp() {
            return _request.getRemoteAddr();
        }

        int getRequestLength() {
            return _requestLength;
        }

        public InputStream getInputStream() throws IOException {
            return _request.getInputStream();
        }

        void writeResponse(final byte[] bytes) throws IOException {
            // The length is set before writing, and the flush commits the response, so later
            // errors can only be logged.
            _response.setContentLength(bytes.length);

            _response.getOutputStream().write(bytes);
            _response.flushBuffer();
        }

        /**
         * Returns the byte count so callServer can adapt the poll time.
         */
        int writeResponse(final ByteArrayBuffer bytes) throws IOException {
            final int responseLength = bytes.getLength();

            _response.setContentLength(responseLength);

            bytes.writeTo(_response.getOutputStream());
            _response.flushBuffer();

            return responseLength;
        }

        /**
         * Uses getSession() with no argument, which creates a session if none exists.
         */
        public HttpSession getSession() {
            return _request.getSession();
        }

        Long getConnectionId() {
            return _connectionId;
        }

        public char getCallMode() {
            return _callMode;
        }

        int getServerResponseLength() {
            return _serverResponseLength;
        }

        long getCallId() {
            return _callId;
        }
    }

    private static class SecureRandomHolder {
        /**
         * One SecureRandom shared by all threads. The holder class is initialized on the first
         * get() call.
         */
        private static final SecureRandom RANDOM = new SecureRandom();

        public static SecureRandom get() {
            return RANDOM;
        }
    }

}
