/*
 * Constant fact provider for a date: provide returns the stored Date whatever the fact base and
 * handler, and the fact has no sources because it reads no field.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * {@link FactProvider} for {@link Date} properties.
 *
 */
@GwtCompatible
public class DateFact implements FactProvider
{
  private static final long serialVersionUID = 1L;

  public DateFact()
  {
  }


  public static DateFact on( final Date value )
  {
    final DateFact fact = new DateFact();
    fact.setValue( value );
    return fact;
  }


  /**
   * Sets the wrapped date value.
   *
   * @param value the date to wrap
   */
  public void setValue( final Date value )
  {
    _value = value;
  }


  public Date getValue()
  {
    return _value;
  }


  @Override
  public Set<String> getSources()
  {
    return Collections.emptySet();
  }


  @Override
  public Object provide( final FactBase factBase, final FailureHandler failureHandler )
  {
    // The stored Date instance itself is handed out, not a copy; it is null until setValue or on
    // sets it.
    return _value;
  }


  @Override
  public String toString()
  {
    return super.toString() + '{' + _value + '}';
  }


  private Date _value;
}
