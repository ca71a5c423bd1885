/*
 * Carries settings for rule parsing: the handler that collects failures, the set of groups and
 * whether validation is on. The fluent setters return the same instance for chaining. Defaults are
 * an empty group set and validation enabled.
 */
package de.galbevo.firstspirit.forms.rules;

import java.util.HashSet;
import java.util.Set;

public final class RuleParsingContext
{
  private final FailureHandler _failureHandler;
  private Set<String> _groups;
  private boolean _validate;

  public static RuleParsingContext create(FailureHandler failureHandler)
  {
    return new RuleParsingContext(failureHandler);
  }

  RuleParsingContext(FailureHandler failureHandler)
  {
    _failureHandler = failureHandler;
    _groups = new HashSet<>();
    _validate = true;
  }

  public RuleParsingContext validate(boolean value)
  {
    _validate = value;
    return this;
  }

  /**
   * Keeps a reference to the given set, not a copy.
   */
  public RuleParsingContext groups(Set<String> value)
  {
    _groups = value;
    return this;
  }

  public FailureHandler getFailureHandler()
  {
    return _failureHandler;
  }

  public Set<String> getGroups()
  {
    return _groups;
  }

  public boolean isValidating()
  {
    return _validate;
  }

}
