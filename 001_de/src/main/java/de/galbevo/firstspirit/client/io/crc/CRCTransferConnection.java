/*
 * Client for a remote file store reached over HTTP POST. connect() runs a challenge/login exchange
 * and derives a session key from the server's challenge and the password. Each later operation
 * serializes an action name and its arguments with an ObjectOutputStream over an Arcfour cipher
 * stream. That cipher is keyed from a fresh nonce and the session key, and the encrypted bytes are
 * buffered into a request entity sent with the nonce in an X-CrcNonce header. Replies are
 * decrypted with a key built from the nonce in the reply's own X-CrcNonce header. Operations
 * therefore depend on connect() having stored a session key, and the single HttpRequester keeps
 * cookies across calls until disconnect() clears them.
 */
package de.galbevo.firstspirit.client.io.crc;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.ArcfourInputStream;
import de.galbevo.common.crypto.ArcfourOutputStream;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.service.permission.Priority;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;

/**
 * Perform directory list, file download or upload, delete, etc.
 * <br/>
 * It stores url, user, and password, and keeps the session key.
 */
public class CRCTransferConnection {
    /**
     * Fallback value for both connect and socket timeout, used whenever the caller passes zero or
     * a negative timeout.
     */
    private static final int TIMEOUT = 90000; // Default timeout 90s
    /**
     * Passed to Logging.logError as the logging source.
     */
    private static final Class<?> LOGGER = CRCTransferConnection.class;

    private final String _url;
    private final String _login;
    private final String _password;
    private final HttpRequester _requester;
    /**
     * Set true only after the server answers the login step with "ok", and reset to false by
     * disconnect().
     */
    private boolean _connected;
    /**
     * Derived in connect() from the challenge's auth id and the password, and mixed with each
     * nonce to key request and reply ciphers. It is null until the first successful connect and is
     * not cleared by disconnect().
     */
    private byte[] _sessionKey;
    /**
     * Cached answer of isAccessControlDbActive(); null means the server has not been asked yet.
     */
    private Boolean _accessControlDb;

    /**
     * Create a HttpRequester.
     *
     * @param url   The servers url
     * @param login The user name
     * @param password The password
     */
    public CRCTransferConnection(String url, String login, String password) {
        // Uses the default timeout, no proxy, and no proxy credentials; the port -1 is only a
        // placeholder since no proxy host is given.
        this(url, login, password, TIMEOUT, false, null, -1, null, null);
    }

    /**
     * Create a HttpRequester with proxy host/port and proxy login/password.
     *
     * @param url         The servers url
     * @param login       The user name
     * @param password    The password
     * @param timeout     The connect and read timeout
     * @param useProxy    Should a proxy be used?
     * @param proxyHost   Proxy host or IP
     * @param proxyPort   Proxy port
     * @param proxyLogin  Proxy login
     * @param proxyPassword Proxy password
     */
    public CRCTransferConnection(String url, String login, String password, long timeout, boolean useProxy, String proxyHost, int proxyPort, String proxyLogin, String proxyPassword) {
        _url = url;
        _login = login;
        _password = password;
        // A long above Integer.MAX_VALUE wraps on this cast. For example, 3000000000 becomes
        // -1294967296 and then falls back to TIMEOUT.
        int to = (int) timeout;
        if (to <= 0) {
            to = TIMEOUT;
        }

        // The same value is applied to connect and socket timeouts below.
        HttpRequester.Builder builder = HttpRequester.Builder.pooling(20);
        builder.setConnectTimeout(to);
        builder.setSocketTimeout(to);
        // The requester keeps cookies between calls; disconnect() clears them.
        builder.setCookieSpec("easy");
        // A proxy is configured only when it is requested and a host is given; useProxy with a
        // null host sends requests directly.
        if (useProxy && proxyHost != null) {
            builder.setProxy(proxyHost, proxyPort);
        }

        _requester = builder.build();

        // Proxy credentials are registered whenever both login and password are non-null,
        // independent of useProxy, scoped to proxyHost and proxyPort.
        if (proxyLogin != null && proxyPassword != null) {
            _requester.setAuth(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyLogin, proxyPassword));
        }
    }

    /**
     * Two POSTs: the first fetches a challenge for the user, and the second sends a response
     * computed from that challenge and the password. The password itself is never sent. An
     * existing connection is logged out first, so calling connect twice starts a fresh session.
     */
    public void connect() throws IOException {
        if (isConnected()) {
            disconnect();
        }

        HttpResponse response = null;
        try {
            URIBuilder uri = new URIBuilder(_url);
            uri.setParameter("action", "challenge");
            uri.setParameter("user", _login);

            response = _requester.execute(Request.Post(uri.build()));
            checkHttpState(response, "Connect error");
            final String challenge = response.contentToString().trim();

            // The auth id is extracted before the first response is closed, because the session
            // key later depends on it.
            final long authId = CRCUtil.getAuthId(challenge);
            // Closed explicitly because the variable is reused for the login response; the finally
            // block only closes whichever response is held last.
            IoUtil.safeClose(response);

            // Drops the user and challenge action, so the login request carries only action=login
            // and the computed response.
            uri.clearParameters();
            uri.setParameter("action", "login");
            uri.setParameter("response", CRCUtil.getAuthResponse(challenge, _password));

            response = _requester.execute(Request.Post(uri.build()));
            checkHttpState(response, "Login error");
            final String res = response.contentToString().trim();

            // The trimmed body must be exactly "ok". Any other text raises IllegalStateException,
            // not IOException, and leaves _connected false.
            if (!"ok".equals(res)) {
                throw new IllegalStateException("Wrong server response: " + response);
            }

            // The key and the connected flag are set only after a successful login.
            _sessionKey = CRCUtil.getSessionKey(authId, _password);
            _connected = true;
        } catch (URISyntaxException e) {
            // A malformed server URL surfaces as an unchecked exception rather than an
            // IOException.
            throw new IllegalStateException(e);
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Logout failures other than a bad URL are only logged, so the cookies, idle connections and
     * connected flag below are reset even when the server cannot be reached.
     */
    public void disconnect() {
        HttpResponse response = null;
        try {
            URIBuilder uri = new URIBuilder(_url);
            uri.setParameter("action", "logout");
            response = _requester.execute(Request.Post(uri.build()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            Logging.logError("Disconnect error - " +  e, e, LOGGER, false);
        } finally {
            IoUtil.safeClose(response);
        }

        _requester.clearCookies();
        _requester.closeIdleConnections();
        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Request body layout: action as UTF, then each string argument as UTF in order. With no
     * strings, as in ping(), only the action is sent.
     */
    private Request transferCall(String action, String... strings) throws IOException {
        final long nonce = CRCUtil.getNextNonce();

        BufferedRequestEntity buffer = new BufferedRequestEntity();
        ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, _sessionKey), buffer));
        oout.writeUTF(action);
        for (String s : strings) {
            oout.writeUTF(s);
        }
        // Closing drains the object stream's block data through the cipher into the buffer;
        // without it the buffer could hold an incomplete body.
        oout.close();

        // The nonce travels in clear in the header so the receiver can rebuild the same
        // per-request key.
        return Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(buffer);
    }

    /**
     * Same as the varargs variant, but the body is action, one UTF string and one long; used by
     * touch().
     */
    private Request transferCall(String action, String stringParam, long longParam) throws IOException {
        final long nonce = CRCUtil.getNextNonce();

        BufferedRequestEntity buffer = new BufferedRequestEntity();
        ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, _sessionKey), buffer));
        oout.writeUTF(action);
        oout.writeUTF(stringParam);
        oout.writeLong(longParam);
        oout.close();

        return Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(buffer);
    }

    /**
     * Builds the decrypting object stream for a reply, keyed from the nonce the server put in the
     * reply header, not the one sent. A missing header raises IllegalStateException and a
     * non-numeric one raises NumberFormatException.
     */
    private ObjectInputStream readCall(HttpResponse response) throws IOException {
        Header header = response.getFirstHeader("X-CrcNonce");
        if (header == null) {
            throw new IllegalStateException("Nonce header null!");
        }
        final long nonce = Long.parseLong(header.getValue());

        ObjectInputStream oin = new ObjectInputStream(new ArcfourInputStream(CRCUtil.getRequestKey(nonce, _sessionKey), response.contentToStream()));

        return oin;
    }

    /**
     * The reply holds an int count followed by that many CRCFile objects; a count of 0 yields an
     * empty list. The HTTP response is closed in every case by the finally block.
     */
    public List<CRCFile> list(String dir) throws IOException {
        Request post = transferCall("list", dir);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Error listing files '" + dir + '\'');

            ObjectInputStream oin = readCall(response);

            int count = oin.readInt();
            List<CRCFile> result = new ArrayList<CRCFile>(count);
            for (int i = 0; i < count; i++) {
                result.add((CRCFile) oin.readObject());
            }

            oin.close();
            return result;
        } catch (ClassNotFoundException e) {
            // Deserialization of an unknown class is rethrown as IOException, keeping the original
            // as cause.
            IOException ioex = new IOException("Class not found: " + e.getMessage());
            ioex.initCause(e);
            throw ioex;
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Sends action "list2" with the directory, the number of local names and each name as UTF. The
     * body is built inline because transferCall cannot encode the count. The reply has the same
     * count-then-objects layout as list(String).
     */
    public List<CRCFile> list(String dir, Collection<String> localFileNames) throws IOException {
        final long nonce = CRCUtil.getNextNonce();

        BufferedRequestEntity buffer = new BufferedRequestEntity();
        ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, _sessionKey), buffer));
        oout.writeUTF("list2");
        oout.writeUTF(dir);
        oout.writeInt(localFileNames.size());
        for (String fileName : localFileNames) {
            oout.writeUTF(fileName);
        }
        oout.close();

        HttpResponse response = null;
        try {
            Request request = Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(buffer);
            response = _requester.execute(request);
            checkHttpState(response, "Error listing files '" + dir + '\'');

            ObjectInputStream oin = readCall(response);

            int count = oin.readInt();
            List<CRCFile> result = new ArrayList<CRCFile>(count);
            for (int i = 0; i < count; i++) {
                result.add((CRCFile) oin.readObject());
            }

            oin.close();
            return result;
        } catch (ClassNotFoundException e) {
            IOException ioex = new IOException("Class not found: " + e.getMessage());
            ioex.initCause(e);
            throw ioex;
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Reply is a single serialized CRCFile.
     */
    public CRCFile getFile(String path) throws IOException {
        Request post = transferCall("getFile", path);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Error getting file '" + path + '\'');

            ObjectInputStream oin = readCall(response);

            CRCFile file = (CRCFile) oin.readObject();

            oin.close();
            return file;
        } catch (ClassNotFoundException e) {
            IOException ioex = new IOException("Class not found: " + e.getMessage());
            ioex.initCause(e);
            throw ioex;
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Only the HTTP status is checked; the reply body is never decrypted.
     */
    public void delete(String path) throws IOException {
        Request post = transferCall("delete", path);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Error deleting file '" + path + '\'');
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Reply is one boolean.
     */
    public boolean exists(String path) throws IOException {
        Request post = transferCall("exists", path);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "File exists call error '" + path + '\'');

            ObjectInputStream oin = readCall(response);

            boolean result = oin.readBoolean();

            oin.close();

            return result;
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Uses the string-plus-long variant of transferCall, so time is sent as a long after the path.
     */
    public void touch(String path, long time) throws IOException {
        Request post = transferCall("touch", path, time);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Touch file error");
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Returns true only when the server's int is exactly 1; any other number gives false. A non-OK
     * status throws instead.
     */
    public boolean ping() throws IOException {
        Request post = transferCall("ping");

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Ping error");

            ObjectInputStream oin = readCall(response);

            int result = oin.readInt();

            oin.close();

            return result == 1;

        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Arguments are sent in order old name, then new name; only the HTTP status is checked.
     */
    public void rename(String oldName, String newName) throws IOException {
        Request post = transferCall("rename", oldName, newName);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Error renaming file '" + oldName + "' to '" + newName + '\'');
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Sends action "switch" with both directories in argument order; only the HTTP status is
     * checked.
     */
    public void switchDir(String oldDir, String newDir) throws IOException {
        Request post = transferCall("switch", oldDir, newDir);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Error switching directories '" + oldDir + "' and '" + newDir + '\'');
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Sends action "mkdir"; success is judged only by the HTTP status.
     */
    public void mkDir(String dir) throws IOException {
        Request post = transferCall("mkdir", dir);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "Error creating directory '" + dir + '\'');
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * On success the response is left open and the returned stream reads from it. The reply starts
     * with a long length, and the returned stream is built from that length over the decrypting
     * stream. If anything fails before the return, the ok flag lets the finally block close the
     * response.
     */
    public InputStream download(String path) throws IOException {
        Request post = transferCall("download", path);

        HttpResponse response = _requester.execute(post);
        boolean ok = false;
        try {
            checkHttpState(response, "Error downloading file '" + path + '\'');

            ObjectInputStream oin = readCall(response);

            long length = oin.readLong();

            InputStream result = new FixedLengthInputStream(length, oin);
            ok = true;
            return result;
        } finally {
            if (!ok) {
                IoUtil.safeClose(response);
            }
        }
    }

    /**
     * FileUploadEntity encrypts and buffers the whole input during construction, before the
     * request is executed. Large files are therefore fully buffered first, and in is consumed even
     * if the POST later fails.
     */
    public void upload(String path, InputStream in) throws IOException {
        final long nonce = CRCUtil.getNextNonce();
        Request request = Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(new FileUploadEntity(nonce, getSessionKey(), path, false, in));

        HttpResponse response = null;
        try {
            response = _requester.execute(request);
            checkHttpState(response, "Error uploading file '" + path + '\'');
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Identical to upload() except the append flag is true, so the server is asked to extend the
     * file.
     */
    public void append(String path, InputStream in) throws IOException {
        final long nonce = CRCUtil.getNextNonce();
        Request request = Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(new FileUploadEntity(nonce, getSessionKey(), path, true, in));

        HttpResponse response = null;
        try {
            response = _requester.execute(request);
            checkHttpState(response, "Error appending file '" + path + '\'');
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Asks the server once per connection object and caches the answer, including across
     * reconnects. An empty or truncated reply (EOFException) counts as false. Other IOExceptions
     * leave the cache null, so the next call asks again.
     */
    public boolean isAccessControlDbActive() throws IOException {
        if (_accessControlDb == null) {
            Request post = transferCall("AclAvail");
            HttpResponse response = null;
            try {
                response = _requester.execute(post);
                checkHttpState(response, "AclAvail error");

                ObjectInputStream oin = readCall(response);
                _accessControlDb = oin.readBoolean();
                oin.close();
            } catch (EOFException e) {
                _accessControlDb = Boolean.FALSE;
            } finally {
                IoUtil.safeClose(response);
            }
        }
        // Auto-unboxed; the field is non-null here because both branches above assign it.
        return _accessControlDb;
    }

    /**
     * The document is sent with writeObject rather than writeUTF, so the server must read it as an
     * object. priority, activities and permissions are serialized as objects and must be
     * serializable. The reply is a single long.
     */
    public long createAcl(String document, Priority priority, List<String> activities, Map<String, ? extends Activity> permissions) throws IOException {
        final long nonce = CRCUtil.getNextNonce();

        BufferedRequestEntity buffer = new BufferedRequestEntity();
        ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, _sessionKey), buffer));
        oout.writeUTF("AclCreateAcl");
        oout.writeObject(document);
        oout.writeObject(priority);
        oout.writeObject(activities);
        oout.writeObject(permissions);
        oout.close();

        Request request = Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(buffer);

        HttpResponse response = null;
        try {
            response = _requester.execute(request);
            checkHttpState(response, "AclCreateAcl error");

            ObjectInputStream oin = readCall(response);
            long result = oin.readLong();
            oin.close();
            return result;
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Body is the entry count followed, per entry, by nine values in fixed order. The path goes
     * through writeUTF and so must be non-null. Element uid and tag use writeObject and may be
     * null. Only the HTTP status of the reply is checked.
     */
    public void setAclFiles(List<AclFileInfo> fileInfos) throws IOException {
        final long nonce = CRCUtil.getNextNonce();

        BufferedRequestEntity buffer = new BufferedRequestEntity();
        ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, _sessionKey), buffer));
        oout.writeUTF("AclSetFile");
        oout.writeInt(fileInfos.size());
        for (AclFileInfo info : fileInfos) {
            oout.writeUTF(info.getPath());
            oout.writeLong(info.getElementId());
            oout.writeObject(info.getElementUid());
            oout.writeObject(info.getElementTag());
            oout.writeLong(info.getLength());
            oout.writeLong(info.getLastModified());
            oout.writeLong(info.getCrc32());
            oout.writeLong(info.getAcl());
            oout.writeLong(info.getLastUsed());
        }
        oout.close();

        Request request = Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(buffer);

        HttpResponse response = null;
        try {
            response = _requester.execute(request);
            checkHttpState(response, "AclCreateFile error");
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Reply is one boolean read after decryption.
     */
    public boolean existsAclFile(String path) throws IOException {
        Request post = transferCall("AclFileExists", path);

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "AclFileExists error");

            ObjectInputStream oin = readCall(response);

            boolean result = oin.readBoolean();

            oin.close();
            return result;
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * The directory is written as an object and the time as a long; only the HTTP status is
     * checked.
     */
    public void deleteOldAclFiles(String dir, long time) throws IOException {
        final long nonce = CRCUtil.getNextNonce();

        BufferedRequestEntity buffer = new BufferedRequestEntity();
        ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, _sessionKey), buffer));
        oout.writeUTF("DeleteOldAclFiles");
        oout.writeObject(dir);
        oout.writeLong(time);
        oout.close();

        Request request = Request.Post(_url).setHeader("X-CrcNonce", String.valueOf(nonce)).body(buffer);

        HttpResponse response = null;
        try {
            response = _requester.execute(request);
            checkHttpState(response, "DeleteOldAclFiles error");
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Failures of the request or its status are logged and swallowed, so callers see no error from
     * the server. An IOException while building the request in transferCall still propagates,
     * since that call is outside the try.
     */
    public void deleteUnusedAcls() throws IOException {
        Request post = transferCall("DeleteUnusedAcls");

        HttpResponse response = null;
        try {
            response = _requester.execute(post);
            checkHttpState(response, "DeleteUnusedAcls error");
        } catch (IOException e) {
            Logging.logError("Unable to delete unused acl entries - " + e, e, LOGGER, false);
        } finally {
            IoUtil.safeClose(response);
        }
    }

    /**
     * Builds messages such as "Ping error, Not Found (404)" from the caller's text, the reason
     * phrase and the status code.
     */
    private static void checkHttpState(final HttpResponse response, final String errorMessage) throws IOException {
        if (!response.isStatusOk()) {
            throw new IOException(errorMessage + ", " + response.getReasonPhrase() + " (" + response.getStatusCode() + ')');
        }
    }

    /**
     * Returns the stored array itself, not a copy; null before the first successful connect.
     */
    byte[] getSessionKey() {
        return _sessionKey;
    }

    /**
     * Serves as both the OutputStream the cipher writes into and the HttpEntity that is sent.
     * Bytes collect in a FileBufferedOutputStream, so the content length is known before sending.
     * Because isRepeatable is false, a request built on it cannot be resent.
     */
    private static class BufferedRequestEntity extends OutputStream implements HttpEntity {
        private final FileBufferedOutputStream _buffer = new FileBufferedOutputStream();

        public void write(int b) throws IOException {
            _buffer.write(b);
        }

        public void write(byte[] bytes) throws IOException {
            _buffer.write(bytes);
        }

        public void write(byte[] bytes, int offset, int length) throws IOException {
            _buffer.write(bytes, offset, length);
        }

        /**
         * Closes the inner buffer; callers close their object stream before the entity is sent.
         */
        public void close() throws IOException {
            _buffer.close();
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public boolean isChunked() {
            return false;
        }

        /**
         * Taken from the buffer, so the request carries a fixed Content-Length (isChunked is
         * false).
         */
        public long getContentLength() {
            return _buffer.getLength();
        }

        @Override
        public Header getContentType() {
            return new BasicHeader("Content-Type", "application/octet-stream");
        }

        @Override
        public Header getContentEncoding() {
            return null;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return _buffer.getInputStream();
        }

        /**
         * Copies the buffered bytes to the connection and then closes both the target stream and
         * the buffer, even on failure. The entity can therefore be written once.
         */
        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            try {
                _buffer.writeBack(outputStream);
            } finally {
                IoUtil.safeClose(new Closeable[]{outputStream, _buffer});
            }
        }

        @Override
        public boolean isStreaming() {
            return true;
        }

        /**
         * Clears the buffered bytes.
         */
        public void consumeContent() throws IOException {
            _buffer.reset();
        }
    }

    /**
     * Upload body layout: action "upload", path, append flag, then the file bytes. All of it is
     * written through one cipher stream into this entity.
     */
    private static class FileUploadEntity extends BufferedRequestEntity {
        FileUploadEntity(long nonce, byte[] sessionKey, String path, boolean append, InputStream fileData) throws IOException {
            super();

            ObjectOutputStream oout = new ObjectOutputStream(new ArcfourOutputStream(CRCUtil.getRequestKey(nonce, sessionKey), this));
            oout.writeUTF("upload");
            oout.writeUTF(path);
            oout.writeBoolean(append);
            // Flushed so the header values are pushed through the cipher into the buffer before
            // the raw file bytes follow on the same object stream.
            oout.flush();

            IoUtil.copyStream(fileData, oout);
        }
    }

    /**
     * Immutable record for setAclFiles; its getters are written to the request in the order the
     * fields are declared.
     */
    public static final class AclFileInfo implements Serializable {

        /**
         * A fixed version id, kept constant so serialized instances stay compatible.
         */
        private static final long serialVersionUID = -1L;

        private final String _path;
        private final long _elementId;
        private final String _elementUid;
        private final String _elementTag;
        private final long _length;
        private final long _lastModified;
        private final long _crc32;
        private final long _acl;
        private final long _lastUsed;

        public AclFileInfo(String path, long elementId, String elementUid, String elementTag, long length, long lastModified, long crc32, long acl, long lastUsed) {
            _path = path;
            _elementId = elementId;
            _elementUid = elementUid;
            _elementTag = elementTag;
            _length = length;
            _lastModified = lastModified;
            _crc32 = crc32;
            _acl = acl;
            _lastUsed = lastUsed;
        }

        public String getPath() {
            return _path;
        }

        public long getElementId() {
            return _elementId;
        }

        public String getElementUid() {
            return _elementUid;
        }

        public String getElementTag() {
            return _elementTag;
        }

        public long getLength() {
            return _length;
        }

        public long getLastModified() {
            return _lastModified;
        }

        public long getCrc32() {
            return _crc32;
        }

        public long getAcl() {
            return _acl;
        }

        public long getLastUsed() {
            return _lastUsed;
        }
    }
}
