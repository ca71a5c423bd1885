/*
 * Represents a CMS_HEADER block as an ordered list of header values and header functions. Unless
 * the text equals the empty-header token, the constructor parses it with HeaderParser, which
 * receives this header, the function factory and the source position. printSource writes the
 * elements back as markup, and print hands each element to the evaluator in list order.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.firstspirit.access.template.CmsHeader;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.HeaderValue;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.AbstractPrintable;
import de.galbevo.firstspirit.parser.impl.Token;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CmsHeaderImpl extends AbstractPrintable implements CmsHeader {

  private final List<Printable> _headerElements;

  public CmsHeaderImpl(final String text, final FunctionFactory factory, final int line, final int column) {
    super(line, column);
    _headerElements = new ArrayList<Printable>();
    if (!text.equals(Token.TOKEN_CMS_HEADER_EMPTY.getText())) {
      parseHeader(text, factory);
    }
  }

  @Override
  public String getInfo() {
    return "CMS_HEADER";
  }

  private void parseHeader(final String text, final FunctionFactory factory) {
    // An IOException ends parsing silently, and the header keeps the elements it holds at that
    // point.
    try {
      final HeaderParser parser =
        new HeaderParser(this, factory, text, getSourceLine(), getSourceColumn());
      parser.parse();
    } catch (IOException e) { return; }
  }

  /**
   * Both add methods append in call order and require the value to also implement Printable, or
   * the cast throws ClassCastException.
   */
  public void add(final HeaderValue value) {
    _headerElements.add((Printable) value);
  }

  public void add(final HeaderFunction value) {
    _headerElements.add((Printable) value);
  }

  @Override
  public int getChildCount() {
    return _headerElements.size();
  }

  @Override
  public TemplateElement getChildAt(final int index) {
    return _headerElements.get(index);
  }

  @Override
  public void printSource(final PrintWriter out) {
    if(_headerElements.size() == 0) {
        out.print(Token.TOKEN_CMS_HEADER_EMPTY.getText());
    }
    out.println("<CMS_HEADER>");
    int len = _headerElements.size();
    for (int i = 0; i < len; i++)
    {
      getChildAt(i).printSource(out);
    }
    out.println("</CMS_HEADER>");
  }

  @Override
  public void print(final Evaluator evaluator) throws IOException {
    int len = _headerElements.size();
    // Header functions built on AbstractHeaderFunction store their values in the context when
    // printed rather than producing output.
    for(int i = 0; i < len; i++) {
        final Object element = _headerElements.get(i);
        if(element instanceof Printable) {
          evaluator.print((Printable)element);
        } else {
          final HeaderValue headerValue = (HeaderValue)element;
          evaluator.getContext().setVariableValue(headerValue.getVariableName(), headerValue);
        }
    }
  }
  
}
