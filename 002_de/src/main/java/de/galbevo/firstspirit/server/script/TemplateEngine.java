/*
 * Script engine that treats the source as a template. getExecutable strips an optional
 * engine-selector first line, parses the rest into a template document and wraps it in an
 * executable that prints the document through a new evaluator. checkSyntax reuses getExecutable
 * and discards the result. Parse errors become SyntaxError with line and column.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.generate.EmptyWriter;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class TemplateEngine implements ScriptEngine {

  public static final String ENGINE_NAME = "FirstSpirit";

  @Override
  public void setClassLoader(final ClassLoader classLoader) {
    // not needed
  }

  @Override
  public String getScriptEngineName() {
    return ENGINE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public de.galbevo.firstspirit.access.script.Executable getExecutable(final String scriptSource) throws SyntaxError {
    try {
      // Gives the index just past the first newline, or 0 with no newline. For example "#!x\nbody"
      // gives 4 and parses "body", while "#!x" alone is parsed whole, marker included.
      final int endOfFirstLine = scriptSource.indexOf('\n') + 1;
      final TemplateDocument document;
      if (endOfFirstLine > 0 && (scriptSource.startsWith("#!") || scriptSource.startsWith("//!"))) {
        document = Parser.parseTemplate(scriptSource.substring(endOfFirstLine));
      } else {
        document = Parser.parseTemplate(scriptSource);
      }
      return new TemplateExecutable(document);
    } catch (ParsingError e) {
      // Forward. Both exception are structurally similar.
      throw new SyntaxError(e, e.getLine(), e.getColumn());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkSyntax(final String scriptSource) throws SyntaxError {
    getExecutable(scriptSource);
  }

  private static class TemplateExecutable implements Executable {

    private final TemplateDocument _template;

    TemplateExecutable(final TemplateDocument template) {
      _template = template;
    }

    @Override
    public Object execute(final Map<String, Object> context) throws ExecutionException {
      final StringWriter out = new StringWriter();
      // Error output is discarded, and the collected standard output becomes the result string.
      execute(context, out, EmptyWriter.INSTANCE);
      return out.toString();
    }

    @Override
    public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
      try {
        // The context map is copied, so changes the evaluator makes to its map stay out of the
        // caller's map.
        final EvaluatorImpl evaluator = new EvaluatorImpl(new HashMap<>(context));
        evaluator.setErrorOut(err);
        evaluator.setOut(out);
        _template.print(evaluator);
        // This form writes only to the given writers and returns no value.
        return null;
      } catch (IOException e) {
        throw new ExecutionException(e);
      }
    }
  }
}
