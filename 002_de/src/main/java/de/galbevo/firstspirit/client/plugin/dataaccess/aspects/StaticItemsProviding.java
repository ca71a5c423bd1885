package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.client.plugin.Item;

import java.util.Collection;

/**
 * (Optional) Root item in the CMS data access menu that is displayed all the time.
 * <p/>
 * This item is statically displayed as root node of the tree all the time. The Item is always visible before
 * {@link de.galbevo.firstspirit.client.plugin.dataaccess.NodeItem NodeItems} are loaded.
 * The {@link #getStaticItems()} method is only called once, during the session setup. The first session is set up as soon as
 * the first store is selected, so you only have to have enough time to provide the static items at this point. The
 * static item becomes not visible as soon as there is another store selected.
 */
public interface StaticItemsProviding {
  /**
   * The aspect type of this aspect.
   */
  DataAccessAspectType<StaticItemsProviding> TYPE = DataAccessAspectType.create(StaticItemsProviding.class);

  /**
   * Returns the data access items which represent the first level data access items
   * in the static item.
   * <p/>
   * The data access items are based on the context types {@link DataContextBinder} and the problem which
   * root element should be showed under the static item. If the static item is disabled from the plugin,
   * the items are added directly under the root context element of the store.
   *
   * @return collection of items to be displayed
   */
  Collection<? extends Item<BaseContext>> getStaticItems();
}
