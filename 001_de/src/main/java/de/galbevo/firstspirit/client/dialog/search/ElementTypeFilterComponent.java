/*
 * Shows the choices of an ElementTypeFilter as a combo box and writes the chosen element class
 * back into the filter. The entries are the keys of ElementTypeFilter.TYPES, with the null key
 * ("all types") first and the rest ordered by their localized display names. updateGui pushes the
 * filter's current value back into the box.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class ElementTypeFilterComponent extends SearchFilterComponent<ElementTypeFilter>
{
  private JComboBox _box;

  public ElementTypeFilterComponent(final GuiHost host, final ElementTypeFilter filter)
  {
    super(host, filter);
  }

  @Override
  void initGui()
  {
    setLayout(new BorderLayout());

    // The key set is copied into a Vector so it can be sorted; the null key is kept and becomes
    // the "All" entry.
    final Vector<Class<? extends StoreElement>> classes = new Vector<Class<? extends StoreElement>>(ElementTypeFilter.TYPES.keySet());
    Collections.sort(classes, new Comparator<Class<? extends StoreElement>>()
    {
      public int compare(final Class<? extends StoreElement> o1, final Class<? extends StoreElement> o2)
      {
        // null sorts before every class, so the "All" entry is always the first item; the other
        // entries compare their localized names case-insensitively, so a name starting with "b"
        // comes before one starting with "C".
        if (o1 == null)
        {
          return -1;
        }
        if (o2 == null)
        {
          return 1;
        }
        return getName(o1).compareToIgnoreCase(getName(o2));
      }
    });

    _box = new JComboBox(classes.toArray(new Class[classes.size()]));
    _box.setRenderer(new DefaultListCellRenderer()
    {
      @Override
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
      {
        // The box holds Class objects (or null). The renderer hands the default label the
        // localized name instead, so the item stored in the box stays the class.
        final Component component = super.getListCellRendererComponent(list, ElementTypeFilterComponent.this.getName((Class) value), index, isSelected, cellHasFocus);
        return component;
      }
    });
    _box.addActionListener(new AbstractAction()
    {
      public void actionPerformed(final ActionEvent e)
      {
        // Choosing the "All" entry stores null, which ElementTypeFilter.getStoreElementTypes maps
        // to a null type array.
        getFilter().set((Class) _box.getSelectedItem());
      }
    });

    add(_box);
  }

  /**
   * File, Picture, PageRef and null use fixed resource keys, and only the null label is put in
   * parentheses. Any other class takes the resource key from StoreElements features and falls back
   * to "???" when that key is null.
   */
  private String getName(final Class<? extends StoreElement> clazz)
  {
    if (clazz == null)
    {
      return "(" + getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.search_All") + ")";
    }
    else if (clazz == File.class)
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_FileTypeString");
    }
    else if (clazz == Picture.class)
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_PictureTypeString");
    }
    else if (clazz == PageRef.class)
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_PageMsg");
    }

    final String key = StoreElements.getFeatures(clazz).getResourceKey();
    if (key != null)
    {
      return getHost().getResourceBundle().getString(key);
    }

    return "???";
  }

  @Override
  void updateGui()
  {
    // In Swing this selection also fires the box's action event, so the listener writes the same
    // value back into the filter and leaves it unchanged.
    _box.setSelectedItem(getFilter().get());
  }
}
