package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * Combines one or more {@link Condition} instances.
 *
 */
@GwtCompatible
public interface ComposedCondition extends Condition
{

  /**
   * Add a {@link Condition}.
   *
   * @param condition to add
   */
  void add( Condition condition );
}
