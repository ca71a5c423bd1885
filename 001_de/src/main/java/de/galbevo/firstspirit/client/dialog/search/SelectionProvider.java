package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one selection list per Group. Groups are ordered TREE, LIST, DETAIL, and any change to a
 * group clears every group after it. Changes through clear, add and remove notify all listeners.
 */
class SelectionProvider
{
  /**
   * The declaration order is load-bearing. updateGroup uses ordinal() to find the groups to clear,
   * and getPrimaryGroup lets a later group win a timestamp tie.
   */
  public enum Group { TREE, LIST, DETAIL }

  private final Map<Group, List<IDProvider>> _map;
  private final Map<Group, Long> _updateMap;

  private final List<SelectionListener> _listeners;

  /**
   * Class constructor.
   */
  public SelectionProvider()
  {
    _map = new EnumMap<SelectionProvider.Group, List<IDProvider>>(SelectionProvider.Group.class);
    _updateMap = new EnumMap<SelectionProvider.Group, Long>(SelectionProvider.Group.class);
    for(final Group name: Group.values())
    {
      _map.put(name, Collections.synchronizedList(new ArrayList<IDProvider>()));
      // -1 means never updated, so any real timestamp is larger.
      _updateMap.put(name, -1L);
    }

    _listeners = new ArrayList<SelectionListener>();
  }

  /**
   * Returns the list of currently selected elements of the specified group.
   *
   * @param group group
   *
   * @return selected elements
   */
  public List<IDProvider> getSelection(final Group group)
  {
    // Callers get a read-only copy, so they cannot change the internal list.
    return Collections.unmodifiableList(new ArrayList<IDProvider>(_getSelection(group)));
  }

  /**
   * Returns the list of currently selected elements of the specified group.
   *
   * @param group group
   *
   * @return selected elements
   */
  private List<IDProvider> _getSelection(final Group group)
  {
    return _map.get(group);
  }

  public void clear(final Group group)
  {
    // Later groups are cleared here too, but listeners hear only about this group.
    updateGroup(group);
    _getSelection(group).clear();
    fireSelectionChanged(group);
  }

  public void clearAndSet(final Group group, final IDProvider element)
  {
    clearAndSet(group, element, false);
  }

  /**
   * Clears the selection in the specified group and adds the given element to the selection.
   *
   * @param group       group
   * @param element     content provider object
   * @param forceUpdate forces clearing and re-adding the element even if it is already the only selected one
   */
  public void clearAndSet(final Group group, final IDProvider element, final boolean forceUpdate)
  {
    final List<IDProvider> selection = _getSelection(group);

    // The list is rebuilt unless the element is already the only selected one. When nothing is
    // rebuilt, no timestamp is taken and no listener fires.
    if (selection.isEmpty() || selection.size() > 1 || forceUpdate || !selection.contains(element)) // <--- only single selection is affected
    {
      selection.clear();
      add(group, element);
    }
    else
    {
      final int match = selection.indexOf(element);
      if (match > -1)
      {
        // indexOf matched by equals. A non-identical match is replaced so that the list holds the
        // instance just passed in.
        if (!StoreElements.identical(element, selection.get(match))) // <--- comparison of selection version
        {
          selection.clear();
          add(group, element);
        }
      }
    }
  }

  /**
   * Clears the selection in the specified group and adds the given elements to the selection.
   *
   * @param group      group
   * @param elements   content provider objects
   */
  public void clearAndSet(final Group group, final List<IDProvider> elements)
  {
    // The plain clear fires nothing. addAll then stamps the group and fires exactly once.
    _getSelection(group).clear();
    addAll(group, elements);
  }

  /**
   * The check is order-insensitive and uses equals. It only tests that each selected element
   * occurs in elements, so duplicates can hide a change: [a, a] against [a, b] reports unchanged.
   */
  public boolean hasChanged(final Group group, final List<IDProvider> elements)
  {
    final List<IDProvider> selection = _getSelection(group);
    if (selection.size() == elements.size())
    {
      for (final IDProvider ip: selection)
      {
        if (!elements.contains(ip))
        {
          return true;
        }
      }
    }
    else
    {
      return true;
    }
    return false;
  }

  /**
   * Adds a provided content provider element to the selection in the specified group.
   *
   * @param group   given group
   * @param element content provider object
   *
   * @return if element was added or not to the selection in the specified group
   */
  public boolean add(final Group group, final IDProvider element)
  {
    return addAll(group, Collections.singletonList(element));
  }

  /**
   * Adds the provided content provider elements to the selection in the specified group.
   *
   * @param group   given group
   * @param elements content provider objects
   *
   * @return if elements were added or not to the selection in the specified group
   */
  public boolean addAll(final Group group, final List<IDProvider> elements)
  {
    // This runs even for an empty list, so later groups are cleared and listeners fire whether or
    // not anything was added. Duplicates are not rejected.
    updateGroup(group);
    final boolean result = _getSelection(group).addAll(elements);
    fireSelectionChanged(group);
    return result;
  }

  /**
   * Removes a provided content provider element from the selection in the specified group.
   *
   * @param group   given group
   * @param element content provider object
   *
   * @return if element was removed or not from the selection in the specified group
   */
  public boolean remove(final Group group, final IDProvider element)
  {
    return removeAll(group, Collections.singletonList(element));
  }

  /**
   * Removes the provided content provider elements from the selection in the specified group.
   *
   * @param group   given group
   * @param elements content provider objects
   *
   * @return if elements were removed or not from the selection in the specified group
   */
  public boolean removeAll(final Group group, final List<IDProvider> elements)
  {
    updateGroup(group);
    // As with addAll, later groups are cleared and listeners fire even when nothing was removed.
    final boolean result = _getSelection(group).removeAll(elements);
    fireSelectionChanged(group);
    return result;
  }

  /**
   * Reorders in place without touching timestamps or notifying listeners.
   */
  public void sort(final Group group, final Comparator<IDProvider> comparator)
  {
    Collections.sort(_getSelection(group), comparator);
  }

  /**
   * Clears every group after the given one and stamps them and the given one with the current
   * time. For example, updating LIST empties DETAIL.
   */
  private void updateGroup(final Group group)
  {
    for(final Group aGroup : Group.values())
    {
      // clear and update all following lists
      if (aGroup.ordinal() > group.ordinal())
      {
        _getSelection(aGroup).clear();
        _updateMap.put(aGroup, System.currentTimeMillis());
      }
    }
    _updateMap.put(group, System.currentTimeMillis());
  }

  /**
   * @param group group, check this group if it is the primary selection one.
   *
   * @return true if given group is the primary selection one. If all lists are empty, TREE is treated as primary.
   */
  public boolean isPrimarySelection(final Group group)
  {
    return getPrimaryGroup() == group;
  }

  /**
   * @return non-empty group with the latest update, or TREE if none
   */
  public Group getPrimaryGroup()
  {
    Group youngestSelection = Group.TREE;
    for(final Group aGroup : Group.values())
    {
      // Empty groups never count. With >=, a later group wins a tie. If every group is empty the
      // result stays TREE, even though TREE is empty.
      if (!_getSelection(aGroup).isEmpty() && (_updateMap.get(aGroup) >= _updateMap.get(youngestSelection)))
      {
        youngestSelection = aGroup;
      }
    }

    return youngestSelection;
  }

  public void refresh()
  {
    fireSelectionChanged(getPrimaryGroup());
  }

  public IDProvider getPrimarySelection()
  {
    final List<IDProvider> selection = getSelection(getPrimaryGroup());
    if (!selection.isEmpty())
    {
      // The first element of the primary group, or null when all groups are empty.
      return selection.get(0);
    }
    return null;
  }

  void registerSelectionListener(final SelectionListener listener)
  {
    // Plain list with no removal, so a listener stays registered for the provider's lifetime.
    _listeners.add(listener);
  }

  private void fireSelectionChanged(final Group group)
  {
    for (SelectionListener listener : _listeners)
    {
      // Each listener gets its own event holding a fresh copy of the selection.
      listener.selectionChanged(new SelectionEvent(this, group, getSelection(group)));
    }
  }
}
