// Stands in for the help-context hook of the jsyntaxpane version the program was built with (no
// registry serves it): names the help context for a position in a syntax document.
package jsyntaxpane;

public interface SyntaxHelpContext {

    /** The help context at the position, or null. */
    String getHelpContext(int position, SyntaxDocument document);
}
