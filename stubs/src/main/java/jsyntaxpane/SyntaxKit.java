// Stands in for the syntax kit of the jsyntaxpane version the program was built with (the served
// de.sciss:jsyntaxpane has none under this name): a syntax-highlighting editor kit for a given
// lexer, handed on to jsyntaxpane's DefaultSyntaxKit. It adds no actions, line numbers or popup
// menu of its own: the editors using it bring theirs.
package jsyntaxpane;

import javax.swing.JEditorPane;

public class SyntaxKit extends DefaultSyntaxKit {

    public SyntaxKit(Lexer lexer) {
        super(lexer);
    }

    @Override
    public void addActions(JEditorPane editorPane) {
    }

    @Override
    public void addComponents(JEditorPane editorPane) {
    }

    @Override
    public void addPopupMenu(JEditorPane editorPane) {
    }
}
