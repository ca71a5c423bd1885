package de.galbevo.common.io;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

/**
 * Encapsulates the response of a {@link org.apache.http.client.fluent.Request}.
 * The content (if not yet consumed) can be buffered and made re-readable.
 */
public class HttpResponse implements ResponseHandler<Void>, Closeable {

  /**
   * Responses up to 5 MiB (5 * 1024 * 1024 = 5242880 bytes) stay in memory; anything longer goes
   * to a file, and only such a response is logged as large when buffered.
   */
  private static final long MEMORY_BUFFER_LIMIT = 5 * 1024 * 1024;
  /**
   * Charset used when neither the caller nor the response content type names one.
   */
  private static final String DEFAULT_CHARSET_NAME = HTTP.DEF_CONTENT_CHARSET.name();

  private static final Class<?> LOGGER = HttpResponse.class;

  private URI _uri;
  private FileBufferedOutputStream _buffer;
  private org.apache.http.HttpResponse _response;
  private StatusLine _statusLine;
  private ContentType _contentType;

  /**
   * Initializes this Httpresponse from a Request and a Response.
   *
   * @param request from which this Httpresponse was created
   * @param response from the {@link org.apache.http.client.fluent.Request#execute()}
   * @return {@code true } if the init was successful
   * @throws IOException
   */
  public boolean init(final Request request, final Response response) throws IOException {
    // Failure to find the request field is only logged, so the URI can stay null while init still
    // returns true.
    initUri(request);
    // access the private HttpResponse field in org.apache.http.client.fluent.Response
    for (Field field : response.getClass().getDeclaredFields()) {
      // The first declared field whose type is an HttpResponse is taken; if reading it fails, the
      // loop tries later matching fields.
      if (org.apache.http.HttpResponse.class.isAssignableFrom(field.getType())) {
        try {
          field.setAccessible(true);
          final org.apache.http.HttpResponse httpResponse = (org.apache.http.HttpResponse) field.get(response);
          setResponse(httpResponse);
          field.setAccessible(false);
          // Accessibility is reset only on success; after an exception the field stays accessible.
          return true;
        } catch (final Throwable t) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Unable to read HttpResponse field - " + t, LOGGER);
          }
        }
      }
    }
    // No readable HttpResponse field was found, so status, headers and content are unavailable and
    // most getters would throw on the null response.
    return false;
  }

  /**
   * Initializes this Httpresponse from a Request and a Response.
   *
   * @param request from which this Httpresponse was created
   * @param response from the Httpclient execution
   * @throws IOException
   */
  public void init(final HttpUriRequest request, final CloseableHttpResponse response) throws IOException {
    _uri = request.getURI();
    setResponse(response);
  }

  /* --- implementation of ResponseHandler interface --- */
  @Override
  public Void handleResponse(final org.apache.http.HttpResponse response) throws IOException {
    // The entity is copied right away because the client may release its stream once this handler
    // returns.
    setResponse(response);
    bufferContent();
    return null;
  }

  public URI getUri() {
    return _uri;
  }

  /**
   * Check the HTTP status.
   *
   * @return {@code true} if the HTTP status is 200
   */
  public boolean isStatusOk() {
    return _statusLine.getStatusCode() == HttpStatus.SC_OK;
  }

  /**
   * Get the HTTP status code.
   *
   * @return the HTTP status code
   */
  public int getStatusCode() {
    return _statusLine.getStatusCode();
  }

  /**
   * Get the HTTP status reason phrase.
   *
   * @return the HTTP status reason phrase
   */
  public String getReasonPhrase() {
    return _statusLine.getReasonPhrase();
  }

  /* --- content related methods --- */
  public ContentType getContentType() {
    return _contentType;
  }

  /**
   * Get the content length.
   *
   * @return the content length (either buffered or just from the HTTP headers, possibly {@code -1})
   */
  public long getContentLength() {
    // Before buffering this is the header value, which may be -1; after buffering it is the real
    // byte count.
    return _buffer != null ? _buffer.getLength() : (_response.getEntity() != null ? _response.getEntity().getContentLength() : -1);
  }

  /**
   * Get the content as byte array.
   *
   * @return the content as byte array
   * @throws IOException
   */
  public byte[] contentToBytes() throws IOException {
    // Buffering also consumes the raw entity stream, so afterwards every content getter reads from
    // the buffer.
    bufferContent();
    assert _buffer != null;
    return _buffer.getBytes();
  }

  /**
   * Get the content as string in default charset.
   *
   * @return the content as string in default charset
   * @throws IOException
   */
  public String contentToString() throws IOException {
    bufferContent();
    assert _buffer != null;
    return _buffer.getString(getCharsetName(null));
  }

  /**
   * Get the content as string in specific charset.
   *
   * @param defaultCharsetName the default charset name, can be {@code null}
   * @return the content as string in specific charset
   * @throws IOException
   */
  public String contentToString(final String defaultCharsetName) throws IOException {
    bufferContent();
    assert _buffer != null;
    return _buffer.getString(getCharsetName(defaultCharsetName));
  }

  /**
   * Get the content as stream.
   * May only be used once, and caller is responsible for closing
   * <p>
   * This returns either a buffered input stream, or the raw HTTP stream (if content not already consumed).
   * If the raw HTTP stream should be used, you must not close this object until done with the stream.
   *
   * @return content input stream
   * @throws IOException
   */
  public InputStream contentToStream() throws IOException {
    // Without a buffer this hands out the live entity stream, which can be read only once and is
    // invalid after close().
    return _buffer != null ? _buffer.getInputStream() : _response.getEntity().getContent();
  }

  /**
   * Get the content as reader in default charset.
   * May only be used once, and caller is responsible for closing.
   * This returns either a buffered input stream reader, or the raw HTTP stream reader (if content not already consumed).
   * If the raw HTTP stream should be used, you must not close this object until done with the stream.
   *
   * @return content input stream reader
   * @throws IOException
   */
  public Reader contentToReader() throws IOException {
    // A charset from the response content type takes precedence over the default.
    return _buffer != null ? _buffer.getReader(getCharsetName(null)) : new InputStreamReader(_response.getEntity().getContent(), getCharsetName(null));
  }

  /**
   * Get the content as reader in specific charset.
   * May only be used once, and caller is responsible for closing.
   * This returns either a buffered input stream reader, or the raw HTTP stream reader (if content not already consumed).
   * If the raw HTTP stream should be used, you must not close this object until done with the stream.
   *
   * @param defaultCharsetName the default charset name, can be {@code null}
   * @return content input stream reader
   * @throws IOException
   */
  public Reader contentToReader(final String defaultCharsetName) throws IOException {
    return _buffer != null ? _buffer.getReader(getCharsetName(defaultCharsetName)) : new InputStreamReader(_response.getEntity().getContent(), getCharsetName(defaultCharsetName));
  }

  /**
   * Write the content to an output stream.
   *
   * @param outputStream the output stream to copy to
   * @throws IOException
   */
  public void writeContent(final OutputStream outputStream) throws IOException {
    // Copying straight from the entity consumes it; a later call then finds no content unless the
    // entity is repeatable.
    if (_buffer != null) {
      _buffer.writeBack(outputStream);
    } else {
      InputStream inputStream = null;
      try {
        inputStream = _response.getEntity().getContent();
        IoUtil.copyStream(inputStream, outputStream, false);
      } finally {
        IoUtil.safeClose(inputStream);
      }
    }
  }

  /* --- HTTP header related methods --- */
  public Header[] getAllHeaders() {
    return _response.getAllHeaders();
  }

  public Header[] getHeaders(final String name) {
    return _response.getHeaders(name);
  }

  public Header getFirstHeader(final String name) {
    return _response.getFirstHeader(name);
  }
  /* --- Closeable interface --- */
  @Override
  public void close() {
    // The response is disposed before the buffer is dropped; after this any content or header
    // access fails.
    HttpClientUtil.dispose(_response);
    IoUtil.safeClose(_buffer);
    if (_buffer != null) {
      // Clearing the reference lets a later bufferContent() start fresh, though the response
      // behind it is already disposed.
      _buffer.reset();
      _buffer = null;
    }
  }

  /* --- charset --- */
  public String getCharsetName() {
    return getCharsetName(null);
  }

  /**
   * Order of precedence: content type charset, then the given default, then the HTTP default
   * charset. For example, text/html;charset=UTF-8 yields UTF-8 even if the caller passes
   * ISO-8859-1.
   */
  private String getCharsetName(final String defaultCharsetName) {
    String charset = defaultCharsetName;
    if (_contentType != null) {
      final Charset c = _contentType.getCharset();
      if (c != null) {
        charset = c.name();
      }
    }
    if (charset == null) {
      charset = DEFAULT_CHARSET_NAME;
    }
    return charset;
  }

  /* --- internal --- */
  void setResponse(final org.apache.http.HttpResponse response) {
    // use a fixed locale for the response
    response.setLocale(Locale.ENGLISH);
    // The status line and content type are cached at this point, so every later getter reflects
    // the response from the most recent call.
    _response = response;
    _statusLine = _response.getStatusLine();
    // A null entity gives a null content type, which makes the charset fall back to the defaults.
    _contentType = ContentType.get(_response.getEntity());
  }

  private void bufferContent() throws IOException {
    if (_response == null) {
      throw new IllegalStateException("No response");
    }
    // Buffering runs only once; repeated calls reuse the existing buffer.
    if (_buffer == null) {
      _buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);
      InputStream inputStream = null;
      try {
        final HttpEntity entity = _response.getEntity();
        // A response without an entity leaves an empty buffer, so the content reads as zero bytes.
        if (entity != null) {
          inputStream = entity.getContent();
          final long length = IoUtil.copyStream(inputStream, _buffer, true);
          if (length > MEMORY_BUFFER_LIMIT && Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Buffering large HTTP response: " + _uri + ' ' + StringUtil.getHumanReadableSize(length, StringUtil.SizeUnit.DYNAMIC, true), LOGGER);
          }
        }
      } finally {
        // The buffer is closed for writing here; its content stays readable until close() resets
        // it.
        IoUtil.safeClose(inputStream, _buffer);
      }
    }
  }

  /**
   * Use reflection to read the {@link HttpUriRequest} field of the given object and take its URI.
   *
   * @param request object holding the request field
   */
  private void initUri(final Object request) {
    // Only fields declared directly on the request's own class are searched; if none is readable
    // the URI stays unset.
    for (Field field : request.getClass().getDeclaredFields()) {
      if (HttpUriRequest.class.isAssignableFrom(field.getType())) {
        try {
          field.setAccessible(true);
          final HttpUriRequest inner = (HttpUriRequest) field.get(request);
          _uri = inner.getURI();
          field.setAccessible(false);
          return;
        } catch (final Throwable t) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Unable to read HttpRequest field - " + t, LOGGER);
          }
        }
      }
    }
  }
}
