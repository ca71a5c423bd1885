/*
 * Runs a script while its template element is printed and feeds the result back into the output.
 * print adds the generation context to the script parameters and executes the script; a character
 * result is parsed as a template and printed, any other non-null result has its print method
 * called, and null prints nothing. Script failures are logged at this element's source position
 * instead of being thrown, except interruption and a generation stop.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.parser.AbstractTemplateElement;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

/**
 * TemplateElement that wraps script content.
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
final class ScriptWrapper extends AbstractTemplateElement implements Printable
{
  private final String _info;
  private final Executable _executable;
  /**
   * print writes "gc" and "context" into this map on every call, overwriting any entries under
   * those keys.
   */
  private final Map<String, Object> _params;

  ScriptWrapper(final String info, final Executable source, final Map<String, Object> params)
  {
    _info        = info;
    _executable  = source;
    _params      = params;
  }

  @Override
  @SuppressWarnings({"CatchGenericClass", "ProhibitedExceptionDeclared", "ProhibitedExceptionCaught"})
  public void print(final Evaluator evaluator) throws IOException
  {
    // The evaluator must be an AbstractGenerationContext; any other evaluator fails with
    // ClassCastException before the script runs.
    final AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;

    // add current generation context to parameters
    _params.put("gc", gc);
    _params.put("context", gc); // alias for gc

    try
    {
      // execute wrapped script
      final Object result = _executable.execute(_params);

      if (result != null)
      {
        if (result instanceof CharSequence)
        {
          // if result is character data, add it as new element to template
          final TemplateDocument document = ParserUtil.parseTemplate((result).toString());
          document.setInfo("parsed result of " + _info);
          evaluator.print(document);
        }
        else
        {
          // result object should contain a print() method
          evaluator.invokeMethod(result, "print", Collections.emptyList());
        }
      }
    }
    catch (final InterruptedException e)
    {
      // print may throw only IOException, so interruption is rethrown as InterruptedIOException
      // with the original as cause; GenerationStoppedException is caught before the generic
      // handler so it propagates instead of being logged.
      final InterruptedIOException interruptedIOException = new InterruptedIOException();
      interruptedIOException.initCause(e);
      throw interruptedIOException;
    }
    catch (final AbstractGenerationContext.GenerationStoppedException e)
    {
      // just re-throw, this is not an error
      throw e;
    }
    catch (final Exception e)
    {
      // create error
      evaluator.logError(getSourceLine(), getSourceColumn(), _info + " - " + e.getMessage(), e);
    }
  }

  @Override
  public String getInfo()
  {
    return _info;
  }

  @Override
  public boolean isAnonymous()
  {
    return false;
  }

  @Override
  public void printSource(final PrintWriter out)
  {
    // Shows the executable's string form as this element's source.
    out.print(_executable);
  }
}
