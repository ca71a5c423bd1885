package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.impl.MethodImpl;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Template function wrapping the printed form of its one parameter in markup, e.g.
 * <code>bold(text)</code> gives <code>&lt;b&gt;text&lt;/b&gt;</code>.
 */
public class MarkupFunction extends MethodImpl {

  private final String _start;
  private final String _end;

  /**
   * @param name the function name
   * @param start the markup put before the value
   * @param end the markup put after the value
   */
  public MarkupFunction(final String name, final String start, final String end) {
    super(name, -1, -1);
    _start = start;
    _end = end;
  }

  @Override
  public void checkSyntax() throws ParsingError {
    // Checked at parse time, so eval can rely on getParameters().get(0) existing.
    if (getParameters().size() != 1) {
      throw new ParsingError("Exactly one parameter allowed for '" + getName() + "'!", getSourceLine(), getSourceColumn());
    }
  }

  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    // Printing goes to the evaluator's current writer, so the output is sent into a buffer for the
    // time of the call. That way the value lands between the start and end markup.
    final Writer officialOut = evaluator.getOut();
    final StringWriter out = new StringWriter();
    out.write(_start);
    evaluator.setOut(out);
    try {
      evaluator.print(getParameters().get(0));
    } finally {
      evaluator.setOut(officialOut);
    }
    out.write(_end);
    return out.toString();
  }
}
