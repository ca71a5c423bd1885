// Stands in for the XML lexer of the jsyntaxpane version the program was built with (the served
// de.sciss:jsyntaxpane has it as jsyntaxpane.lexers.XmlLexer, a final class): hands on to it.
package jsyntaxpane;

import java.util.List;

import javax.swing.text.Segment;

public class XmlLexer implements Lexer {

    private final Lexer _lexer = new jsyntaxpane.lexers.XmlLexer();

    public XmlLexer() {
    }

    @Override
    public void parse(Segment segment, int ofst, List<Token> tokens) {
        _lexer.parse(segment, ofst, tokens);
    }
}
