package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

/**
 * Condition implementation, which checks on the existence of its arguments values inside the values of a given {@link de.galbevo.firstspirit.ui.gadgets.Gadget}.<br />
 * One has to ensure, that the {@link de.galbevo.firstspirit.ui.gadgets.GadgetDescriptor} of its {@link de.galbevo.firstspirit.ui.gadgets.GadgetDescriptor#getSetOfSupportedProperties()}
 * contains the element {@link de.galbevo.firstspirit.ui.gadgets.GadgetProperty#ENTRIES} as indicator, that hosting {@link de.galbevo.firstspirit.ui.gadgets.Gadget}
 * provides a value of type {@link java.util.Collection}.
 *
 */
@GwtCompatible
public class ContainsCondition extends AbstractFactBasedCondition
{
  private static final long serialVersionUID = 1L;

  public static ContainsCondition on( final String owner, FactProvider... factProviders )
  {
    final ContainsCondition condition = new ContainsCondition();
    // The owner is the source whose ENTRIES fact is looked up in holdsOn.
    condition.setSource( owner );

    // A null varargs array is allowed and adds no providers.
    if ( factProviders != null )
      for ( FactProvider factProvider : factProviders )
        condition.add( factProvider );

    return condition;
  }

  public String getSource()
  {
    return _source;
  }

  private void setSource( String source )
  {
    this._source = source;
  }

  @Override
  public Set<String> getSources()
  {
    Set<String> sources = super.getSources();
    sources.add( _source );
    return sources;
  }

  /**
   * Intentionally empty: this condition needs no providers, so the two-argument check of the base
   * class does not apply.
   */
  @Override
  public void verify( FailureHandler failureHandler ) throws IllegalStateException
  {
  }

  @Override
  public boolean holdsOn( final FactBase factBase, final FailureHandler failureHandler )
  {
    final Object entriesFact;
    try
    {
      entriesFact = factBase.getFact( _source, GadgetProperty.ENTRIES.name() );
    }
    catch ( FactBase.NoSuchFactException e )
    {
      // A source without an ENTRIES fact gives a warning and makes the condition false.
      failureHandler.warn( "The component '" + _source + "' does not support CONTAINS.", ContainsCondition.class ); // NOI18N
      return false;
    }

    if ( entriesFact instanceof Collection )
    {
      final Collection< ? > entries = (Collection< ? >) entriesFact;
      final LinkedList<FactProvider> factProviders = getFactProviders();
      // With no providers, any collection of entries satisfies the condition.
      if ( factProviders.isEmpty() )
        return true;
      for ( FactProvider factProvider : factProviders )
      {
        final Object fact = factProvider.provide( factBase, failureHandler );
        // Every provided fact must be present, and a null fact needs a null entry. A value that is
        // not a collection gives false.
        if ( !entries.contains( fact ) )
          return false;
      }

      return true;
    }

    return false;
  }

  private String _source;

}
