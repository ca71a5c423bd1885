/*
 * Keeps the fact providers of a fact-based condition in insertion order and derives shared
 * behaviour from them: the union of their sources, a warning when fewer than two providers exist,
 * and a bracketed text form. Subclasses supply holdsOn and read the providers through
 * getFactProviders, which returns the internal list itself.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Base class for {@link FactBasedCondition} implementations.
 *
 */
@GwtCompatible
public abstract class AbstractFactBasedCondition implements FactBasedCondition
{
  private static final long serialVersionUID = 1L;


  private LinkedList<FactProvider> _factProviders = new LinkedList<FactProvider>();


  protected AbstractFactBasedCondition()
  {
  }

  @Override
  public void add( FactProvider factProvider )
  {
    _factProviders.add( factProvider );
  }

  @Override
  public Set<String> getSources()
  {
    // A new mutable HashSet is returned on each call; ContainsCondition relies on this by adding
    // its own source to the result.
    Set<String> sources = new HashSet<String>();
    for ( FactProvider factProvider : _factProviders )
      sources.addAll( factProvider.getSources() );
    return sources;
  }

  public LinkedList<FactProvider> getFactProviders()
  {
    return _factProviders;
  }

  @Override
  public void verify( FailureHandler failureHandler ) throws IllegalStateException
  {
    if ( getFactProviders().size() < 2 )
      failureHandler.warn( "Fact based condition must have at least two arguments: " + toString(), getClass() ); // NOI18N
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    for ( FactProvider factProvider : _factProviders )
    {
      // The first provider opens with '[' and later ones get a leading comma, so providers a and b
      // give factProviders=[a,b]; none gives factProviders=].
      if ( builder.length() > 0 )
        builder.append( ',' );
      else
        builder.append( '[' );

      builder.append( factProvider );
    }
    builder.append( ']' );
    return "factProviders=" + builder.toString(); // NOI18N
  }
}
