/*
 * Carries framed FSMessage traffic to a server over HTTP POST requests to a ClientIO servlet
 * instead of a plain socket. open() builds a single-connection HTTP requester, posts an 'o' call
 * whose response body becomes the connection id, obtains a ServerChannel, then starts run() as the
 * background loop. send() records each message's ids with a timestamp in _openCalls and queues it;
 * run() drains the queue into a GatheringBuffer, hands it with the channel to the current read
 * message, and passes completed messages to received(), which drops their open-call entry. close()
 * ends the server session with a 'c' call, and shutdown() wakes a waiting loop with a sentinel
 * message.
 */
package de.galbevo.firstspirit.client.nio.impl;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.client.nio.AbstractFSMessageIO;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.client.nio.FSHttpClient;
import de.galbevo.firstspirit.client.nio.ServerChannel;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.HttpClientCookieJar;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.nio.SocketUtil;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class FSHttpClientImpl extends AbstractFSMessageIO implements FSHttpClient, Runnable {
	private static final Class<?> LOGGER = FSHttpClientImpl.class;
	private static final int CONNECTION_TIMEOUT = 15_000;
	/**
	 * Milliseconds the loop waits on an empty queue before checking for replies again.
	 */
	private static final long POLL_CYCLE = 3_500L;
	/**
	 * Milliseconds after which an unanswered call is dropped from _openCalls; also the minimum gap
	 * between two cleanups.
	 */
	private static final long LONG_DURATION_CALL_LIMIT = 15_000L;
	/**
	 * Sentinel compared by identity in run(); it is never serialized or sent.
	 */
	private static final FSMessage SHUTDOWN_MESSAGE = FSMessage.create();
	/**
	 * Socket timeout in milliseconds; not final because the static block below may replace it.
	 */
	private static int HTTP_TIMEOUT = 60_000;

	private static final String DEFAULT_PROTOCOL = "http://";
	private static final int RETRY_COUNT = 3;
	private static final int RETRY_INTERVALL = 1_750;

	public static final ContentType CONTENT_TYPE = ContentType.create("application/octet-stream");
	static {
		// The property is given in seconds, so -DhttpTimeout=120 yields 120000 ms; a value that is
		// not an integer makes class initialization fail with NumberFormatException.
		if(System.getProperty("httpTimeout") != null) {
			final int httpTimeout = Integer.parseInt(System.getProperty("httpTimeout"));
			HTTP_TIMEOUT = httpTimeout * 1000;
			IOUtil.setTimeout(HTTP_TIMEOUT);
		}
	}
	private final String _baseUrl;
	private final Proxy _proxy;
	private final HttpClientCookieJar _cookies;
	private final BlockingQueue<FSMessage> _writeQueue;
	/**
	 * Per-request sequence number put into each URL in base 36; reset to 0 by close().
	 */
	private final AtomicLong _callCounter;
	/**
	 * Maps the ids of sent messages to their send time; while it is non-empty the loop keeps
	 * polling for replies instead of waiting on the queue.
	 */
	private final Map<FSMessageIds, Long> _openCalls;
	private ServerChannel _channel;
	private HttpRequester _httpRequester;
	/**
	 * "0" until the open call returns the server's id, and set back to "0" after disconnecting.
	 */
	private String _connectionId;
	/**
	 * A partly read incoming message kept across loop iterations until read() reports it complete.
	 */
	private FSMessage _readMessage;
	private long _lastCallCleanup;

	public FSHttpClientImpl(ClassLoader classLoader, String protocol, String host, int port, String servletZone, byte encryption, byte compression, Proxy proxy, Map<String, String> clientObjects) {
		super(classLoader, host, port, encryption, compression, clientObjects);
		if(protocol == null) {
			protocol = DEFAULT_PROTOCOL;
		} else if(!protocol.endsWith("://")) {
			protocol += "://";
		}
		if(servletZone == null) {
			servletZone = "/";
		} else {
			if(!servletZone.startsWith("/")) {
				servletZone = '/' + servletZone;
			}
			if(!servletZone.endsWith("/")) {
				servletZone += '/';
			}
		}
		_baseUrl = protocol + host + ':' + port + servletZone + "servlet/ClientIO";
		_proxy = proxy;
		_cookies = new HttpClientCookieJar(_baseUrl);
		_writeQueue = new LinkedBlockingQueue<>();
		_callCounter = new AtomicLong();
		_openCalls = new ConcurrentHashMap<>();
		_lastCallCleanup = System.currentTimeMillis();
		_connectionId = "0";
	}

	@Override
	public void open() throws IOException {
		// initClient must come first, since connectClient refuses to run without a requester.
		initClient();
		connectClient();
		super.open();
		execute(this); // write loop
	}

	@Override
	public void run() {
		Throwable t = null;
		FSMessage writeMessage = null;
		try {
			final GatheringBuffer writeBuffer = new GatheringBuffer();
			while(isOpen() && !Thread.currentThread().isInterrupted()) {
				int size = 0;
				// Waits on the queue only when nothing is buffered and no reply is pending;
				// otherwise it goes straight on to reading so pending replies get fetched.
				if(writeBuffer.isEmpty() && !hasRemainingRead()) {
					writeMessage = _writeQueue.poll(POLL_CYCLE, TimeUnit.MILLISECONDS);
					if(writeMessage == SHUTDOWN_MESSAGE) {
						break;
					}
					if(writeMessage != null) {
						final ByteBuffer buffer = writeMessage.toByteBuffer();
						size += buffer.remaining();
						writeBuffer.add(buffer);
					}
				}
				// gather further queued messages up to 5 MB per request
				while(size < 5_242_880L) {
					// Non-blocking poll that batches further queued messages until about 5 MiB are
					// gathered.
					writeMessage = _writeQueue.poll();
					if(writeMessage == null) {
						break;
					}
					if(writeMessage == SHUTDOWN_MESSAGE) {
						// A shutdown seen mid-batch returns at once; gathered buffers are not
						// sent, but the finally block still runs.
						return;
					}
					final ByteBuffer buffer = writeMessage.toByteBuffer();
					size += buffer.remaining();
					writeBuffer.add(buffer);
				}
				// Cleared so a later failure is not blamed on a message that is already buffered.
				writeMessage = null;
				if(_readMessage == null) {
					_readMessage = FSMessage.create();
				}
				// read returns true only once a whole message is available; a partial message
				// stays in _readMessage.
				if(_readMessage.read(writeBuffer, _channel)) {
					received(_readMessage);
					_readMessage = null;
				}
				cleanupCalls();
			}
		} catch(ClosedIOException e) {
			/* The FSMessageIO is closed,
			 * it is not neccessary to log any information.
			 */
		} catch(SocketTimeoutException e) {
			Logging.logError("FSHttpClient IO timeout - " + e, LOGGER, false);
			t = e;
		} catch(InterruptedException | InterruptedIOException e) {
			Thread.currentThread().interrupt(); //interrupted, close stream
			Logging.logDebug("FSHttpClient interrupted IO - " + e, LOGGER);
			t = e;
		} catch(Throwable e) {
			Logging.logError("FSHttpClient error - " + e, LOGGER, false);
			t = e;
		} finally {
			// On failure error() gets the ids of the message being queued, else of the partly read
			// one, else null.
			if(t != null) {
				FSMessageIds ids = null;
				if(writeMessage != null) {
					ids = writeMessage.getIds();
				} else if(_readMessage != null) {
					ids = _readMessage.getIds();
				}
				error(ids, t);
			}
			if(isOpen()) {
				close(t);
			}
		}
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	@Override
	public void close(final Throwable cause) {
		// The session is ended while the requester still exists; nulling it afterwards makes
		// execute() throw ClosedIOException.
		super.close(cause);
		disconnectClient();
		IoUtil.safeClose(_httpRequester);
		_callCounter.set(0);
		_writeQueue.clear();
		_httpRequester = null;
	}

	@Override
	public void send(final FSMessage message) {
		if(!isOpen()) {
			throw new ClosedIOException(getClass().getSimpleName() + " is closed", getClosedCause());
		}
		// Recorded before queueing so the loop sees a pending reply as soon as the message can be
		// taken.
		_openCalls.put(message.getIds(), System.currentTimeMillis());
		_writeQueue.add(message);
	}

	public String getUrl(final int serverResponseLength) {
		return getUrl('s', serverResponseLength);
	}

	public String getUrl(final char callCode, final int serverResponseLength) {
		// Builds base/id/code+length/counter with both numbers in base 36, e.g. id "abc", code
		// 's', length 100 and counter 36 give ".../abc/s2s/10"; every call advances the counter,
		// even if the request later fails.
		return _baseUrl + '/' + _connectionId + '/' + callCode + Integer.toString(serverResponseLength, 36) + '/' + Long.toString(_callCounter.incrementAndGet(), 36);
	}

	@Override
	public void selectRead() {
		throw new IllegalStateException("Read selection not supported");
	}

	@Override
	public void selectWrite() {
		throw new IllegalStateException("Write selection not supported");
	}

	@Override
	public SocketChannel getSocketChannel() {
		throw new IllegalStateException("SocketChannel not available");
	}

	public void shutdown() {
		// Only meant after closing; the sentinel wakes a loop blocked in poll.
		assert !isOpen();
		_writeQueue.add(SHUTDOWN_MESSAGE);
	}

	@Override
	public byte[] execute(final ByteBuffer requestData, final int serverResponseLength) throws IOException {
		HttpResponse response = null;
		if(_httpRequester == null) {
			throw new ClosedIOException(getClass().getSimpleName() + " is closed", getClosedCause());
		}
		try {
			final ByteArrayEntity bodyEntity;
			// An array-backed buffer is passed as a slice of its array, and its position is then
			// moved to the limit so both branches leave the buffer fully consumed.
			if(requestData.hasArray()) {
				bodyEntity = new ByteArrayEntity(requestData.array(), requestData.arrayOffset() + requestData.position(), requestData.remaining(), CONTENT_TYPE);
				requestData.position(requestData.limit());
			} else {
				final byte[] data = new byte[requestData.remaining()];
				for(int i = 0; i < data.length; ++i) {
					data[i] = requestData.get();
				}
				bodyEntity = new ByteArrayEntity(data, CONTENT_TYPE);
			}
			response = _httpRequester.execute(Request.Post(getUrl(serverResponseLength)).body(bodyEntity));
			// A non-2xx status turns into an IOException carrying the status, headers and body.
			checkHttpState(response);
			return response.contentToBytes();
		} finally {
			IoUtil.safeClose(response);
		}
	}

	@Override
	public void received(final FSMessage message) {
		_openCalls.remove(message.getIds());
		super.received(message);
	}

	private boolean hasRemainingRead() {
		// True while the channel has unread data, a message is half read, or any sent call still
		// awaits its reply.
		return _channel.hasRemainingRead() || (_readMessage != null && _readMessage.getReadBytes() > 0) || !_openCalls.isEmpty();
	}

	private void cleanupCalls() {
		final long time = System.currentTimeMillis();
		// Runs at most once per 15 s; an entry sent 16 s ago is then removed, so an unanswered
		// call stops keeping the loop out of its waiting poll.
		if(time - _lastCallCleanup > LONG_DURATION_CALL_LIMIT) {
			_lastCallCleanup = time;
			_openCalls.values().removeIf(t -> time - t > LONG_DURATION_CALL_LIMIT);
		}
	}

	/**
	 * Initialize the httpclients RequestConfig, RequestExecutor etc.
	 */
	private void initClient() {
		// A pool of one connection, so requests on this client do not run in parallel over
		// separate connections.
		final HttpRequester.Builder builder = HttpRequester.Builder.pooling(1);
		if(_proxy != null) {
			builder.setProxy(_proxy.getHost(), _proxy.getPort());
			builder.addAutoAuth(_proxy.getHost(), _proxy.getPort(), null);
		}
		builder.addAutoAuth(getHost(), getPort(), null);
		// connection
		builder.setConnectTimeout(CONNECTION_TIMEOUT);
		builder.setSocketTimeout(HTTP_TIMEOUT);
		// redirect handling
		builder.setRedirectsEnabled(true);
		builder.setCircularRedirectsAllowed(true);
		if(TsFeatures.CORE_11554.isEnabled()) {
			// Automatic GET request for moved resources
			builder.enableLaxRedirectStrategy(uri -> Logging.logDebug("FSHttpClient redirect detected: " + uri, LOGGER));
		}
		// cookies
		builder.setCookieSpec("easy");
		// RetryHandler for missing server response
		builder.setRetryHandler(getRetryHandler());
		// RetryServiceUnavailableHandler for status codes 5xx
		builder.setServiceUnavailableRetryStrategy(getServiceUnavailableRetryStrategy());
		// The cookie jar bound to the base URL keeps the server's session cookies across calls.
		builder.setCookieStore(_cookies);
		builder.setUserAgent(VersionManager.getFullVersion());
		builder.disableContentCompression();
		// CloseableHttpClient
		_httpRequester = builder.build();
	}

	/**
	 * Open a new session on the server and initialize SocketChannel via ClientIO servlet.
	 *
	 * @throws IOException
	 */
	private void connectClient() throws IOException {
		// Five-byte protocol header telling the server the encryption and compression in use.
		final byte[] fsHeader = new byte[5];
		IOUtil.writeProtocolHeader(fsHeader, 0, getEncryption(), getCompression());

		HttpResponse response = null;
		try {
			response = Objects.requireNonNull(_httpRequester, "HTTP requester not initialized!").execute(Request.Post(getUrl('o', 0)).body(new ByteArrayEntity(fsHeader, CONTENT_TYPE)));
			checkHttpState(response);
			// The body is the connection id that every later URL carries.
			_connectionId = response.contentToString("ASCII");
			_channel = SocketUtil.getServerChannel(this, getEncryption());
		} finally {
			IoUtil.safeClose(response);
		}
	}

	/**
	 * Close the session on the server via ClientIO servlet.
	 */
	private void disconnectClient() {
		// Errors from the close call are ignored, and the id is reset even when it fails.
		IoUtil.safeClose(_channel);
		if(_httpRequester != null) {
			HttpResponse response = null;
			try {
				response = _httpRequester.execute(Request.Post(getUrl('c', 0)));
				checkHttpState(response);
			} catch(RuntimeException | IOException e) {
				// nothing
			} finally {
				IoUtil.safeClose(response);
				_connectionId = "0";
			}
		}
	}

	private static void checkHttpState(final HttpResponse response) throws IOException {
		if(!response.isStatusOk()) {
			final StringBuilder message = new StringBuilder();
			// Produces e.g. "Unexpected HTTP state: (503) Service Unavailable, Retry-After=5 -
			// <uri>" followed by the trimmed body, if any.
			message.append("Unexpected HTTP state: (").append(response.getStatusCode()).append(") ").append(response.getReasonPhrase()).append(", ");
			final StringBuilder headers = new StringBuilder();
			for(Header header : response.getAllHeaders()) {
				if(headers.length() > 0) {
					headers.append(" / ");
				}
				headers.append(header.getName()).append('=').append(header.getValue());
			}
			message.append(headers).append(" - ").append(response.getUri());
			final String content = response.contentToString("ASCII");
			if(!content.isEmpty()) {
				message.append('\n').append(content.trim());
			}
			// The response is closed before throwing, since callers only close it in their finally
			// blocks.
			IoUtil.safeClose(response);
			throw new IOException(message.toString());
		}
	}

	private static boolean acceptRetry(final IOException exception) {
		// Only a missing response or an interrupted/timed-out read qualifies for the extra
		// retries.
		return exception instanceof NoHttpResponseException || exception instanceof InterruptedIOException;
	}

	private static boolean acceptRetry(final int statusCode) {
		return statusCode >= 500 && statusCode < 600;
	}

	private static HttpRequestRetryHandler getRetryHandler() {
		// Retries a qualifying IOException while executionCount is at most 3; every other case is
		// left to the standard handler, built without retrying requests already sent.
		return new StandardHttpRequestRetryHandler(RETRY_COUNT, false) {
			@Override
			public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
				if(acceptRetry(exception) && executionCount <= RETRY_COUNT) {
					Logging.logWarning("IO timeout, retrying request (" + executionCount + '/' + RETRY_COUNT + ") - " + exception, LOGGER);
					return true;
				}
				return super.retryRequest(exception, executionCount, context);
			}
		};
	}

	private static ServiceUnavailableRetryStrategy getServiceUnavailableRetryStrategy() {
		// Retries any 5xx status while executionCount is at most 3, waiting 1750 ms between
		// attempts; with the feature on, 504 is never retried.
		return new DefaultServiceUnavailableRetryStrategy(RETRY_COUNT, RETRY_INTERVALL) {
			@Override
			public boolean retryRequest(final org.apache.http.HttpResponse response, final int executionCount, final HttpContext context) {
				final StatusLine statusLine = response.getStatusLine();
				// gateway timeout: no retry
				if(TsFeatures.CORE_12612.isEnabled() && statusLine.getStatusCode() == 504) {
					Logging.logError("No response from server socket - " + statusLine, LOGGER);
					return false;
				}
				if(acceptRetry(statusLine.getStatusCode()) && executionCount <= RETRY_COUNT) {
					Logging.logWarning("Server error, retrying request (" + executionCount + '/' + RETRY_COUNT + ") - " + statusLine, LOGGER);
					return true;
				}
				return super.retryRequest(response, executionCount, context);
			}
		};
	}

}
