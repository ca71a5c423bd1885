// Stands in for the template lexer of the jsyntaxpane version the program was built with (no
// registry serves it): templates are (X)HTML with instructions "$CMS_NAME(...)$" and comments
// "$-- ... --$". The markup is lexed by jsyntaxpane's XHTMLLexer; instructions become KEYWORD
// tokens and comments COMMENT tokens in place of the markup tokens they overlap.
package jsyntaxpane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Segment;

public class FirstSpiritLexer implements Lexer {

    private static final Pattern INSTRUCTION = Pattern.compile("(\\$--[\\s\\S]*?--\\$)|\\$CMS_[A-Z_]+(?:\\([^$]*\\))?\\$");

    private final Lexer _markup = new jsyntaxpane.lexers.XHTMLLexer();

    public FirstSpiritLexer() {
    }

    @Override
    public void parse(Segment segment, int ofst, List<Token> tokens) {
        final List<Token> instructions = new ArrayList<>();
        final Matcher matcher = INSTRUCTION.matcher(segment);
        while (matcher.find()) {
            final TokenType type = matcher.group(1) != null ? TokenType.COMMENT : TokenType.KEYWORD;
            instructions.add(new Token(type, ofst + matcher.start(), matcher.end() - matcher.start()));
        }
        final List<Token> markup = new ArrayList<>();
        _markup.parse(segment, ofst, markup);
        final List<Token> result = new ArrayList<>(instructions);
        for (Token token : markup) {
            if (!overlaps(token, instructions)) {
                result.add(token);
            }
        }
        Collections.sort(result);
        tokens.addAll(result);
    }

    private static boolean overlaps(Token token, List<Token> others) {
        for (Token other : others) {
            if (token.start < other.end() && other.start < token.end()) {
                return true;
            }
        }
        return false;
    }
}
