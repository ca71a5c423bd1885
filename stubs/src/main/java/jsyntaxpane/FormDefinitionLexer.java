// Stands in for the form-definition lexer of the jsyntaxpane version the program was built with (no
// registry serves it): form definitions are XML, lexed as such; the module kind and the editor's
// context are taken but not needed for highlighting.
package jsyntaxpane;

public class FormDefinitionLexer extends XmlLexer {

    public FormDefinitionLexer(Object kind, Object context) {
    }
}
