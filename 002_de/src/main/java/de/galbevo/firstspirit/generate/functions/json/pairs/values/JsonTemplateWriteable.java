/*
 * Defers rendering of a template-backed value until the json output is written. The constructor
 * captures the underlying generation context, the current dataset nesting count and the current
 * attributes. writeTo later either runs the print callback with the generation context's output
 * redirected into a JsonWriter, or writes the object's own pairs in braces. The JsonWriter notes
 * whether any non-whitespace reached the stream, so an empty rendering still yields "{}".
 */
package de.galbevo.firstspirit.generate.functions.json.pairs.values;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContextImpl;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonObjectImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * @exclude
 *
 * Template output that is only rendered on serialization, using the context that is present then.
 */
public class JsonTemplateWriteable extends JsonObjectImpl {

  public interface PrintCallback {
    void print() throws IOException;
  }

  private final AbstractGenerationContext _generationContext;
  private final Template _template;
  private final PrintCallback _printCallback;
  private final long _currentDatasetDepth;
  private final Map<String, Object> _currentAttributes;

  /**
   * Dataset depth and attributes are read here rather than at serialization, so they match the
   * position where the value was created. Both casts require a JsonGenerationContextImpl; any
   * other context type throws ClassCastException.
   */
  JsonTemplateWriteable(final JsonGenerationContext context, final Template template, final PrintCallback printCallback) {
    _template = template;
    _generationContext = JsonHandlerUtils.getFirstSpiritGenerationContext(context);
    _printCallback = printCallback;
    _currentDatasetDepth = ((JsonGenerationContextImpl) context).countNumberOfType(Dataset.class);
    _currentAttributes = ((JsonGenerationContextImpl) context).getCurrentAttributes();
  }

  @Override
  public void writeTo(final Writer out) throws IOException {
    final TemplateDocument currentTemplateDocument = _template.getTemplateDocument(_generationContext.getTemplateSet());
    // Template output is used only when section template rendering is on and this template
    // document is not already on the printable stack, so a template that is currently being
    // printed falls back to plain json instead of being printed again.
    if (shouldRenderTemplate() && !_generationContext.getPrintableStack().contains(currentTemplateDocument)) {
      // render template
      final Writer oldWriter = _generationContext.getOut();
      final JsonWriter sectionTemplateWriter = new JsonWriter(out);

      _generationContext.setOut(sectionTemplateWriter);
      prefillContextVariables();

      try {
        _printCallback.print();
        // If the template printed nothing or only whitespace, "{}" is written so the result is
        // still a json value.
        sectionTemplateWriter.applyFallbackIfEmpty();
      } finally {
        // Restoring the old writer and removing the variables in finally means an IOException from
        // the callback does not leave the context writing into this stream.
        _generationContext.setOut(oldWriter);
        cleanupContextVariables();
      }
    } else {
      // render as json
      out.append('{');
      writePairs(out);
      out.append('}');
    }
  }

  void prefillContextVariables() {
    _generationContext.setVariableValue("DATASET_DEPTH", _currentDatasetDepth);
    _generationContext.setVariableValue("PREVIOUS_CONTEXT_VALUES", _currentAttributes);
  }

  void cleanupContextVariables() {
    _generationContext.getContext().removeVariable("DATASET_DEPTH");
    _generationContext.getContext().removeVariable("PREVIOUS_CONTEXT_VALUES");
  }

  /**
   * Returns {@code true} if section template rendering is enabled for the json generation.
   *
   * @return true or false
   */
  boolean shouldRenderTemplate() {
    return _generationContext.getJson().isSectionTemplateRendering();
  }

  /**
   * Writer implementation that writes "{}" if no other content has been written.
   */
  public static class JsonWriter extends Writer {

    private final Writer _delegate;
    private boolean _hasWritten;
    private static final String EMPTY_FALLBACK = "{}";

    JsonWriter(final Writer delegate) {
      _delegate = delegate;
    }

    @Override
    public void write(final char[] chars, final int off, final int len) throws IOException {
      _delegate.write(chars, off, len);

      // Once set, the flag stays true and later chunks are no longer scanned; for example, writing
      // " \n" leaves it false, while " a" sets it.
      if (!_hasWritten && containsAtLeastOneNonWhitespaceCharacter(chars, off, len)) {
        _hasWritten = true;
      }
    }

    private boolean containsAtLeastOneNonWhitespaceCharacter(final char[] chars, final int off, final int len) {
      for (int i = off; i < off + len; i++) {
        final char c = chars[i];
        if (!Character.isWhitespace(c)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void flush() throws IOException {
      _delegate.flush();
    }

    @Override
    public void close() throws IOException {
      _delegate.close();
    }

    boolean hasWritten() {
      return _hasWritten;
    }

    void applyFallbackIfEmpty() throws IOException {
      if (!hasWritten()) {
        write(EMPTY_FALLBACK);
      }
    }
  }
}
