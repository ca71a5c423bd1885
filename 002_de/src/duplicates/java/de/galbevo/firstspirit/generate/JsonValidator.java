/*
 * Wraps the generation output stream in a validating JSON writer that expects a root object, and
 * hands that writer out for the generated content. Each validation error is logged to the
 * generation context and also written inline as a marker. init must run first, because it is the
 * only place that assigns _writer.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.json.JsonValidatingWriter;
import de.galbevo.firstspirit.access.GenerationContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Json validating content processor. Can be used for manually checking the validity of
 * generated Json output.
 */
public class JsonValidator implements ContentProcessor {
  private JsonValidatingWriter _writer;

  @Override
  public void init(final GenerationContext generationContext, final OutputStream outputStream) throws IOException {
    _writer = JsonValidatingWriter.expectJsonRootObject(new OutputStreamWriter(outputStream, generationContext.getEncoding()));
    _writer.setErrorSignaler(message -> {
      generationContext.logError(message);
      // The marker goes into the output itself, so the error text lands right after the content
      // that caused it.
      _writer.writeErrorMarker(" <----- " + message);
    });
  }

  @Override
  public Writer getWriter() {
    return _writer;
  }

  @Override
  public void finish() throws IOException {
    _writer.close();
  }

  @Override
  public void cleanUp() {
    // do nothing
  }

  @Override
  public boolean needsPrivilegedAccessToMediafiles() {
    return false;
  }
}
