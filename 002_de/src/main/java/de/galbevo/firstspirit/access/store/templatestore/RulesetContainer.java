package de.galbevo.firstspirit.access.store.templatestore;

/**
 * Represents an element which holds a ruleset definition.
 */
public interface RulesetContainer extends de.galbevo.firstspirit.store.access.templatestore.RulesetContainer
{
   /**
    * Returns the ruleset definition.
    */
   @Override
   String getRulesetDefinition();

   /**
    * Sets the ruleset definition.
    */
   @Override
   void setRulesetDefinition(final String definition);
}
