package de.galbevo.firstspirit.store.access.templatestore;

/**
 * Interface to implemented to get access to a ruleset definition
 */
@Deprecated
public interface RulesetContainer
{

  /**
   * Returns the ruleset of the form.
   *
   * @return The ruleset or <code>null</code> if none is applied.
   */
  String getRulesetDefinition();


  /**
   * Sets the ruleset of the form.
   *
   * @param ruleSet The ruleset, the form should get or <code>null</code> to remove it.
   */
  void setRulesetDefinition(String ruleSet);

}
