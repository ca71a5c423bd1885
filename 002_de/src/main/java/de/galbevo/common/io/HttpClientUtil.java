package de.galbevo.common.io;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers that read an Apache HttpClient response fully and always release it.
 */
public class HttpClientUtil {
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final String EMPTY_STRING = "";

  /**
   * Liest den HTTP InputStream aus und liefert ihn als Byte Array zurück.
   */
  public static byte[] toByteArray(final org.apache.http.HttpResponse response) throws IOException {
    try {
      final HttpEntity entity = response.getEntity();
      if (entity != null) {
        // A body is read unless the Content-Length is 0, so unknown length (-1) is read too. A 0
        // yields the empty result, and the entity is consumed so the connection can be released.
        if(entity.getContentLength() != 0) {
          return EntityUtils.toByteArray(entity);
        } else {
          EntityUtils.consumeQuietly(entity);
        }
      }
    } finally {
      // Closeable responses are closed even when reading fails; others are left as they are.
      if(response instanceof CloseableHttpResponse) {
        IoUtil.safeClose((CloseableHttpResponse)response);
      }
    }
    // Returned for a missing or empty body; this is a shared instance and must not be changed.
    return EMPTY_BYTE_ARRAY;
  }

  /**
   * Liest den HTTP InputStream aus und liefert ihn als String zurück.
   */
  public static String toString(final org.apache.http.HttpResponse response) throws IOException {
    return toString(response, null);
  }

  /**
   * Liest den HTTP InputStream aus und liefert ihn als String zurück.
   */
  public static String toString(final org.apache.http.HttpResponse response, final String defaultEncoding) throws IOException {
    try {
      final HttpEntity entity = response.getEntity();
      if (entity != null) {
        if(entity.getContentLength() != 0) {
          return EntityUtils.toString(entity, defaultEncoding);
        } else {
          EntityUtils.consumeQuietly(entity);
        }
      }
    } finally {
      if(response instanceof CloseableHttpResponse) {
        IoUtil.safeClose((CloseableHttpResponse)response);
      }
    }
    return EMPTY_STRING;
  }

  /**
   * Consumes an HttpResponse that is not needed anymore to avoid resource leaks.
   * @param response the response to consume
   */
  public static void dispose(org.apache.http.HttpResponse response) {
    if(response!=null) {
      final HttpEntity entity = response.getEntity();
      if(entity != null) {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }
}
