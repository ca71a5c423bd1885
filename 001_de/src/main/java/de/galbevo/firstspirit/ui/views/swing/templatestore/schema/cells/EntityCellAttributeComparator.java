/*
 * Orders attributes for display: non-composed attributes before ComposedAttribute ones, then key
 * attributes before non-key ones, then by name ignoring case. The renderer's column list and the
 * property sheet's column section both sort with this comparator.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells;

import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;

import java.io.Serializable;
import java.util.Comparator;

public class EntityCellAttributeComparator implements Comparator<Attribute<?>>, Serializable
{
  private static final long serialVersionUID = 1L;

  @Override
  public int compare( Attribute<?> attribute1, Attribute<?> attribute2 )
  {
    // compare by instanceof ComposedAttribute
    if ( attribute2 instanceof ComposedAttribute )
    {
      if ( ! ( attribute1 instanceof ComposedAttribute ) )
      {
        return -1;
      }
    }
    else
    {
      if ( attribute1 instanceof ComposedAttribute )
      {
        return 1;
      }
    }

    // compare by isKey
    if ( attribute1.isKey() )
    {
      if ( ! attribute2.isKey() )
      {
        return -1;
      }
    }
    else
    {if ( attribute2.isKey() )
    {
      return 1;
    }
    }

    // compare by name
    String name1 = attribute1.getName();
    String name2 = attribute2.getName();
    // A null name sorts before any non-null name, and two null names compare as equal.
    if ( name1 == null )
    {
      return name2 == null ? 0 : -1;
    }
    else if ( name2 == null )
    {
      return 1;
    }
    else
    {
      return name1.compareToIgnoreCase( name2 );
    }
  }
}
