package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import java.util.List;

/**
 * Die Schnittstelle zum Lieferanten.
 * <p>
 * Ein {@code CommodityContainer} liefert mit Hilfe der auftraggenden {@link TransferType}-Instanzen ihre Daten zurück.
 *
 */
public interface CommodityContainer
{
  /**
   * Liefert eine Kollektion an Elementen des durch den übergebenen {@code TransferType} definierten Typs, die vom {@code CommodityContainer} angeboten werden.
   *
   * @param <A>          Der in der Generizität angegebene Typ
   * @param transferType Der {@link TransferType}, der angibt, welche Elemente vom {@code CommodityContainer} geliefert werden sollen
   * @return Eine Kollektion von konkreten Elementen des gewünschten DataItem-Typs
   */
  <A> List<A> get(TransferType<A> transferType);

  /**
   * Gibt an, ob der {@code CommodityContainer} mehr als nur das gewünschte Datum liefern kann.
   *
   * @return {@code true}, wenn mehr als nur das gesetzte Element
   */
  boolean replace();
}
