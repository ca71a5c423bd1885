/*
 * Exposes a caller-supplied list as a Swing combo box model and tracks one selected item that need
 * not be in the list; only selection changes fire an event.
 */
package de.galbevo.firstspirit.common.gui;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class DelegatingComboBoxModel extends AbstractListModel implements ComboBoxModel
{
  private Object _selected;
  private List<?> _options;

  public DelegatingComboBoxModel(final List<?> options)
  {
    // The list is kept by reference, so later changes to it show through getSize and getElementAt.
    _options = options;
  }

  @Override
  public Object getSelectedItem()
  {
    return _selected;
  }

  @Override
  public void setSelectedItem(final Object anItem)
  {

    // A repeated selection, including null after null, returns early and fires no event.
    if ((_selected == null && anItem == null) || (_selected != null && _selected.equals(anItem)))
    {
      return; // nothing to do
    }
    _selected = anItem;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getElementAt(final int index)
  {
    return _options.get(index);
  }

  @Override
  public int getSize()
  {
    return _options.size();
  }
}
