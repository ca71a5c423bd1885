/*
 * Provides a boolean fact either as a fixed value or computed from a condition. When a condition
 * is set it takes precedence: the stored value is ignored and the sources are those of the
 * condition. Without one the fact is the constant value and has no sources.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.Set;

/**
 * {@link FactProvider} implementation for {@link Boolean} properties.
 *
 */
@GwtCompatible
public class BooleanFact implements FactProvider
{
  private static final long serialVersionUID = 1L;

  public BooleanFact()
  {
  }

  public static BooleanFact on( boolean value )
  {
    final BooleanFact booleanFact = new BooleanFact();
    booleanFact.setValue( value );
    return booleanFact;
  }

  /**
   * Returns FactProvider rather than BooleanFact; the value stays at its default false, which goes
   * unused because the condition wins.
   */
  public static FactProvider on( Condition condition )
  {
    final BooleanFact booleanFact = new BooleanFact();
    booleanFact.setCondition( condition );
    return booleanFact;
  }


  /**
   * Sets this object's boolean value.
   *
   * @param value the value to set
   */
  public void setValue( boolean value )
  {
    _value = value;
  }

  public boolean isTrue()
  {
    return _value;
  }

  /**
   * Sets this object's condition.
   *
   * @param condition the condition to set
   */
  public void setCondition( Condition condition )
  {
    this._condition = condition;
  }

  public Condition getCondition()
  {
    return _condition;
  }

  @Override
  public Set<String> getSources()
  {
    if ( _condition == null )
      return Collections.emptySet();
    return _condition.getSources();
  }

  @Override
  public Boolean provide( FactBase factBase, FailureHandler failureHandler )
  {
    if ( _condition == null )
      return _value;

    // The condition is evaluated anew on each call against the given fact base, with failures
    // reported to the supplied handler.
    return _condition.holdsOn( factBase, failureHandler );
  }


  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder( "BooleanFact{" ); // NOI18N
    if ( _condition == null )
      sb.append( "value=" ).append( _value ); // NOI18N
    else
      sb.append( "condition=" ).append( _condition ); // NOI18N

    sb.append( '}' );
    return sb.toString();
  }
  private Condition _condition;
  private boolean _value;
}
