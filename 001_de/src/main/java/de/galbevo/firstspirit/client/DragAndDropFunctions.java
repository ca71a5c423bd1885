package de.galbevo.firstspirit.client;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.io.EnhancedFile;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * Bietet diverse Funktionen für den Drag & Drop Prozess.
 */
public interface DragAndDropFunctions {

  /**
   * Gibt an, ob die Drag&Drop-Operation erlaubt werden soll
   *
   * @param dropAction die Drop-Aktion
   * @param flavors    The <code>DataFlavor</code> objects of the items being dragged
   * @param source     Die Quelle
   * @return true, wenn die Drag&Drop-Operation erlaubt ist
   */
  @Deprecated
  boolean isDropAllowed(int dropAction, DataFlavor[] flavors, Object source);

  /**
   * Setzt die Quelle bzw. das Quellenobjekt fuer Drag&Drop und die
   * zugehoerige Transferart.
   *
   * @param type   die Transferart
   * @param source Quelle bzw. Quellenobjekt fuer Drag&Drop
   * @see #getSource()
   * @see #getSource(boolean)
   */
  void setSource(int type, Object source);

  /**
   * Liefert die Quelle bzw. das Quellenobjekt der letzten Transferoperation zurueck.
   *
   * @return eine Instanz vom Typ <code>Pair</code>, welche die Transferart und
   *         die zugehoerige Quelle bzw. das Quellenobjekt enthaelt.
   * @see #setSource(int, Object)
   * @see #getSource()
   */
  Pair<Integer, Object> getSource(boolean overwrite);

  /**
   * Liefert die Quelle bzw. das Quellenobjekt der letzten Transferoperation zurueck.
   *
   * @return eine Instanz vom Typ <code>Pair</code>, welche die Transferart und
   *         die zugehoerige Quelle bzw. das Quellenobjekt enthaelt.
   * @see #setSource(int, Object)
   * @see #getSource(boolean)
   */
  Pair<Integer, Object> getSource();

  /**
   * Filtert eine Liste von Dateien fuer die Medienverwaltung.
   *
   * @param owner  das uebergeordnete Fenster
   * @param aFiles Liste der zu filternden Dateiobjekte
   * @return die gefilterte Liste der Dateien
   */
  List<EnhancedFile> processMediaFilter(Window owner, List<EnhancedFile> aFiles);

  /**
   * Gibt an, ob der uebergebene Typ zuweisbar ist.
   *
   * @param clazz der zu pruefende Typ
   */
  boolean isAssignableFrom(Class<?> clazz);

  /**
   * Returns the store elements carried by the transferable, each wrapped as a transfer item.
   * Unlike isDropAllowed it works on the transferable itself rather than only on its flavors.
   */
  List<TransferDataItem<GuiStoreElement>> getDraggedElements(Transferable transferable);
}
