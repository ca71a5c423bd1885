// Stands in for the template lexer (bound to a template and its template set) of the jsyntaxpane
// version the program was built with (no registry serves it): lexes as FirstSpiritLexer does; the
// broker, template and template set are taken but not needed for highlighting.
package jsyntaxpane;

public class TemplateLexer extends FirstSpiritLexer {

    public TemplateLexer(Object broker, Object template, Object templateSet) {
    }
}
