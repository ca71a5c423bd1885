/*
 * Builds the action events the package pool view exchanges: event type constants, static factories
 * that pair each type with its payload, and event subclasses that also carry a target package.
 * Plain events keep their payload in the data slot of DefaultActionEvent, while
 * PackageElementActionEvent subclasses keep the package in a separate field, so a handler receives
 * both the package and the element it acts on.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;

import java.util.Collection;

/**
 * Events and Event Classes for the Package Pool.
 */
public class PackagePoolEvents
{

  /** edit a package - carries the package to edit */
  public static final ActionEventType EDIT_PACKAGE = new ActionEventType("edit_ppool_package");

  /** edit the properties of the currently edited package */
  public static final ActionEventType EDIT_PACKAGE_PROPERTIES = new ActionEventType("edit_ppool_package_properties");

  /** opens the graph for the specified element */
  public static final ActionEventType OPEN_GRAPH = new ActionEventType("open_ppool_graph");

  /** add the specified elements to the package */
  public static final ActionEventType ADD_TO_PACKAGE = new ActionEventType("add_to_package");

  /** a package is deleted - specify the id as long */
  public static final ActionEventType PACKAGE_DELETED = new ActionEventType("package_deleted");

  // Actions on editor pages

  /** remove the specified element from the package */
  public static final ActionEventType REMOVE_FROM_PACKAGE = new ActionEventType("remove_from_package");

  /** discard all changes to the package */
  public static final ActionEventType DISCARD_PACKAGE_EDIT = new ActionEventType("discard_package_edit");

  /** refresh the package */
  public static final ActionEventType REFRESH_PACKAGE = new ActionEventType("refresh_package");


  public static ActionEvent editPackage(Package pck)
  {
    return new DefaultActionEvent(EDIT_PACKAGE, pck);
  }

  public static ActionEvent openGraph(IDProvider element, Package targetPackage)
  {
    return new OpenGraphEvent(element, targetPackage);
  }

  public static ActionEvent editPackageProperties()
  {
    return new DefaultActionEvent(EDIT_PACKAGE_PROPERTIES);
  }

  /**
   * Wraps the single item as the event data, so it reaches handlers as one PackagePoolItem rather
   * than a one-element collection.
   */
  public static ActionEvent addToPackage(Package pck, PackagePoolItem element)
  {
    return new AddToPackageEvent(pck, element);
  }

  /**
   * Uses the same event class and type as the single-item variant, so the data of an
   * ADD_TO_PACKAGE event may be either one PackagePoolItem or a collection, and handlers must
   * check which.
   */
  public static ActionEvent addToPackage(Package pck, Collection<PackagePoolItem> elements)
  {
    return new AddToPackageEvent(pck, elements);
  }

  public static ActionEvent removeFromPackage(PackagePoolItem element)
  {
    return new DefaultActionEvent(REMOVE_FROM_PACKAGE, element);
  }

  public static ActionEvent refreshPackage()
  {
    return new DefaultActionEvent(REFRESH_PACKAGE);
  }

  public static ActionEvent discardPackageEdit()
  {
    return new DefaultActionEvent(DISCARD_PACKAGE_EDIT);
  }

  /**
   * The long id is autoboxed, so handlers read the data as a Long.
   */
  public static ActionEvent packageDeleted(long packageId)
  {
    return new DefaultActionEvent(PACKAGE_DELETED, packageId);
  }


  /**
   * The element or elements go in the inherited data and the package in its own field; the package
   * is stored as given, with no null check.
   */
  public static class PackageElementActionEvent extends DefaultActionEvent
  {
    private final Package _pck;

    public PackageElementActionEvent(final Package pck, final ActionEventType type, final Object data)
    {
      super(type, data);
      _pck = pck;
    }

    public Package getPackage()
    {
      return _pck;
    }

  }

  public static class AddToPackageEvent extends PackageElementActionEvent
  {
    public AddToPackageEvent(final Package pck, final Object data)
    {
      super(pck, ADD_TO_PACKAGE, data);
    }

  }

  public static class OpenGraphEvent extends PackageElementActionEvent
  {
    public OpenGraphEvent(final IDProvider element, final Package pck)
    {
      super(pck, OPEN_GRAPH, element);
    }

    /**
     * Narrows the return type so callers get the element without casting; the cast holds because
     * the constructor passes an IDProvider as the data.
     */
    @Override
    public IDProvider getData()
    {
      return (IDProvider) super.getData();
    }

  }

}
