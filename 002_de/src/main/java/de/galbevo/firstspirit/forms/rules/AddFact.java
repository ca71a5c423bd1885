package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Date;
import java.util.Set;

/**
 * {@link FactProvider} decorator for numeric and {@link Date} properties. Will add its arguments value to the wrapped fact.
 *
 */
@GwtCompatible
public class AddFact implements FactProvider
{
  private static final long serialVersionUID = 1L;

  public AddFact()
  {
  }

  public static AddFact on( FactProvider wrapped, long value )
  {
    final AddFact addFact = new AddFact();
    addFact.setWrapped( wrapped );
    addFact.setValue( value );
    return addFact;
  }


  /**
   * Sets this {@link FactProvider}'s wrapped {@link FactProvider}.
   *
   * @param wrapped {@link FactProvider} to wrap
   */
  public void setWrapped( final FactProvider wrapped )
  {
    _wrapped = wrapped;
  }

  public FactProvider getWrapped()
  {
    return _wrapped;
  }


  /**
   * Sets this {@link FactProvider}'s value to add to the wrapped {@link FactProvider}'s value.
   *
   * @param value to add
   */
  public void setValue( final long value )
  {
    _value = value;
  }


  @Override
  public Set<String> getSources()
  {
    return _wrapped.getSources();
  }


  public long getValue()
  {
    return _value;
  }


  @Override
  public Object provide( final FactBase factBase, final FailureHandler failureHandler )
  {
    final Object value = _wrapped.provide( factBase, failureHandler );
    if ( value == null )
      return null;

    // Adds in long or double arithmetic. An Integer fact therefore comes back as a Long, so 5 plus
    // 3 gives 8L, and a Double comes back as a Double.
    if ( value instanceof Double )
      return ( (Double) value ) + _value;

    if ( value instanceof Integer )
      return ( (Integer) value ) + _value;

    if ( value instanceof Long )
      return ( (Long) value ) + _value;

    // For dates the value counts milliseconds, so adding 86400000 moves the date forward by one
    // day.
    if ( value instanceof Date )
      return new Date( ( (Date) value ).getTime() + _value );

    // For any other type the condition gets a null fact and a warning instead of an exception.
    failureHandler.warn( "unsupported type " + value.getClass(), AddFact.class ); // NOI18N
    return null;
  }


  @Override
  public String toString()
  {
    return super.toString() + '{' + // NOI18N
        _value + ',' +
        _wrapped +
        '}';
  }
  private FactProvider _wrapped;
  private long _value;
}
