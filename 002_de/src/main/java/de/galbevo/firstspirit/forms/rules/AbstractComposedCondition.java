/*
 * Keeps the child conditions of a composed condition in insertion order and derives shared
 * behaviour from them: the union of their sources, a warning when fewer than two children exist,
 * and a bracketed text form. Subclasses such as AndCondition supply holdsOn and read the children
 * through getConditions, which returns the internal list itself.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Base class for {@link ComposedCondition} implementations.
 *
 */
@GwtCompatible
public abstract class AbstractComposedCondition implements ComposedCondition
{
  private static final long serialVersionUID = 1L;

  private LinkedList<Condition> _conditions = new LinkedList<Condition>();

  protected AbstractComposedCondition()
  {
  }

  @Override
  public void add( Condition condition )
  {
    _conditions.add( condition );
  }

  @Override
  public Set<String> getSources()
  {
    // A new set is built on each call, so a source named by several children appears once.
    Set<String> sources = new HashSet<String>();
    for ( Condition condition : _conditions )
      sources.addAll( condition.getSources() );
    return sources;
  }

  public LinkedList<Condition> getConditions()
  {
    return _conditions;
  }

  @Override
  public void verify( FailureHandler failureHandler ) throws IllegalStateException
  {
    if ( getConditions().size() < 2 )
    {
      failureHandler.warn( "Combined condition must have at least two arguments: " + toString(), getClass() ); // NOI18N
    }
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    for ( Condition condition : _conditions )
    {
      // The first child opens with '[' and later ones get a leading comma, so children a and b
      // give conditions=[a,b]; with no children the result is conditions=].
      if ( builder.length() > 0 )
        builder.append( ',' );
      else
        builder.append( '[' );

      builder.append( condition );
    }
    builder.append( ']' );
    return "conditions=" + builder.toString(); // NOI18N
  }
}
