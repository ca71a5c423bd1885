/*
 * Serves a binary request protocol over HTTP in which the first byte of the body selects a call:
 * ping, challenge, authorization, user login or update command. A client must follow a fixed
 * order: fetch a challenge, authorize with MACs and its Diffie-Hellman public key, log in, and
 * only then send update calls; each step stores its result as an HTTP session attribute that the
 * next step checks. After authorization, every body after the call byte starts with a 16-byte IV
 * and is decrypted with an Arcfour stream keyed by an HMAC of the shared secret over that IV, and
 * replies are encrypted the same way under a fresh random IV. File uploads run in background
 * threads that are fed chunk by chunk through a blocking queue and tracked by id in a map shared
 * by all requests. Any failure invalidates the session and answers with an HTTP error.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.ArcfourInputStream;
import de.galbevo.common.crypto.ArcfourOutputStream;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.DiffieHellman;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The UpdateServlet implements the server to server update call protocol.
 * <p/>
 * Initial call-type is 1 byte.
 * <ul>
 * <li>0 - ping
 * <li>1 - challenge
 * <li>2 - auth
 * <li>3 - validate user
 * <li>4 - update request
 * </ul>
 * <p/>
 * For the update request (calltype 4) the method id is written as an UTF
 * in an encrypted stream using the initial value and session key which
 * can be derived from the DiffieHellmanKeyExchange:
 * <pre>
 * 1. The session stores the client public key attribute.
 * 2. The client sends a request with 16 bytes which can be used as the
 *    initial value.
 * 3. The session key is derived from the Diffie Hellman secret key and the
 *    initial value.
 * 4. An Arcfour input stream is wrapped for the HTTP input stream, constructed
 *    from the derived session key.
 * </pre>
 * <p/>
 * The authorization is done by comparing the MACs sent by the client with the
 * MACs of the trusted certificates for the challenge.
 */
public class UpdateServlet extends FSServlet {
    private static final long serialVersionUID = 0L;

    /**
     * Passed as the logging category to Logging.logError in handleError.
     */
    private static final Class<?> LOGGER = UpdateServlet.class;

    /**
     * Call type values, read as the first byte of each request body; any other value is rejected
     * as an unknown call type.
     */
    public static final byte CALL_PING = 0;
    public static final byte CALL_CHALLENGE = 1;
    public static final byte CALL_AUTHORIZE = 2;
    public static final byte CALL_USER = 3;
    public static final byte CALL_UPDATE = 4;

    /**
     * Method names, read as the first modified-UTF string of the decrypted body of a CALL_UPDATE
     * request; an unknown name is rejected with 403.
     */
    public static final String METHOD_UPDATE_SERVER = "UpdateServer";
    public static final String METHOD_UPDATE_SERVER_TIME = "UpdateServerTime";
    public static final String METHOD_CLEAR_UPDATE_DIR = "ClearUpdateDir";
    public static final String METHOD_UPLOAD_UPDATE_FILE_START = "UploadUpdateFileStart";
    public static final String METHOD_UPLOAD_UPDATE_FILE_CHUNK = "UploadUpdateFileChunk";
    public static final String METHOD_UPLOAD_UPDATE_FILE_END = "UploadUpdateFileEnd";
    public static final String METHOD_UPLOAD_UPDATE_FILE_ABORT = "UploadUpdateFileAbort";
    public static final String METHOD_CLOSE = "Close";
    public static final String METHOD_SERVER_INFORMATION = "ServerInformation";
    public static final String METHOD_MESSAGE = "Message";

    /**
     * Status strings written back, encrypted, by the chunk and end-of-upload calls.
     */
    public static final String UPLOAD_UPDATE_FILE_OK = "ok";
    public static final String UPLOAD_UPDATE_FILE_CRC_ERROR = "crc_error";
    public static final String UPLOAD_UPDATE_FILE_RUNNING = "running";
    public static final String UPLOAD_UPDATE_FILE_DONE = "done";

    public static final int CHUNK_SIZE = 5 * 1024 * 1024; // 5mb
    /**
     * Uploads whose uploader has not been touched for more than 15 * 60 * 1000 = 900000 ms are
     * interrupted and dropped by checkFileUploadTimeouts.
     */
    public static final long UPLOAD_UPDATE_FILE_TIMEOUT = 15 * 60 * 1000L; // 15min

    /**
     * Embedded in each challenge string as its "V3-" prefix.
     */
    public static final int PROTOCOL_VERSION = 3;
    public static final String CONTENT_TYPE = "application/octet-stream";
    /**
     * Number of clear-text IV bytes that open every encrypted request body and every encrypted
     * reply.
     */
    public static final int IV_LENGTH = 16;

    /**
     * Session attribute names; all protocol state lives in the HTTP session, so every step must be
     * sent within the same session.
     */
    private static final String ATTR_AUTHORIZED = "Authorized";
    private static final String ATTR_CHALLENGE = "AuthChallenge";
    private static final String ATTR_CLIENT_PUBLIC_KEY = "ClientPublicKey";
    private static final String ATTR_USER = "User";

    /**
     * Increasing counter that keeps challenge strings distinct within this servlet instance.
     */
    private AtomicLong _authChallengeCounter;
    /**
     * Source of upload ids, which start at 1 and serve as keys in _updateFileUploads.
     */
    private AtomicLong _updateFileIdCounter;

    /**
     * A single key pair for this servlet instance, shared by all sessions; its prime, base and
     * public key are sent with each challenge.
     */
    private transient DiffieHellman _diffieHellman;
    /**
     * Concurrent map because request threads add, look up and remove entries at the same time;
     * entries leave on a finished end call, abort, timeout or destroy.
     */
    private transient Map<Long, UpdateFileUploader> _updateFileUploads;

    @Override
    public void init() throws ServletException {
        // All mutable state is created here, so requests depend on the container calling init
        // first.
        _authChallengeCounter = new AtomicLong();
        _diffieHellman = new DiffieHellman();
        _updateFileIdCounter = new AtomicLong();
        _updateFileUploads = new ConcurrentHashMap<Long, UpdateFileUploader>();
    }

    @Override
    public void destroy() {
        // Interrupting makes upload threads that wait in take() for chunks fail and end before the
        // map is emptied.
        for(UpdateFileUploader fileUploader : _updateFileUploads.values()) {
            fileUploader.interrupt();
        }
        _updateFileUploads.clear();
        super.destroy();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET is handled exactly like POST, so its body is read with the same protocol.
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Checked before the session is touched, so with the property off no state is created and
        // every call answers 404.
        if (!isUpdateEnabled()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "UpdateServlet disabled");
            return;
        }

        // Creates the session if needed; challenge, authorization flag, client key and user are
        // kept in it between calls.
        HttpSession session = request.getSession();

        InputStream in = request.getInputStream();

        // Replies carry per-session or random data, so they must not be cached.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");

        try {
            // On an empty body read() returns -1, which casts to (byte) -1 and falls into the
            // default branch as an unknown call type.
            byte type = (byte) in.read();
            switch (type) {
                case CALL_PING: {
                    // Ping writes no body; a success status alone tells the caller that the server
                    // answers.
                    getServerManager().getBuildNumber(); // if this throws an exception the server is handled as not available
                    break;
                }
                case CALL_CHALLENGE: {
                    // Sent in clear because no key has been exchanged at this point.
                    byte[] challenge = getAuthChallenge(request);
                    OutputStream out = response.getOutputStream();
                    try {
                        response.setContentType(CONTENT_TYPE);
                        response.setContentLength(challenge.length);
                        out.write(challenge);
                    } finally {
                        IoUtil.safeClose(out);
                    }
                    break;
                }
                case CALL_AUTHORIZE: {
                    DataInputStream din = new DataInputStream(in);
                    try {
                        // Body layout: an unsigned-short MAC count, that many length-prefixed
                        // MACs, then the client public key as a length-prefixed byte array. A
                        // count of 0 leaves nothing to match, so authorize throws
                        // SecurityException.
                        int macCount = din.readUnsignedShort();
                        List<byte[]> macs = new ArrayList<byte[]>(macCount);
                        for (int i = 0; i < macCount; i++) {
                            macs.add(readBytes(din));
                        }

                        // Runs before the key is read, so a failed check never stores a key or
                        // marks the session authorized.
                        authorize(request, macs);

                        // The bytes are read as a big-endian two's-complement number, the format
                        // produced by BigInteger.toByteArray.
                        BigInteger clientPublicKey = new BigInteger(readBytes(din));

                        session.setAttribute(ATTR_AUTHORIZED, Boolean.TRUE);
                        session.setAttribute(ATTR_CLIENT_PUBLIC_KEY, clientPublicKey);
                    } finally {
                        IoUtil.safeClose(din);
                    }
                    break;
                }
                case CALL_USER: {
                    // From here on the body after the call byte is encrypted; getDataInputStream
                    // first reads the IV and needs the client key stored by the auth call.
                    checkAuthorized(session);

                    DataInputStream din = getDataInputStream(session, in);
                    try {
                        String userName = din.readUTF();
                        String password = din.readUTF();

                        // The stored user is required by checkUser on every update call, and only
                        // server admins pass that check.
                        UserDTO user = getUserManager().validateUser(userName, password);
                        session.setAttribute(ATTR_USER, user);
                    } finally {
                        IoUtil.safeClose(din);
                    }
                    break;
                }
                case CALL_UPDATE: {
                    // The guards run in this order: authorized session, logged-in server admin,
                    // wrapped server, then purge of expired uploads. Each failure throws, which
                    // invalidates the session.
                    ServerManager serverManager = getServerManager();
                    checkAuthorized(session);
                    checkUser(session);
                    checkIsWrapped(serverManager);
                    checkFileUploadTimeouts();

                    DataInputStream din = getDataInputStream(session, in);
                    try {
                        // Each branch reads its own arguments from the same decrypted stream, so
                        // the client must write them in exactly this order after the method name.
                        String method = din.readUTF();
                        if (METHOD_UPDATE_SERVER.equals(method)) {
                            serverManager.updateServer();
                        } else if (METHOD_UPDATE_SERVER_TIME.equals(method)) {
                            long time = din.readLong();
                            serverManager.updateServer(time);
                        } else if (METHOD_CLEAR_UPDATE_DIR.equals(method)) {
                            serverManager.clearUpdateDir();
                        } else if (METHOD_UPLOAD_UPDATE_FILE_START.equals(method)) { //NOSONAR - complexity ok
                            String path = din.readUTF();
                            long length = din.readLong();

                            // Registers a new uploader thread under a fresh id and returns the id
                            // encrypted; the thread then consumes chunks until it has read the
                            // announced length.
                            long uploadId = _updateFileIdCounter.incrementAndGet();
                            UpdateFileUploader uploader = new UpdateFileUploader(serverManager, path, length,
                                request.getRemoteAddr());
                            _updateFileUploads.put(uploadId, uploader);
                            uploader.start();

                            writeLongResult(session, response, uploadId);
                        } else if (METHOD_UPLOAD_UPDATE_FILE_CHUNK.equals(method)) {
                            // Chunk layout: upload id, chunk length as an int, CRC32 of the chunk
                            // as a long, then the bytes. The lookup throws for an unknown or ended
                            // upload and rethrows the upload thread's IOException.
                            long uploadId = din.readLong();
                            UpdateFileUploader uploader = getUpdateFileUploader(uploadId);

                            int length = din.readInt();
                            long crc = din.readLong();
                            byte[] buffer = readBytes(din, length);

                            // On a mismatch the chunk is dropped and crc_error is returned, so the
                            // client can resend it without the upload stream advancing.
                            if(crc == getCrc(buffer)) {
                                uploader.addChunk(buffer);
                                writeStringResult(session, response, UPLOAD_UPDATE_FILE_OK);
                            } else {
                                writeStringResult(session, response, UPLOAD_UPDATE_FILE_CRC_ERROR);
                            }
                        } else if (METHOD_UPLOAD_UPDATE_FILE_END.equals(method)) {
                            long uploadId = din.readLong();
                            // The client polls this call: it gets "running" until the thread ends,
                            // then "done" and the entry is removed. An unknown id also answers
                            // "done", while a failure stored by the thread is rethrown by
                            // isRunning and ends in a 500.
                            UpdateFileUploader uploader = _updateFileUploads.get(uploadId);
                            if(uploader == null || !uploader.isRunning()) {
                                writeStringResult(session, response, UPLOAD_UPDATE_FILE_DONE);
                                _updateFileUploads.remove(uploadId);
                            } else {
                                writeStringResult(session, response, UPLOAD_UPDATE_FILE_RUNNING);
                            }
                        } else if (METHOD_UPLOAD_UPDATE_FILE_ABORT.equals(method)) {
                            long uploadId = din.readLong();
                            // Interrupts the thread and forgets the id; an unknown id is ignored,
                            // and no reply body is written either way.
                            UpdateFileUploader uploader = _updateFileUploads.get(uploadId);
                            if(uploader != null) {
                                uploader.interrupt();
                                _updateFileUploads.remove(uploadId);
                            }
                        } else if (METHOD_CLOSE.equals(method)) {
                            // After Close the next call has to start over with a new challenge.
                            session.invalidate();
                        } else if (METHOD_SERVER_INFORMATION.equals(method)) {
                            ServerInformation serverInformation = getDiscoveryManager().getOwnServerInformation();
                            writeServerInformationResult(session, response, serverInformation);
                        } else if (METHOD_MESSAGE.equals(method)) {
                            // The user is non-null here because checkUser passed above.
                            UserDTO user = (UserDTO) session.getAttribute(ATTR_USER);
                            String message = din.readUTF();
                            getMessageManager().postMessage(message, user.getName());
                        } else {
                            throw new IllegalArgumentException("Unknown method: " + method);
                        }
                    } finally {
                        IoUtil.safeClose(din);
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown call type: " + type);
                }
            }
        } catch (InvalidUserException e) {
            session.invalidate();
            handleError(response, HttpServletResponse.SC_FORBIDDEN, "Invalid user: " + e.getMessage(), e);
        } catch (SecurityException e) {
            session.invalidate();
            handleError(response, HttpServletResponse.SC_FORBIDDEN, "Security error: " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            session.invalidate();
            handleError(response, HttpServletResponse.SC_FORBIDDEN, "Illegal state: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            session.invalidate();
            handleError(response, HttpServletResponse.SC_FORBIDDEN, "Illegal argument: " + e.getMessage(), e);
        } catch (Throwable t) {
            session.invalidate();
            handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error: " + t, t);
        } finally {
            IoUtil.safeClose(in);
        }
    }

    /**
     * Runs only at the start of each update call, not on a timer. For example, an uploader last
     * touched at t is interrupted and removed by a check at t + 900001 ms; removal through the
     * iterator takes the entry out of the concurrent map.
     */
    private void checkFileUploadTimeouts() {
        long time = System.currentTimeMillis();
        for (Iterator<UpdateFileUploader> it = _updateFileUploads.values().iterator(); it.hasNext(); ) {
            UpdateFileUploader uploader = it.next();
            if(time - uploader.getLastUsed() > UPLOAD_UPDATE_FILE_TIMEOUT) {
                uploader.interrupt();
                it.remove();
            }
        }
    }

    /**
     * An unknown id raises IllegalArgumentException and a finished upload raises
     * IllegalStateException, so doPost answers 403 for both; the isRunning call also counts as
     * activity for the timeout.
     */
    public UpdateFileUploader getUpdateFileUploader(long uploadId) throws IOException {
        UpdateFileUploader uploader = _updateFileUploads.get(uploadId);
        if(uploader == null) {
            throw new IllegalArgumentException("Upload id not found");
        }
        if(!uploader.isRunning()) {
            throw new IllegalStateException("Upload not running");
        }
        return uploader;
    }

    private UserManager getUserManager() {
        return getManager(UserManager.class);
    }

    private ServerManager getServerManager() {
        return getManager(ServerManager.class);
    }

    private DiscoveryManager getDiscoveryManager() {
        return getManager(DiscoveryManager.class);
    }

    private MessageManager getMessageManager() {
        return getManager(MessageManager.class);
    }

    /**
     * Reply layout: the challenge as UTF, then prime, base and server public key, each as a
     * length-prefixed two's-complement byte array.
     */
    private byte[] getAuthChallenge(HttpServletRequest request) throws IOException {
        HttpSession session = request.getSession();
        if(isAuthorized(session)) {
            throw new IllegalStateException("Session already authorized!");
        }

        // A second challenge in the same session is refused until authorize has consumed the
        // stored one.
        if(session.getAttribute(ATTR_CHALLENGE) != null) {
            throw new IllegalStateException("Auth challenge already send!");
        }

        String challenge = "V" + PROTOCOL_VERSION + "-" + _authChallengeCounter.incrementAndGet()
            + '-' + System.currentTimeMillis()
            + '@' + request.getRemoteAddr();

        session.setAttribute(ATTR_CHALLENGE, challenge);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            dout.writeUTF(challenge);
            writeBytes(dout, _diffieHellman.getPrime().toByteArray());
            writeBytes(dout, _diffieHellman.getBase().toByteArray());
            writeBytes(dout, _diffieHellman.getPublicKey().toByteArray());
        } finally {
            IoUtil.safeClose(dout);
        }
        return bout.toByteArray();
    }

    /**
     * Reads exactly 16 clear IV bytes, then derives the request key as an HMAC over the IV, keyed
     * with the bytes of the Diffie-Hellman shared secret; Arcfour decrypts the rest of the body
     * with that key. A body shorter than the IV makes readBytes throw IllegalStateException.
     */
    private DataInputStream getDataInputStream(HttpSession session, InputStream in) throws IOException {
        byte[] iv = readBytes(in, IV_LENGTH);

        BigInteger clientPublicKey = (BigInteger) session.getAttribute(ATTR_CLIENT_PUBLIC_KEY);
        if(clientPublicKey == null) {
            throw new IllegalStateException("No client public key!");
        }

        byte[] requestKey = HMAC.getHmacSHA(_diffieHellman.getSecretKey(clientPublicKey).toByteArray()).doFinal(iv);
        return new DataInputStream(new ArcfourInputStream(requestKey, in));
    }

    /**
     * Counterpart of getDataInputStream for replies: a new random IV goes to the buffer in clear
     * first, then everything written to the returned stream is encrypted under the key derived
     * from it.
     */
    private DataOutputStream getDataOutputStream(HttpSession session, ByteArrayOutputStream buffer) throws IOException {
        BigInteger clientPublicKey = (BigInteger) session.getAttribute(ATTR_CLIENT_PUBLIC_KEY);
        if(clientPublicKey == null) {
            throw new IllegalStateException("No client public key!");
        }

        byte[] iv = new byte[IV_LENGTH];
        CryptoUtilities.getSecureRandom().nextBytes(iv);
        buffer.write(iv);

        byte[] requestKey = HMAC.getHmacSHA(_diffieHellman.getSecretKey(clientPublicKey).toByteArray()).doFinal(iv);
        return new DataOutputStream(new ArcfourOutputStream(requestKey, buffer));
    }

    private void writeServerInformationResult(HttpSession session, HttpServletResponse response, ServerInformation serverInformation) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = getDataOutputStream(session, bout);
        serverInformation.write(dout);
        // Closed before the buffer is read, so everything written through the cipher stream
        // reaches bout.
        IoUtil.safeClose(dout);

        // The IV and ciphertext go out as one body with an exact Content-Length.
        writeBytes(response, bout.toByteArray());
    }

    private void writeStringResult(HttpSession session, HttpServletResponse response, String string) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = getDataOutputStream(session, bout);
        dout.writeUTF(string);
        IoUtil.safeClose(dout);

        writeBytes(response, bout.toByteArray());
    }

    private void writeLongResult(HttpSession session, HttpServletResponse response, long value) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = getDataOutputStream(session, bout);
        dout.writeLong(value);
        IoUtil.safeClose(dout);

        writeBytes(response, bout.toByteArray());
    }

    private boolean isUpdateEnabled() {
        return getServerManager().getBooleanProperty("update.push.enabled");
    }

    /**
     * A missing user is an illegal state and a user without server admin rights is a security
     * error; doPost answers 403 for both.
     */
    private static void checkUser(HttpSession session) {
        UserDTO user = (UserDTO) session.getAttribute(ATTR_USER);
        if (user != null) {
            if (!user.isServerAdmin()) {
                throw new SecurityException("Illegal user: " + user.getLoginName());
            }
        } else {
            throw new IllegalStateException("User not found!");
        }
    }

    /**
     * Updates are accepted only while isWrapped reports true.
     */
    private static void checkIsWrapped(ServerManager serverManager) {
        if(!serverManager.isWrapped()) {
            throw new IllegalStateException("Server is not wrapped, update not possible!");
        }
    }

    private static void checkAuthorized(HttpSession session) {
        if(!Boolean.TRUE.equals(session.getAttribute(ATTR_AUTHORIZED))) {
            throw new SecurityException("Not authorized!");
        }
    }

    private static boolean isAuthorized(HttpSession session) {
        return Boolean.TRUE.equals(session.getAttribute(ATTR_AUTHORIZED));
    }

    /**
     * Once the response is committed, sendError can no longer change the status, so the error is
     * rethrown as a ServletException instead.
     */
    private static void handleError(HttpServletResponse response, int sc, String message, Throwable throwable) throws ServletException, IOException {
        Logging.logError(message, throwable, LOGGER);
        if(response.isCommitted()) {
            throw new ServletException(message, throwable);
        } else {
            response.sendError(sc, message);
        }
    }

    /**
     * The challenge is removed before the comparison, so each challenge allows exactly one attempt
     * and a failed attempt needs a new one. Access is granted when any client MAC equals, byte for
     * byte, any trusted MAC computed for the challenge.
     */
    private static void authorize(HttpServletRequest request, List<byte[]> macs) {
        HttpSession session = request.getSession();
        if(isAuthorized(session)) {
            throw new IllegalStateException("Session already authorized!");
        }

        String challenge = (String) session.getAttribute(ATTR_CHALLENGE);
        if(challenge == null) {
            throw new IllegalStateException("Auth challenge not send!");
        }
        session.removeAttribute(ATTR_CHALLENGE);

        List<byte[]> trustedMacs = CryptoUtilities.getTrustedCertMacs(challenge);
        for (byte[] mac : macs) {
            for (byte[] bytes : trustedMacs) {
                if (Arrays.equals(mac, bytes)) {
                    // authorized!
                    return;
                }
            }
        }

        throw new SecurityException("Not trusted!");
    }

    /**
     * Reads an unsigned-short length prefix in the range 0 to 65535, then that many bytes; this is
     * the reverse of writeBytes(DataOutputStream, byte[]).
     */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        return readBytes(in, length);
    }

    /**
     * Loops because one read may return fewer bytes than requested; a length of 0 returns an empty
     * array without reading.
     */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int count = 0; count != bytes.length; ) {
            int i = in.read(bytes, count, length - count);

            // stream ended before all requested bytes were read
            if (i == -1) {
                throw new IllegalStateException("End of stream reached!");
            }
            count += i;
        }
        return bytes;
    }

    public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        // The length must fit the unsigned 16-bit prefix: 65535 bytes pass, 65536 are rejected.
        if (bytes.length > 0xffff) {
            throw new IllegalArgumentException("Illegal data length: " + bytes.length);
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static void writeBytes(HttpServletResponse response, byte[] bytes) throws IOException {
        OutputStream out = response.getOutputStream();
        try {
            response.setContentType(CONTENT_TYPE);
            response.setContentLength(bytes.length);
            out.write(bytes);
        } finally {
            IoUtil.safeClose(out);
        }
    }

    /**
     * The CRC32 value is an unsigned 32-bit number held in a long, which is compared directly with
     * the long sent by the client.
     */
    private static long getCrc(byte[] buffer) {
        CRC32 crc = new CRC32();
        crc.update(buffer);
        return crc.getValue();
    }

    /**
     * Thread that hands its UploadInputStream to ServerManager.uploadUpdateFile, which consumes
     * chunks pushed by request threads. When the call ends, _running turns false, and a failure is
     * kept in _ioException for the next isRunning caller.
     */
    private static class UpdateFileUploader extends Thread {
        private final ServerManager _serverManager;
        private final String _path;
        private final UploadInputStream _uploadInputStream;
        private long _lastUsed;
        /**
         * Volatile because the upload thread writes these fields and request threads read them.
         */
        private volatile boolean _running;
        private volatile IOException _ioException;

        UpdateFileUploader(ServerManager serverManager, String path, long length, String remoteAddr) {
            super("UploadUpdateFile-" + remoteAddr + '-' + path);
            // As a daemon thread, a stalled upload does not keep the JVM alive.
            setDaemon(true);
            _serverManager = serverManager;
            _path = path;
            _running = true;
            _uploadInputStream = new UploadInputStream(length);
            touch();
        }

        public void addChunk(byte[] chunk) {
            _uploadInputStream.addChunk(chunk);
            touch();
        }

        /**
         * A stored failure takes precedence over the running flag, and every status check also
         * counts as activity for the timeout.
         */
        public boolean isRunning() throws IOException {
            if(_ioException != null) {
                throw _ioException;
            }
            touch();
            return _running;
        }

        private void touch() {
            _lastUsed = System.currentTimeMillis();
        }

        public long getLastUsed() {
            return _lastUsed;
        }

        @Override
        public void run() {
            try {
                _serverManager.uploadUpdateFile(_uploadInputStream, _path);
            } catch(IOException e) {
               _ioException = e;
            } catch (Throwable t) {
                // Failures other than IOException are wrapped, with the original as cause, so that
                // isRunning throws a single exception type.
                _ioException = new IOException("Upload file error - " + t);
                _ioException.initCause(t);
            } finally {
                // Closing ends the stream and drops queued chunks before the thread reports itself
                // as no longer running.
                IoUtil.safeClose(_uploadInputStream);
                _running = false;
            }
        }
    }

    /**
     * InputStream fed by a queue of byte-array chunks. End of stream comes once the declared
     * length has been read or after close, and until then reads block in take() waiting for the
     * next chunk.
     */
    private static class UploadInputStream extends InputStream {
        private final LinkedBlockingQueue<byte[]> _chunks;
        private final long _length;
        private long _byteCounter;
        private boolean _closed;
        private byte[] _currentChunk;
        private int _chunkIndex;

        UploadInputStream(long length) {
            _chunks = new LinkedBlockingQueue<byte[]>();
            _length = length;
            _byteCounter = 0;
            _closed = false;
            _currentChunk = null;
            _chunkIndex = 0;
        }

        /**
         * The queue is created without a capacity bound, so put returns at once and chunks are
         * read in the order they arrived.
         */
        public void addChunk(byte[] chunk) {
            try {
                _chunks.put(chunk);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int read() throws IOException {
            // For example, with length 10 and chunks of 6 and 4 bytes, single-byte reads return
            // ten bytes and then -1, because _byteCounter has reached 10.
            if(checkEos()) {
                return -1;
            }
            checkLoadChunk();
            _byteCounter++;
            return _currentChunk[_chunkIndex++] & 0xFF;
        }

        @Override
        public int read(byte[] bytes) throws IOException {
            return read(bytes, 0, bytes.length);
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if(checkEos()) {
                return -1;
            }
            checkLoadChunk();

            // Never reads across a chunk boundary, so callers must loop. For example, with a
            // 6-byte chunk of which 4 bytes are consumed, a request for 100 bytes returns 2.
            int i = Math.min(length, _currentChunk.length - _chunkIndex);
            System.arraycopy(_currentChunk, _chunkIndex, bytes, offset, i);
            _chunkIndex += i;
            _byteCounter += i;

            return i;
        }

        private boolean checkEos() {
            // A declared length of 0 makes the stream empty from the start.
            return _closed || (_byteCounter >= _length);
        }

        private void checkLoadChunk() {
            // Takes a new chunk only when none is loaded or the current one is used up. An
            // interrupt while waiting becomes an IllegalStateException, which the upload thread
            // records as its failure.
            if(_currentChunk == null || _chunkIndex >= _currentChunk.length) {
                try {
                    _currentChunk = _chunks.take();
                    _chunkIndex = 0;
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Setting the flag makes later reads return -1, and clearing the queue releases the
            // chunks still waiting.
            super.close();
            _closed = true;
            _chunks.clear();
        }
    }
}
