package de.galbevo.firstspirit.admin;

import de.galbevo.common.StringUtil;
import de.galbevo.common.crypto.ArcfourInputStream;
import de.galbevo.common.crypto.ArcfourOutputStream;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.DiffieHellman;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.io.servlet.UpdateServlet;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * This class performs the client side of the update process.
 * <p/>
 * This class should be used like this:
 * <pre>
 *     final UpdateClient client = new UpdateClient(url, username, password);
 *     client.connect();
 *     // Now we are authenticated
 *     client.uploadUpdateFile(jarStream, "demo.jar", length);
 *     client.updateServer();
 *     client.disconnect();    // Optional, closing an UpdateClient disconnects automatically
 * </pre>
 */
public class UpdateClient implements Closeable {

	// Max protocol version that this client supports
	public static final int PROTOCOL_VERSION = 3;

	public static final boolean DEBUG = "DEBUG".equalsIgnoreCase(System.getProperty("clientlogging"));

	public static final byte CALL_PING      = (byte) 0;
	public static final byte CALL_CHALLENGE = (byte) 1;
	public static final byte CALL_AUTHORIZE = (byte) 2;
	public static final byte CALL_USER      = (byte) 3;
	public static final byte CALL_UPDATE    = (byte) 4;

	public static final String METHOD_UPDATE_SERVER                = "UpdateServer";
	public static final String METHOD_UPDATE_SERVER_TIME           = "UpdateServerTime";
	public static final String METHOD_CLEAR_UPDATE_DIR             = "ClearUpdateDir";
	public static final String METHOD_UPLOAD_UPDATE_FILE_START     = "UploadUpdateFileStart";
	public static final String METHOD_UPLOAD_UPDATE_FILE_CHUNK     = "UploadUpdateFileChunk";
	public static final String METHOD_UPLOAD_UPDATE_FILE_END       = "UploadUpdateFileEnd";
	public static final String METHOD_UPLOAD_UPDATE_FILE_ABORT     = "UploadUpdateFileAbort";
	public static final String METHOD_CLOSE                        = "Close";
	public static final String METHOD_V1_SERVER_INFORMATION        = "ServerINFORMATION";
	public static final String METHOD_SERVER_INFORMATION           = "ServerInformation";
	public static final String METHOD_MESSAGE                      = "Message";

	public static final String UPLOAD_UPDATE_FILE_OK   = "ok";
	public static final String UPLOAD_UPDATE_FILE_DONE = "done";
	public static final int UPLOAD_CHUNK_MAX_RETRY_COUNT = 2;
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	public static final long UPLOAD_END_TIMEOUT = 15 * 60 * 1000;    // 15 min

	public static final String CONTENT_TYPE = "application/octet-stream";

	// Encryption
	public static final int IV_LENGTH = 16;
	/**
	 * 5 * 1024 * 1024 = 5242880 bytes, so a chunk length always fits in an int.
	 */
	public static final int CHUNK_SIZE = 5 * 1024 * 1024;  // 5 MB

	private final String _url;
	private final String _userName;
	private final char[] _userPassword;
	private final String _proxyHost;
	private final int _proxyPort;

	private HttpRequester _requester;
	private boolean _connected;

	private DiffieHellman _diffieHellman;
	private BigInteger _serverPublicKey;
	private int _protocolVersion;

	public UpdateClient(final String url, final String userName, final char[] userPassword) {
		this(url, userName, userPassword, null, -1);
	}

	public UpdateClient(final String url, final String userName, final char[] userPassword, final String proxyHost, final int proxyPort) {
		_url = url;
		_userName = userName;
		_userPassword = userPassword;
		_proxyHost = proxyHost;
		_proxyPort = proxyPort;
		_protocolVersion = -1;
	}

	/**
	 * Connects to the server and authenticates the user.
	 *
	 * @throws IOException               if the update server is not reachable or the communication fails
	 * @throws IllegalStateException     if the challenge format or protocol version is not supported
	 */
	public void connect() throws IOException {
		if (!_connected) {
			// Set before authorize() because call() rejects every request while _connected is
			// false. It also lets disconnect() release the requester later.
			_connected = true;
			final HttpRequester.Builder builder = HttpRequester.Builder.pooling(16)
				.setCookieSpec("easy")
				.setRedirectsEnabled(true)
				.setCircularRedirectsAllowed(true);
			// A proxy is used only when both host and port are given.
			if (_proxyHost != null && _proxyPort != -1) {
				builder.setProxy(_proxyHost, _proxyPort);
				builder.addAutoAuth(_proxyHost, _proxyPort, null);
			}
			_requester = builder.build();

			authorize();
		}
	}

	/**
	 * Requests an immediate update of the server.
	 */
	public void updateServer() throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_UPDATE_SERVER);
		IoUtil.safeClose(dout);

		call(CALL_UPDATE, true, false, bout.toByteArray());
	}

	/**
	 * Requests an update of the server at the given time.
	 *
	 * @param time  the time value sent to the server
	 */
	public void updateServer(final long time) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_UPDATE_SERVER_TIME);
		dout.writeLong(time);
		IoUtil.safeClose(dout);

		call(CALL_UPDATE, true, false, bout.toByteArray());
	}

	/**
	 * Cleans the {@code fs-update} directory of the FirstSpirit server.
	 */
	public void clearUpdateDir() throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_CLEAR_UPDATE_DIR);
		IoUtil.safeClose(dout);

		call(CALL_UPDATE, true, false, bout.toByteArray());
	}

	/**
	 * Writes a file to the {@code fs-update} directory.
	 *
	 * @param inputStream                  the {@code inputStream} with the content that has to be send to the server
	 * @param path                         the path (e.g. {@code project/demo/demo}) where the file should be uploaded
	 * @param length                       the size of the {@code inputStream}
	 * @throws IOException                 if there is an error reading from the stream or the upload failed
	 * @throws IllegalStateException       if the stream ends before {@code length} bytes were read
	 * @throws NullPointerException        if {@code inputStream} or {@code path} are null
	 */
	public void uploadUpdateFile(final InputStream inputStream, final String path, final long length) throws IOException {
		final long uploadId = startFileUpload(path, length);
		boolean uploadFinished = false;
		try {
			// transmit the file content in chunks
			long transferredBytes = 0;
			do {
				// Each chunk is min(5 MB, remaining bytes). For example, 12 MB is sent as 5, 5 and
				// 2 MB. Because of do-while, a length of 0 still sends one empty chunk.
				final byte[] chunk = readFromStream(inputStream, (int) Math.min(CHUNK_SIZE, length - transferredBytes));
				uploadFileChunk(uploadId, chunk);
				transferredBytes += chunk.length;
			} while (transferredBytes < length);

			// wait for the signature check to be done
			final long time = System.currentTimeMillis();
			// Polls every 1.5 s until the server answers "done". After 15 minutes it throws, and
			// the finally block then aborts the upload.
			do {
				sleep(1500);
				if (System.currentTimeMillis() - time > UPLOAD_END_TIMEOUT) {
					throw new IOException("Upload file error, timeout waiting for signature check");
				}
			} while (!endFileUpload(uploadId));

			uploadFinished = true;
		} finally {
			// if not done already, perform clean-up
			if (!uploadFinished) {
				abortFileUpload(uploadId);
			}
		}
	}

	/**
	 * Performs all necessary steps to start the upload of a file.
	 *
	 * @param path the path (e.g. {@code project/demo/demo}) where the file should be uploaded
	 * @param length the exact length of the file data that is to be transferred
	 * @return a upload id that is used for the following upload calls
	 */
	private long startFileUpload(final String path, final long length) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_UPLOAD_UPDATE_FILE_START);
		dout.writeUTF(path);
		dout.writeLong(length);
		IoUtil.safeClose(dout);

		final byte[] bytes = call(CALL_UPDATE, true, true, bout.toByteArray());
		assert bytes != null;
		final DataInputStream din = getResponseData(bytes);
		final long uploadId = din.readLong();
		IoUtil.safeClose(din);
		return uploadId;
	}

	/**
	 * Uploads a chunk of data for an previous initiated file upload. Will try to retransmit the chunk if the server does not accept it.
	 *
	 * @param uploadId the upload id which was returned by a previous {@link #startFileUpload} call
	 * @param chunk    the data chunk to upload
	 */
	private void uploadFileChunk(final long uploadId, final byte[] chunk) throws IOException {
		// The CRC is computed once and sent with every attempt, so the server can check the chunk.
		final long crc = getCrc(chunk);
		int retries = 0;

		do {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(bout);
			dout.writeUTF(METHOD_UPLOAD_UPDATE_FILE_CHUNK);
			dout.writeLong(uploadId);
			dout.writeInt(chunk.length);
			dout.writeLong(crc);
			dout.write(chunk);
			IoUtil.safeClose(dout);

			final byte[] bytes = call(CALL_UPDATE, true, true, bout.toByteArray());
			assert bytes != null;
			final DataInputStream din = getResponseData(bytes);
			final String response = din.readUTF();
			IoUtil.safeClose(din);
			if (response.equals(UPLOAD_UPDATE_FILE_OK)) {
				return;
			}
		} while (++retries <= UPLOAD_CHUNK_MAX_RETRY_COUNT);

		throw new IOException("Upload file error, max retry count reached");
	}

	/**
	 * Tries to finalize an upload process for which all data was send.
	 *
	 * @param uploadId    the upload id which was returned by a previous {@link #startFileUpload} call
	 * @return            a boolean indicating whether the server was able to finish the upload process
	 *                    (if not, the client may try later again by calling this method again)
	 */
	private boolean endFileUpload(final long uploadId) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_UPLOAD_UPDATE_FILE_END);
		dout.writeLong(uploadId);
		IoUtil.safeClose(dout);

		final byte[] bytes = call(CALL_UPDATE, true, true, bout.toByteArray());
		assert bytes != null;
		final DataInputStream din = getResponseData(bytes);
		final String response = din.readUTF();
		IoUtil.safeClose(din);
		return response.equals(UPLOAD_UPDATE_FILE_DONE);
	}

	/**
	 * Tells the server that the upload was aborted.
	 *
	 * @param uploadId the id which was returned by a previous {@link #startFileUpload(String, long)} call
	 */
	private void abortFileUpload(final long uploadId) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_UPLOAD_UPDATE_FILE_ABORT);
		dout.writeLong(uploadId);
		IoUtil.safeClose(dout);

		call(CALL_UPDATE, true, false, bout.toByteArray());
	}

	/**
	 * Queries the server for infos about the server itself.
	 *
	 * @return  the ServerInformation read from the response
	 */
	public ServerInformation getServerInformation() throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);

		// Protocol version 1 uses the old method name
		if (_protocolVersion == 1) {
			dout.writeUTF(METHOD_V1_SERVER_INFORMATION);
		} else {
			dout.writeUTF(METHOD_SERVER_INFORMATION);
		}
		IoUtil.safeClose(dout);

		final byte[] bytes = call(CALL_UPDATE, true, true, bout.toByteArray());
		assert bytes != null;
		final DataInputStream din = getResponseData(bytes);
		try {
			InetAddress inetAddress = null;
			// resolve the host of the url, failures leave the address unset
			try {
				// Any resolution failure, including a malformed URL, leaves the address null.
				inetAddress = InetAddress.getByName(new URI(_url).getHost());
			} catch (Throwable t) {
				// ignore
			}
			final ServerInformation serverInformation = ServerInformation.read(din, inetAddress);
			serverInformation.setInetAddress(inetAddress);
			return serverInformation;
		} finally {
			IoUtil.safeClose(din);
		}
	}

	/**
	 * Sends a message to the server.
	 *
	 * @param message  the message to be sent
	 */
	public void sendMessage(final String message) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(METHOD_MESSAGE);
		dout.writeUTF(message);
		IoUtil.safeClose(dout);

		call(CALL_UPDATE, true, false, bout.toByteArray());
	}

	/**
	 * Disconnects from the server.
	 */
	public void disconnect() {
		if (_connected) {
			try {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				final DataOutputStream dout = new DataOutputStream(bout);
				dout.writeUTF(METHOD_CLOSE);
				IoUtil.safeClose(dout);

				call(CALL_UPDATE, true, false, bout.toByteArray());
			} catch (final Throwable ignored) {
				// ignore this
			} finally {
				IoUtil.safeClose(_requester);
				_connected = false;
				_requester = null;
			}
		}
	}

	/**
	 * This method will check the connection to the update url.
	 *
	 * @return  {@code true} if the server is reachable
	 */
	public boolean isServerOnline() {
		try {
			final Request post = Request.Post(_url).body(new SimpleRequestEntity(CALL_PING, new byte[0]));
			HttpRequester requester = null;
			HttpResponse response = null;
			try {
				// Use a new requester to perform the ping when we are not connected
				if (_requester != null) {
					response = _requester.execute(post);
				} else {
					// Create new basic requester
					final HttpRequester.Builder builder = HttpRequester.Builder.basic();
					if (_proxyHost != null && _proxyPort != -1) {
						builder.setProxy(_proxyHost, _proxyPort);
						builder.addAutoAuth(_proxyHost, _proxyPort, null);
					}
					requester = builder.build();
					response = requester.execute(post);
				}
				checkHttpState(response);
				return true;
			} finally {
				// requester is non-null only when it was created here, so a ping never closes the
				// shared _requester.
				IoUtil.safeClose(response, requester);
			}
		} catch (Throwable t) {
			// Any failure, including a non-OK status or proxy error, is reported as offline.
			return false;
		}
	}

	@Override
	public void close() {
		disconnect();
	}

	private void authorize() throws IOException {
		try {
			// Request challenge
			final DataInputStream din = new DataInputStream(new ByteArrayInputStream(call(CALL_CHALLENGE, false, true, new byte[0])));
			final String authChallenge = din.readUTF();

			// Check challenge prefix (which encodes the protocol version)
			final int separatorIndex = authChallenge.indexOf('-');
			// The challenge must look like "V<version>-..."; for example, "V3-x" yields version 3.
			// Non-digits between 'V' and '-' make parseInt throw NumberFormatException.
			if (!authChallenge.startsWith("V") || separatorIndex == -1) {
				throw new IllegalStateException("Illegal challenge format: " + authChallenge);
			}
			final int protocolVersion = Integer.parseInt(authChallenge.substring(1, separatorIndex));
			// Only versions 1 and 3 are accepted; 2 and anything above PROTOCOL_VERSION are
			// rejected.
			if (protocolVersion == 1 || protocolVersion == 3) {
				_protocolVersion = protocolVersion;
			} else {
				throw new IllegalStateException("Illegal protocol version: " + protocolVersion + " (local: " + PROTOCOL_VERSION + ')');
			}

			// Retrieve DH parameters and create DH instance
			final BigInteger p = new BigInteger(UpdateServlet.readBytes(din));  // DH modulus
			final BigInteger g = new BigInteger(UpdateServlet.readBytes(din));  // DH base
			_serverPublicKey = new BigInteger(UpdateServlet.readBytes(din));    // Server DH public key
			_diffieHellman = new DiffieHellman(p, g);
			IoUtil.safeClose(din);

			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(bout);
			// Send MACs of the signer certificates
			final List<byte[]> certMACs = getCertMACs(authChallenge);
			// The count is written as a short before the MACs; no signers gives count 0.
			dout.writeShort(certMACs.size());
			for (final byte[] certMAC : certMACs) {
				UpdateServlet.writeBytes(dout, certMAC);
			}
			// Send client DH public key B
			UpdateServlet.writeBytes(dout, _diffieHellman.getPublicKey().toByteArray());
			IoUtil.safeClose(dout);

			// Sent unencrypted because no shared key exists until the server has the client public
			// key. Only after this call can the credentials go out with encrypt=true.
			call(CALL_AUTHORIZE, false, false, bout.toByteArray());

			// Provide user credentials (sent encrypted)
			final ByteArrayOutputStream credentialsBout = new ByteArrayOutputStream();
			final DataOutputStream credentialsDout = new DataOutputStream(credentialsBout);
			credentialsDout.writeUTF(_userName);
			credentialsDout.writeUTF(new String(_userPassword));
			IoUtil.safeClose(credentialsDout);

			call(CALL_USER, true, false, credentialsBout.toByteArray());
		} catch (final CertificateEncodingException e) {
			throw new IllegalStateException("Error getting certificates - " + e, e);
		}
	}

	/**
	 * @param callType        first byte in request
	 * @param encrypt         whether or not to send the data (requestData) encrypted
	 * @param readResponse    whether or not to retrieve the response and return it (or null otherwise)
	 * @param requestData     the body of the request (may be empty)
	 *
	 * @throws IOException                if not connected or something went wrong with the communication
	 */
	private byte[] call(final byte callType, final boolean encrypt, final boolean readResponse, final byte[] requestData) throws IOException {
		if (!_connected) {
			throw new IOException("Not connected!");
		}

		// Execute POST request
		final Request post = Request.Post(_url);
		if (encrypt) {
			post.body(new EncryptedRequestEntity(_diffieHellman, _serverPublicKey, callType, requestData));
		} else {
			post.body(new SimpleRequestEntity(callType, requestData));
		}

		HttpResponse response = null;
		final byte[] result;
		try {
			response = _requester.execute(post);
			checkHttpState(response);
			result = response.contentToBytes();
		} finally {
			IoUtil.safeClose(response);
		}

		// The body is always read, and discarded when readResponse is false.
		if (readResponse) {
			return result;
		} else {
			return null;
		}
	}

	private List<byte[]> getCertMACs(final String authChallenge) throws CertificateEncodingException, UnsupportedEncodingException {
		final List<byte[]> certMACs = new ArrayList<byte[]>();
		// Signers of the dev key class take precedence over those of this class.
		final Class<?> devKey = SystemSettings.getDevKey();
		final Object[] signers;
		if (devKey != null) {
			signers = devKey.getSigners();
		} else {
			signers = this.getClass().getSigners();
		}
		if (signers != null) {
			for (final Object signer : signers) {
				if (signer instanceof Certificate) {
					final HMAC hmac = HMAC.getHmacSHA(((Certificate) signer).getEncoded());
					certMACs.add(hmac.doFinal(authChallenge.getBytes("ASCII")));
				}
			}
		}
		return certMACs;
	}

	/**
	 * Returns the contents of the Response after decrypting it.
	 *
	 * @param encryptedData Contains IV and encrypted content
	 * @return Stream containing the decrypted content
	 */
	private DataInputStream getResponseData(final byte[] encryptedData) throws IOException {
		final ByteArrayInputStream bin = new ByteArrayInputStream(encryptedData);
		// Read IV
		final byte[] iv = UpdateServlet.readBytes(bin, IV_LENGTH);
		// Generate RC4 key
		final byte[] requestKey = HMAC.getHmacSHA(_diffieHellman.getSecretKey(_serverPublicKey).toByteArray()).doFinal(iv);
		// Get input stream with decryption enabled
		return new DataInputStream(new ArcfourInputStream(requestKey, bin));
	}

	private void checkHttpState(final HttpResponse response) throws IOException {
		// The message carries the status, reason, headers, URL and trimmed body for diagnosis.
		if (!response.isStatusOk()) {
			final StringBuilder message = new StringBuilder();
			message.append("Unexpected HTTP state: (").append(response.getStatusCode()).append(") ");
			message.append(response.getReasonPhrase()).append(", ");
			message.append(StringUtil.toStringWithDelimiter(" / ", (Object[]) response.getAllHeaders()));
			message.append(" - ").append(_url);
			final String body = response.contentToString();
			if (!body.isEmpty()) {
				message.append('\n').append(body.trim());
			}
			IoUtil.safeClose(response);
			throw new IOException(message.toString());
		}
	}

	private static long getCrc(final byte[] buffer) {
		final CRC32 crc = new CRC32();
		crc.update(buffer);
		return crc.getValue();
	}

	private static byte[] readFromStream(final InputStream in, final int size) throws IOException {
		final byte[] bytes = new byte[size];
		int offset = 0;
		do {
			final int len = in.read(bytes, offset, bytes.length - offset);
			// Short reads are looped until size bytes have been read. End of stream before that
			// throws IllegalStateException.
			if (len == -1) {
				throw new IllegalStateException("buffer underflow");
			}
			offset += len;
		} while (offset < bytes.length);
		return bytes;
	}

	private static void sleep(final long millis) {
		try {
			// An interrupt only ends the current wait early; the caller's polling loop continues.
			Thread.sleep(millis);
		} catch (final InterruptedException ignored) {}
	}

	/**
	 * Simple unencrypted HTTP Entity for transferring data.
	 */
	private static class SimpleRequestEntity extends AbstractHttpEntity {

		private final byte _callType;
		private final byte[] _requestData;

		SimpleRequestEntity(final byte callType, final byte[] requestData) {
			_callType = callType;
			_requestData = requestData;
			setContentType(CONTENT_TYPE);
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public long getContentLength() {
			// 1 call-type byte followed by the data; a ping with empty data has length 1.
			return 1 + _requestData.length;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream((int) getContentLength());
			writeTo(bout);
			return new ByteArrayInputStream(bout.toByteArray());
		}

		@Override
		public void writeTo(final OutputStream out) throws IOException {
			out.write(_callType);
			out.write(_requestData);
			out.flush();
		}
	}

	private static class EncryptedRequestEntity extends AbstractHttpEntity {

		private final DiffieHellman _diffieHellman;
		private final BigInteger _serverPublicKey;
		private final byte _callType;
		private final byte[] _requestData;

		EncryptedRequestEntity(final DiffieHellman diffieHellman, final BigInteger serverPublicKey, final byte callType, final byte[] requestData) {
			_diffieHellman = diffieHellman;
			_callType = callType;
			_requestData = requestData;
			_serverPublicKey = serverPublicKey;
			setContentType(CONTENT_TYPE);
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public long getContentLength() {
			// 1 call-type byte plus 16 IV bytes plus the data, since the stream cipher keeps
			// ciphertext length equal to plaintext length. For example, 100 data bytes give 117.
			return 1 + IV_LENGTH + _requestData.length;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream((int) getContentLength());
			writeTo(bout);
			return new ByteArrayInputStream(bout.toByteArray());
		}

		@Override
		public void writeTo(final OutputStream out) throws IOException {
			// Write call type in plain-text
			out.write(_callType);
			// Create random IV
			final byte[] iv = new byte[IV_LENGTH];
			// Every writeTo call draws a fresh IV, so each write yields a different key and
			// ciphertext of the same length.
			CryptoUtilities.getSecureRandom().nextBytes(iv);
			// Write IV in plain-text
			out.write(iv);
			// Generate RC4 key
			final byte[] requestKey = HMAC.getHmacSHA(_diffieHellman.getSecretKey(_serverPublicKey).toByteArray()).doFinal(iv);
			// Get output stream with encryption enabled
			final ArcfourOutputStream aout = new ArcfourOutputStream(requestKey, out);
			aout.write(_requestData);
			aout.flush();
		}
	}
}
