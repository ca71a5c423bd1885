// Stands in for the ruleset-definition lexer of the jsyntaxpane version the program was built with
// (no registry serves it): rule sets are XML, lexed as such; the editor's and the ruleset's context
// are taken but not needed for highlighting.
package jsyntaxpane;

public class RulesetDefinitionLexer extends XmlLexer {

    public RulesetDefinitionLexer(Object context, Object rulesetContext) {
    }
}
