// Stands in for the form-definition syntax kit of the jsyntaxpane version the program was built
// with (no registry serves it): a SyntaxKit for the form-definition lexer; the editor's context is
// taken but not needed for highlighting.
package jsyntaxpane;

public class FormSyntaxKit extends SyntaxKit {

    public FormSyntaxKit(Lexer lexer, Object context) {
        super(lexer);
    }
}
