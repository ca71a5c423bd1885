/*
 * Supplies the completion model with the ruleset container for reference lookups and the editor
 * names offered as source values.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;

import java.util.List;

public interface RulesetDefinitionContext {

    RulesetContainer getRulesetContainer();

    List<String> getEditorNames();
}
