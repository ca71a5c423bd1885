package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.Set;

/**
 * Signals that the implementing class represents a valve-state.
 * The valve-state may be produced by several {@link Condition}s, which can
 * be aggregated by a basic logical operation - like 'and'.
 *
 */
@GwtCompatible
public interface Condition extends Serializable
{
  /**
   * After instantiation and setting of required properties, this method is invoked.
   * It steers the checks for the internal setup of the condition.
   * For instance, if a {@link de.galbevo.firstspirit.forms.rules.With}-{@link Condition}'s {@link de.galbevo.firstspirit.forms.rules.With#getProvider()} method
   * does not provide a {@link de.galbevo.firstspirit.forms.rules.FactProvider}, this should result in a {@link IllegalStateException}.
   *
   * @throws IllegalStateException if one of the rules in the condition setup is violated.
   */
  void verify( FailureHandler failureHandler ) throws IllegalStateException;


  /**
   * Returns the root elements of nodes, this condition ranges over.
   * E.g. the {@link de.galbevo.firstspirit.forms.rules.With} /
   * {@link de.galbevo.firstspirit.forms.rules.Without} based conditions
   * provide the element-name at their node-path.
   *
   * @return all root element addresses the condition ranges over (nodepath root)
   */
  Set<String> getSources();


  /**
   * Checks, if this condition 'holds' on the facts associated through an {@link de.galbevo.firstspirit.forms.rules.Variable}.
   * In fact, this method aggregates the decision based on the given set of {@link de.galbevo.firstspirit.forms.rules.Variable}s.
   *
   * @param factBase      {@link FactBase} to resolves {@link de.galbevo.firstspirit.forms.rules.Variable}s
   * @param failureHandler {@link FailureHandler} to report failures to
   *
   * @return true, if the set of conditions is met, false otherwise.
   */
  boolean holdsOn( FactBase factBase, FailureHandler failureHandler ) throws FactBase.NoSuchFactException;
}
