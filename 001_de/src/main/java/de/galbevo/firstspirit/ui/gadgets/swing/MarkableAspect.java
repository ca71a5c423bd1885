/*
 * Keeps the set of marks that are on and tells listeners only when a mark actually flips. A new
 * listener is at once told about every mark that is currently on. The listener set is created
 * lazily as a CopyOnWriteArraySet, so listeners can unregister while a notification is running,
 * and registering the same listener twice has no effect.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MarkableAspect implements Markable
{
  public final EnumSet<Mark> _marks = EnumSet.noneOf( Mark.class );

  public Set<MarkListener> _markListeners;

  @Override
  public boolean hasMark( final Mark mark )
  {
    return _marks.contains( mark );
  }

  @Override
  public void setMark( final Mark mark, final boolean on )
  {
    // Setting a mark to the state it already has changes nothing and notifies nobody.
    if( on != _marks.contains( mark ) )
    {
      if( on )
      {
        _marks.add( mark );
      }
      else
      {
        _marks.remove( mark );
      }
      for( MarkListener listener : getMarkListeners() )
      {
        listener.markChanged( mark, on );
      }
    }
  }

  @Override
  public void registerMarkChangeListener( final MarkListener listener )
  {
    getMarkListeners().add( listener );
    // The replay reports only marks that are on, never the ones that are off.
    for( Mark mark : _marks )
    {
      listener.markChanged( mark, true );
    }
  }

  @Override
  public void unregisterMarkChangeListener( final MarkListener listener )
  {
    getMarkListeners().remove( listener );
  }

  public Set<MarkListener> getMarkListeners()
  {
    if( _markListeners == null )
    {
      _markListeners = new CopyOnWriteArraySet<MarkListener>();
    }
    return _markListeners;
  }
}
