/*
 * Implements the template function truncate, which prints its first parameter into a
 * length-limited buffer and returns the kept text. eval swaps the evaluator's output for a
 * CroppingWriter. That writer throws a private IOException once its budget is used up. eval
 * catches the exception, restores the original writer and returns the buffer, which ends in an
 * ellipsis when text was cut.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;

public class TruncateFunction extends MethodImpl {

  public static final String NAME = "truncate";

  public TruncateFunction() {
    super(NAME, -1, -1);
  }

  /**
   * A third parameter is refused as it is added, so the error points at that parameter's own
   * source position.
   */
  @Override
  public void addParameter(final Expression param) throws ParsingError {
    if (getParameters().size() == 2) {
      throw new ParsingError("Only two parameters allowed for '" + getName() + "'!", param.getSourceLine(), param.getSourceColumn());
    }
    super.addParameter(param);
  }

  @Override
  public void checkSyntax() throws ParsingError {
    // Fewer than two parameters are caught only here.
    if (getParameters().size() != 2) {
      throw new ParsingError("Must provide data and max length as parameters!", getSourceLine(), getSourceColumn());
    }
  }

  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    final Expression maxCharsExpression = getParameters().get(1);
    final Object maxChars = maxCharsExpression.eval(evaluator);
    // Only a BigInteger counts as a natural number; any other result of the limit expression is
    // rejected.
    if (!(maxChars instanceof BigInteger)) {
      throw new EvalException("'" + maxCharsExpression + "' does not evaluate to a natural number!", maxCharsExpression, null);
    }

    final Writer officialOut = evaluator.getOut();
    final Writer croppingOut = new CroppingWriter(((Number) maxChars).longValue());
    evaluator.setOut(croppingOut);
    try {
      // When the exception stops printing early, the rest of the data is never printed.
      evaluator.print(getParameters().get(0));
    } catch (final MaxNumberOfCharactersReachedException ignored) {
      // expected
    }
    evaluator.setOut(officialOut);

    return croppingOut.toString();
  }

  private static class CroppingWriter extends Writer {

    public static final char ELLIPSIS = '\u2026';

    private final StringBuilder _text = new StringBuilder();
    private long _maxChars;
    private boolean _cropped;

    CroppingWriter(final long maxChars) {
      _maxChars = maxChars;
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
      // Each character spends one unit of budget. The first character that arrives after the
      // budget reaches zero marks the text cropped and aborts the write. Text exactly at the
      // limit, such as "abcde" with limit 5, stays uncropped and gets no ellipsis.
      for (int i = off; i < off+len; i++) {
        if (_maxChars == 0) {
          _cropped = true;
          throw new MaxNumberOfCharactersReachedException();
        }
        _text.append(cbuf[i]);
        _maxChars--;
      }
    }

    @Override
    public void flush() throws IOException {
      // do nothing
    }

    @Override
    public void close() throws IOException {
      _cropped = true;
      // After close the remaining budget is zero, so any later write throws and toString() adds
      // an ellipsis.
      _maxChars = 0;
    }

    @Override
    public String toString() {
      // When output was cut, the last kept character becomes the ellipsis. For example, limit 5
      // and "abcdefg" give "abcd…".
      if (_cropped && _text.length() > 0 && _text.charAt(_text.length()-1) != ELLIPSIS) {
        _text.setCharAt(_text.length()-1, ELLIPSIS);
      }
      return _text.toString();
    }
  }

  /**
   * Extends IOException so that it can pass through the Writer signatures and the print call up to
   * eval.
   */
  private static class MaxNumberOfCharactersReachedException extends IOException {
    private static final long serialVersionUID = 1L;
  }

}
