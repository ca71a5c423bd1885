/*
 * Binds XmlSuggester to the ruleset completion model and resolves the reference under the caret.
 * It does this by handing the attribute that contains the caret to the model.
 */
package de.galbevo.firstspirit.store.templatestore.source;

/**
 * XMLSuggester typed for ruleset definitions.
 */
public class RulesetDefinitionSuggester extends XmlSuggester {

    public RulesetDefinitionSuggester(RulesetDefinitionContext context) {
        super(new RulesetDefinitionCompletionModel(context));
    }

    @Override
    protected RulesetDefinitionCompletionModel getModel() {
        return (RulesetDefinitionCompletionModel)super.getModel();
    }

    @Override
    public ReferenceString findReference(String text, int caret) {
        XmlSuggestionsTokenizer.XmlNode node = getCurrentPosition(text, caret);
        if (node != null) {
            for (XmlSuggestionsTokenizer.XmlAttribute attr : node.attributes) {
                // Both bounds are inclusive, so a caret just after an attribute's last character
                // still counts. The first matching attribute wins.
                if (caret >= attr.start && caret <= attr.end) {
                    return getModel().findReference(node, attr);
                }
            }
        }
        return null;
    }
}
