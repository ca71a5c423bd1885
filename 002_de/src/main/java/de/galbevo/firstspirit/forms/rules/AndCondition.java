/*
 * Holds only when every child condition holds, checking children in insertion order and stopping
 * at the first that fails, so later children are then not evaluated.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * Boolean and-Operator on a given set of {@link Condition} instances.
 *
 */
@GwtCompatible
public class AndCondition extends AbstractComposedCondition
{
  private static final long serialVersionUID = 1L;

  public AndCondition()
  {
  }

  @Override
  public boolean holdsOn( FactBase factBase, FailureHandler failureHandler )
  {
    for ( Condition condition : getConditions() )
      if ( !condition.holdsOn( factBase, failureHandler ) )
        return false;
    // With no children the loop is skipped and the result is true.
    return true;
  }

  @Override
  public String toString()
  {
    return "AndCondition{" + super.toString() + '}'; // NOI18N
  }
}
