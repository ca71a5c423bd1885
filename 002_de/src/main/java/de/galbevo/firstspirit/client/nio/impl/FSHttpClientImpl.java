/*
 * Carries framed messages to a server over HTTP POST requests instead of over a raw socket. open
 * builds the HTTP requester, posts an 'o' request whose ASCII reply becomes the connection id,
 * creates the server channel and then hands this runnable to execute. Senders call send, which
 * records the message ids with a timestamp in _openCalls and queues the message. The run loop
 * drains the queue into a gathering buffer of up to about 5 MB, passes it with the channel to the
 * message being read, and dispatches each completed message through received. close posts a 'c'
 * request, releases the requester and resets the counter and queue, and shutdown enqueues a marker
 * that ends the loop.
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
import de.galbevo.firstspirit.io.HttpClientCookieJar;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.nio.SocketUtil;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;

public class FSHttpClientImpl extends AbstractFSMessageIO implements FSHttpClient, Runnable {
	private static final Class<?> LOGGER = FSHttpClientImpl.class;
  /**
   * Connect timeout in milliseconds (15 s), given to the requester in initClient.
   */
  private static final int CONNECTION_TIMEOUT = 15000;
  /**
   * Milliseconds run waits on the queue when nothing is buffered or awaited, which also bounds how
   * long the loop takes to notice a close.
   */
  private static final long POLL_CYCLE   = 3500L;
  /**
   * Age in milliseconds after which cleanupCalls drops an entry from _openCalls, and also the
   * minimum gap between two cleanup passes.
   */
  private static final long LONG_DURATION_CALL_LIMIT = 15000L;
  /**
   * Compared by identity in run, so only this exact instance queued by shutdown ends the loop.
   */
  private static final FSMessage SHUTDOWN_MESSAGE = FSMessage.create();

  /**
   * Socket timeout in milliseconds, 60 s unless the static block below overrides it from the
   * httpTimeout system property.
   */
  private static int HTTP_TIMEOUT = 60 * 1000;

  private static final String DEFAULT_PROTOCOL = "http://";
  /**
   * The false passed with this count to StandardHttpRequestRetryHandler means requests whose body
   * was already sent are not retried.
   */
  private static final int CONNECT_RETRY_COUNT = 2;

  public static final ContentType CONTENT_TYPE = ContentType.create("application/octet-stream");

  private final String _baseUrl;

  private final Proxy _proxy;
  private final HttpClientCookieJar _cookies;
  private final BlockingQueue<FSMessage> _writeQueue;
  /**
   * Incremented on every getUrl call and written in base 36 as the last path segment, so no two
   * request URLs match until close resets it to 0.
   */
  private final AtomicLong _callCounter;

  /**
   * Ids of sent messages mapped to send time; while it is non-empty, run keeps reading instead of
   * blocking, and entries leave through received or cleanupCalls.
   */
  private final Map<FSMessageIds, Long> _openCalls;

  private ServerChannel _channel;

  private HttpRequester _httpRequester;
  /**
   * Server-assigned id placed in every URL; "0" before connectClient and after disconnectClient.
   */
  private String _connectionId;

  /**
   * Message being assembled across loop iterations, kept until read reports it complete; finally
   * also uses it to pick error ids.
   */
  private FSMessage _readMessage;
  private long      _lastCallCleanup;

  static {
    // The property is read in seconds; a non-numeric value makes parseInt throw
    // NumberFormatException during class initialisation.
    if(System.getProperty("httpTimeout") != null) {
      final int httpTimeout = Integer.parseInt(System.getProperty("httpTimeout"));
      HTTP_TIMEOUT = httpTimeout * 1000;
      IOUtil.setTimeout(HTTP_TIMEOUT);
    }
  }

	/**
	 * Creates an FSMessageIO implementation that transfers FSMessages
	 * via HTTP.
	 *
	 * @param classLoader The ClassLoader that will be used to load application classes
   * @param protocol The protocol for the connection, i.e. "http" or "https". If left null "http" is assumed.
   * @param host The server host
   * @param port The server port
   * @param servletZone The zone of the server's servlet, i.e. "/fs5web/". If left null the servlet must be
   *                    contained in the server's root context.
   * @param encryptionType The encryption for the connection
   * @param compressionType The compression type for the connection
   * @param proxy The optional HTTP proxy to be used; may be null
   * @param properties The properties that will be passed to msg implementations
	 */
	public FSHttpClientImpl(final ClassLoader classLoader, final String protocol,
                          final String host, final int port, final String servletZone,
                          final byte encryptionType, final byte compressionType, final Proxy proxy,
                          final Map<String, String> properties) {
    super(classLoader, host, port, encryptionType, compressionType, properties);

    String _protocol = protocol;
    String url = servletZone;

    if(_protocol == null) {
      _protocol = DEFAULT_PROTOCOL;
    } else if (!_protocol.endsWith("://")) {
      _protocol = _protocol + "://";
    }

    // Makes the zone start and end with a slash, so "fs5web" becomes "/fs5web/" and null becomes
    // "/".
    if(url == null) {
      url = "/";
    } else {
      if(!url.startsWith("/")) {
        url = '/' + url;
      }

      if(!url.endsWith("/")) {
        url = url + '/';
      }
    }

    _baseUrl = _protocol + host + ':' + port + url + "servlet/ClientIO";

    // proxy, cookies...
    _proxy = proxy;
    // The same jar is handed to the requester in initClient, so cookies the server sets are sent
    // back on later requests.
    _cookies = new HttpClientCookieJar(_baseUrl);

    // the queue gets filled by the senders and emptied by the run loop
    _writeQueue = new LinkedBlockingQueue<FSMessage>();
    _callCounter = new AtomicLong();

    _openCalls = new ConcurrentHashMap<FSMessageIds, Long>();
    // Starts the cleanup clock so the first cleanupCalls pass happens no earlier than 15 s after
    // construction.
    _lastCallCleanup = System.currentTimeMillis();
    _connectionId = "0";
  }


  @Override
  public void open() throws IOException {
    // The order matters: connectClient needs the requester from initClient, and execute comes last
    // so run starts only after _channel exists and super.open has run.
    initClient();
    connectClient();
    super.open();
    execute(this);
  }

  @Override
  public void run() {
	  // failedMessage holds the message being moved from queue to buffer, so finally can report
	  // its ids if an exception escapes; it is nulled once batching ends.
	  Throwable errorCause = null;
	  FSMessage failedMessage = null;
    try {
    	GatheringBuffer rawWriteBuffer = new GatheringBuffer();

      while(isOpen() && !Thread.currentThread().isInterrupted()) {
      	int size = 0;

	      // Blocks on the queue only when no bytes are buffered and nothing is awaited; otherwise
	      // it goes straight to reading so replies to open calls keep being fetched.
	      if(rawWriteBuffer.isEmpty() && !hasRemainingRead()) {
	      	failedMessage = _writeQueue.poll(POLL_CYCLE, TimeUnit.MILLISECONDS);
		      if(failedMessage == SHUTDOWN_MESSAGE) {
			      break;
		      }
		      if(failedMessage != null) {
		      	final ByteBuffer messageBuffer = failedMessage.toByteBuffer();
		      	size += messageBuffer.remaining();
		      	rawWriteBuffer.add(messageBuffer);
		      }
	      }
	      // gather further queued messages up to 5 MB per request
	      while(size < 5242880L) {
		      failedMessage = _writeQueue.poll();
		      if(failedMessage == null) {
			      break;
		      }
		      if(failedMessage == SHUTDOWN_MESSAGE) {
			      // A marker found while batching returns at once and drops the gathered bytes;
			      // finally then only closes, since errorCause is null.
			      return;
		      }
		      final ByteBuffer messageBuffer = failedMessage.toByteBuffer();
		      size += messageBuffer.remaining();
		      rawWriteBuffer.add(messageBuffer);
	      }
	      failedMessage = null;

        // Keeps a partly read message and creates a new one only after the previous one completed.
        if(_readMessage == null) {
          _readMessage = FSMessage.create();
        }

	      // When read reports a complete message, received removes its ids from _openCalls and the
	      // field is cleared for the next message.
	      if(_readMessage.read(rawWriteBuffer, _channel)) {
	        received(_readMessage);
	        _readMessage = null;
	      }

        // Runs every iteration, but cleanupCalls limits itself to one scan per 15 s.
        cleanupCalls();
      }
    } catch(final ClosedIOException e) {
      // is ignored...
    } catch(final InterruptedException | InterruptedIOException e) {
      // Sets the interrupt flag again, because throwing InterruptedException clears it.
      Thread.currentThread().interrupt();
			Logging.logDebug("FSHttpClient interrupted IO - " + e, LOGGER);
      errorCause = e;
    } catch(final Throwable e) {
			Logging.logError("FSHttpClient error - " + e, LOGGER, false);
      errorCause = e;
    } finally {
	    // Reports against the ids of the message being batched, else the one being read, else
	    // null; a ClosedIOException leaves errorCause null and reports nothing.
	    if(errorCause != null) {
		    FSMessageIds ids = null;
		    if(failedMessage != null) {
			    ids = failedMessage.getIds();
		    } else if(_readMessage != null) {
		      ids = _readMessage.getIds();
		    }
		    error(ids, errorCause);
	    }
	    // After a normal exit or a ClosedIOException the cause passed here is null.
	    if(isOpen()) {
		    close(errorCause);
	    }
    }
  }

  @Override
  public String getBaseUrl() {
    return _baseUrl;
  }

  @Override
	public void close(final Throwable cause) {
		// disconnectClient still needs _httpRequester for its 'c' request, so the requester is
		// closed and nulled only after it.
		super.close(cause);

    disconnectClient();
    IoUtil.safeClose(_httpRequester);

    _callCounter.set(0L);
    _writeQueue.clear();
    // With the requester null, later execute calls throw ClosedIOException.
    _httpRequester = null;
  }

  @Override
	public void send(final FSMessage message) {
		if(!isOpen()) {
			throw new ClosedIOException(getClass().getSimpleName() + " is closed");
		}

    // The timestamp is stored before queuing so run keeps reading for the reply; a message with
    // equal ids overwrites the earlier timestamp.
    _openCalls.put(message.getIds(), System.currentTimeMillis());
    _writeQueue.add(message);
	}

  public String getUrl(final int responseLength) {
    // 's' marks ordinary data requests; connectClient uses 'o' and disconnectClient uses 'c'.
    return getUrl('s', responseLength);
  }

  public String getUrl(final char code, final int responseLength) {
    // E.g. id abc, code s, length 100 and counter 5 give .../ClientIO/abc/s2s/5, because 100 in
    // base 36 is 2s.
    return _baseUrl + '/' + _connectionId + '/' + code + Integer.toString(responseLength, Character.MAX_RADIX) + '/' + Long.toString(_callCounter.incrementAndGet(), Character.MAX_RADIX);
  }

  @Override
  public void selectRead() {
    // No socket exists to select on; the run loop drives all reading and writing.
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

  @Override
  public void shutdown() {
    // The assert is checked only when assertions are enabled; the marker ends run if the loop is
    // still polling the queue.
    assert !isOpen();
    _writeQueue.add(SHUTDOWN_MESSAGE);
  }

  @Override
  public byte[] execute(final ByteBuffer writeBuffer, final int responseLength) throws IOException {
    if(_httpRequester == null) {
      throw new ClosedIOException(getClass().getSimpleName() + " is closed");
    }

    HttpResponse response = null;

    try {
      final ByteArrayEntity reqEntity;

      // A backing array is wrapped by range and the position moved to the limit to mark it
      // consumed; other buffers, e.g. direct ones, are copied out byte by byte, which advances the
      // position.
      if(writeBuffer.hasArray()) {
        reqEntity = new ByteArrayEntity(writeBuffer.array(), writeBuffer.arrayOffset() + writeBuffer.position(), writeBuffer.remaining(), CONTENT_TYPE);
        writeBuffer.position(writeBuffer.limit());
      } else {
        final byte[] writeBytes = new byte[writeBuffer.remaining()];
        for(int i = 0; i < writeBytes.length; i++) {
          writeBytes[i] = writeBuffer.get();
        }

        reqEntity = new ByteArrayEntity(writeBytes, CONTENT_TYPE);
      }

      // Each call posts one request and returns the whole reply body, with responseLength carried
      // in the URL.
      response = _httpRequester.execute(Request.Post(getUrl(responseLength)).body(reqEntity));
      checkHttpState(response);
      return response.contentToBytes();
    } finally {
      // Closes the response on success and on failure; checkHttpState may already have closed it.
      IoUtil.safeClose(response);
    }
  }

  @Override
  public void received(final FSMessage message) {
    // The ids are removed before dispatch, so hasRemainingRead stops counting this reply as
    // awaited.
    _openCalls.remove(message.getIds());
    super.received(message);
  }

  boolean hasRemainingRead() {
  	// Any one of buffered channel input, a partly read message or an awaited reply stops run from
  	// blocking on the queue.
  	return _channel.hasRemainingRead() || _readMessage != null && _readMessage.getReadBytes() > 0 || !_openCalls.isEmpty();
  }

  void cleanupCalls() {
    long currentTime = System.currentTimeMillis();

    // An entry goes on the first pass after it is older than 15 s, so a lost reply stops forcing
    // reads between 15 and about 30 s after sending.
    if(currentTime - _lastCallCleanup > LONG_DURATION_CALL_LIMIT) {
      _lastCallCleanup = currentTime;

      final Iterator<Long> itOpen = _openCalls.values().iterator();
      while(itOpen.hasNext()) {
        final Long timeStamp = itOpen.next();
        if(currentTime - timeStamp > LONG_DURATION_CALL_LIMIT) {
          // Removing through the values iterator deletes the whole entry from the concurrent map.
          itOpen.remove();
        }
      }
    }
  }

  void initClient() {
    final HttpRequester.Builder builder = HttpRequester.Builder.basic();

    // The proxy is used both for routing and for automatic authentication with null credentials.
    if(_proxy != null) {
      builder.setProxy(_proxy.getHost(), _proxy.getPort());
      builder.addAutoAuth(_proxy.getHost(), _proxy.getPort(), null);
    }

    // auto auth => if the server requests auth - auth with credentials
    builder.addAutoAuth(getHost(), getPort(), null);

    // connection
    builder.setConnectTimeout(CONNECTION_TIMEOUT);
    builder.setSocketTimeout(HTTP_TIMEOUT);
    builder.setRedirectsEnabled(true);
    builder.setCircularRedirectsAllowed(true);
    builder.setCookieSpec("easy");
    builder.setRetryHandler(new StandardHttpRequestRetryHandler(CONNECT_RETRY_COUNT, false));
    builder.setCookieStore(_cookies);
    builder.setUserAgent(VersionManager.getFullVersion());
    builder.disableContentCompression();

    _httpRequester = builder.build();
  }

  void connectClient() throws IOException {
    // The 'o' request body is a header-length array filled by writeProtocolHeader with the
    // encryption and compression settings.
    final byte[] emptyFsHeader = new byte[IOUtil.PROTOCOL_HEADER_LENGTH];
    IOUtil.writeProtocolHeader(emptyFsHeader, 0, getEncryption(), getCompression());

    HttpResponse resp = null;
    try {
      // _connectionId is still "0" here, so this URL carries 0 as its id.
      resp = _httpRequester.execute(Request.Post(getUrl('o', 0)).body(new ByteArrayEntity(emptyFsHeader, CONTENT_TYPE)));
      checkHttpState(resp);
      _connectionId = resp.contentToString("ASCII");
      // The channel is created only once the connection id is known.
      _channel = SocketUtil.getServerChannel(this, getEncryption());
    } finally {
      IoUtil.safeClose(resp);
    }
  }

  void disconnectClient() {
    // Closes the channel first, then sends the 'c' request; runtime and IO failures are swallowed
    // so an unreachable server does not stop close, and the id returns to "0" either way.
    IoUtil.safeClose(_channel);

    if(_httpRequester != null) {
      HttpResponse resp = null;
      try {
        resp = _httpRequester.execute(Request.Post(getUrl('c', 0)));
        checkHttpState(resp);
      } catch(RuntimeException | IOException e) {
        // ignore
      } finally {
        IoUtil.safeClose(resp);
        _connectionId = "0";
      }
    }
  }

  static void checkHttpState(final HttpResponse response) throws IOException {
    // On a non-OK status, builds status, reason, headers as name=value joined by " / ", the URI
    // and the trimmed ASCII body, e.g. "Unexpected HTTP state: (503) Service Unavailable,
    // Retry-After=10 - uri", then closes the response and throws IOException.
    if(!response.isStatusOk()) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Unexpected HTTP state: (").append(response.getStatusCode()).append(") ").append(response.getReasonPhrase()).append(", ");

      StringBuilder errorHeader = new StringBuilder();
      for(Header header : response.getAllHeaders()) {
        if(errorHeader.length() > 0) {
          errorHeader.append(" / ");
        }
        errorHeader.append(header.getName()).append('=').append(header.getValue());
      }
      msg.append(errorHeader).append(" - ").append(response.getUri());

      final String content = response.contentToString("ASCII");
      if(!content.isEmpty()) {
        msg.append('\n').append(content.trim());
      }

      IoUtil.safeClose(response);

      throw new IOException(msg.toString());
    }
  }
}
