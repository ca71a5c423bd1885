/*
 * Holds one HttpClient response and gives access to its status, headers and content, either
 * streamed straight from the entity or read from a FileBufferedOutputStream. A response arrives
 * through one of the init methods or through handleResponse(), which all call setResponse() to
 * capture the status line and content type. Byte and string accessors always buffer first. Stream,
 * reader and writeContent use the buffer if one exists, and otherwise read the entity directly,
 * which can usually be done only once. close() disposes the response and drops the buffer.
 */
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
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

public class HttpResponse implements ResponseHandler<Void>, Closeable {

  /**
   * 5 MiB (5,242,880 bytes): passed as the memory limit of the buffer, and the threshold for the
   * debug message in bufferContent().
   */
  private static final long MEMORY_BUFFER_LIMIT = 5L*1024*1024;
  private static final String DEFAULT_CHARSET_NAME = HTTP.DEF_CONTENT_CHARSET.name();

  private static final Class<?> LOGGER = HttpResponse.class;

  private URI _uri;
  private FileBufferedOutputStream _buffer;
  private org.apache.http.HttpResponse _response;
  private StatusLine _statusLine;
  private ContentType _contentType;

  /**
   * Uses reflection to find a declared field of the fluent Response's class that holds an
   * HttpResponse, and uses the first one that can be read. It returns true on success and false if
   * none is found or every read fails. In that case the caller must feed the response through
   * handleResponse().
   */
  public boolean init(final Request request, final Response response) throws IOException {
    initUri(request);

    for (final Field field : response.getClass().getDeclaredFields()) {
      if (org.apache.http.HttpResponse.class.isAssignableFrom(field.getType())) {
        try {
          field.setAccessible(true);
          final org.apache.http.HttpResponse httpResponse = (org.apache.http.HttpResponse)field.get(response);
          setResponse(httpResponse);
          field.setAccessible(false);
          return true;
        } catch (Throwable t) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Unable to read HttpResponse field - " + t, LOGGER);
          }
        }
      }
    }

    return false;
  }

  /**
   * Used with the classic client, where request and response are available directly; no
   * reflection, and the content is not buffered.
   */
  public void init(final HttpUriRequest request, final CloseableHttpResponse response) throws IOException {
    _uri = request.getURI();
    setResponse(response);
  }

  @Override
  public Void handleResponse(org.apache.http.HttpResponse response) throws IOException {
    setResponse(response);
    bufferContent();
    return null;
  }

  public URI getUri() {
    return _uri;
  }

  /**
   * Only 200 counts; 204 or 206 return false. This method and the other status accessors require a
   * response to have been set.
   */
  public boolean isStatusOk() {
    return _statusLine.getStatusCode() == 200;
  }

  public int getStatusCode() {
    return _statusLine.getStatusCode();
  }

  public String getReasonPhrase() {
    return _statusLine.getReasonPhrase();
  }

  public ContentType getContentType() {
    return _contentType;
  }

  /**
   * After buffering this is the number of bytes buffered. Before that it is the entity's declared
   * length, which is -1 when there is no entity or a negative value when the length is unknown.
   */
  public long getContentLength() {
    if (_buffer != null) {                                      //NOSONAR
      return _buffer.getLength();                               //NOSONAR
    }

    return _response.getEntity() != null ? _response.getEntity().getContentLength() : -1;
  }

  public byte[] contentToBytes() throws IOException {
    bufferContent();
    assert _buffer != null;
    return _buffer.getBytes();
  }

  public String contentToString() throws IOException {
    bufferContent();
    assert _buffer != null;
    return _buffer.getString(getCharsetName(null));
  }

  public String contentToString(final String defaultCharsetName) throws IOException {
    bufferContent();
    assert _buffer != null;
    return _buffer.getString(getCharsetName(defaultCharsetName));
  }

  /**
   * Without a buffer this returns the live entity stream, which requires an entity and is normally
   * readable once.
   */
  public InputStream contentToStream() throws IOException {
    if (_buffer != null) {                                      //NOSONAR
      return _buffer.getInputStream();                          //NOSONAR Code is correct
    }

    return _response.getEntity().getContent();
  }

  public Reader contentToReader() throws IOException {
    if (_buffer != null) {                                      //NOSONAR
      return _buffer.getReader(getCharsetName(null));            //NOSONAR Code is correct
    }

    return new InputStreamReader(_response.getEntity().getContent(), getCharsetName(null));
  }

  public Reader contentToReader(final String defaultCharsetName) throws IOException {
    if (_buffer != null) {                                      //NOSONAR
      return _buffer.getReader(getCharsetName(defaultCharsetName));
    }

    return new InputStreamReader(_response.getEntity().getContent(), getCharsetName(defaultCharsetName));
  }

  public void writeContent(final OutputStream out) throws IOException {
    if (_buffer != null) {                                      //NOSONAR
      _buffer.writeBack(out);                                   //NOSONAR Code is correct
    } else {
      InputStream content = null;
      try {
        content = _response.getEntity().getContent();
        IoUtil.copyStream(content, out, false);
      } finally {
        IoUtil.safeClose(content);
      }
    }
  }

  public Header[] getAllHeaders() {
    return _response.getAllHeaders();
  }

  public Header[] getHeaders(final String name) {
    return _response.getHeaders(name);
  }

  public Header getFirstHeader(final String name) {
    return _response.getFirstHeader(name);
  }
  
  @Override
  public void close() {
    HttpClientUtil.dispose(_response);
    IoUtil.safeClose(_buffer);
    if (_buffer != null) {                                      //NOSONAR
      _buffer.reset();                                          //NOSONAR Code is correct
      _buffer = null;                                           //NOSONAR Code is correct
    }
  }

  // internal methods ...

  public String getCharsetName() {
    return getCharsetName(null);
  }

  /**
   * Precedence: charset from Content-Type, then the given default, then HttpCore's default content
   * charset. Example: "text/html; charset=UTF-8" with default "windows-1252" gives "UTF-8". No
   * charset and a null default gives the HttpCore default.
   */
  private String getCharsetName(final String defaultCharsetName) {
    String charset = defaultCharsetName;

    if (_contentType != null) {                                 //NOSONAR
      final Charset c = _contentType.getCharset();              //NOSONAR Code is correct
      if (c != null) {
        charset = c.name();
      }
    }

    if (charset == null) {
      charset = DEFAULT_CHARSET_NAME;
    }

    return charset;
  }

  void setResponse(final org.apache.http.HttpResponse response) {
    response.setLocale(Locale.ENGLISH);
    _response = response;
    _statusLine = _response.getStatusLine();
    // ContentType.get returns null when there is no entity or no Content-Type header;
    // getCharsetName handles that null.
    _contentType = ContentType.get(_response.getEntity());
  }

  /**
   * Buffers at most once; later calls reuse the buffer. With no entity the buffer stays empty, so
   * the byte and string accessors return empty content instead of failing.
   */
  private void bufferContent() throws IOException {
    if (_response == null) {                                    //NOSONAR
      throw new IllegalStateException("No response");           //NOSONAR
    }

    if (_buffer == null) {                                      //NOSONAR
      _buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);

      InputStream content = null;
      try {
        HttpEntity entity = _response.getEntity();
        if (entity != null) {
          content = entity.getContent();
          final long length = IoUtil.copyStream(content, _buffer, true);
          // Example: a 6 MiB body (6,291,456 bytes) exceeds 5,242,880 and is logged at debug level
          // with its URI and size.
          if (length > MEMORY_BUFFER_LIMIT && Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Buffering large HTTP response: " + _uri + ' ' + StringUtil.getHumanReadableSize(length, StringUtil.SizeUnit.DYNAMIC, true), LOGGER);
          }
        }
      } finally {
        IoUtil.safeClose(content, _buffer);
      }
    }
  }

  /**
   * Same reflective lookup as init(), here for the HttpUriRequest inside the fluent Request. If
   * nothing is found, _uri stays unset and getUri() returns it unchanged.
   */
  private void initUri(final Object object) {
    for (final Field field : object.getClass().getDeclaredFields()) {
      if (HttpUriRequest.class.isAssignableFrom(field.getType())) {
        try {
          field.setAccessible(true);
          final HttpUriRequest request = (HttpUriRequest)field.get(object);
          _uri = request.getURI();
          field.setAccessible(false);
          return;
        } catch (Throwable t) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Unable to read HttpRequest field - " + t, LOGGER);
          }
        }
      }
    }
  }
}
