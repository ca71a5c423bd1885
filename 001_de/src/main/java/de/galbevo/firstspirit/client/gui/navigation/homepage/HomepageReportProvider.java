package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.BaseContext;

import java.util.List;

/**
 * Interface für die Suche von Result auf dem Dashboard-Panel.
 *
 * @param <T> Typ des suchbaren Objektes
 */
public interface HomepageReportProvider<T> {

  /**
   * Initialisiert den Suchvorgang
   *
   * @param context Kontaxt
   */
  void start(BaseContext context);

  /**
   * Liefert das nächst Paket von Ergebnissen oder {@code null}.
   * <p>
   * Wurden bereits alle Ergebnisse geliefert, muss {@code null} zurückgeliefert werden.
   *
   * @param count Anzahl gewünschter Ergebnisse
   * @return Ergebnisse oder {@code null}
   */
  List<T> getNext(int count);

  /**
   * Liefert, ob die Suche noch weitere Ergebnisse liefern kann.
   * @return {@code true}, wenn noch weitere Ergebnisse verfügbar sein können
   */
  boolean isRunning();

  /**
   * Liefert die Gesamtzahl verfügbarer Ergebnisse oder {@code -1}.
   *
   * @return Gesamtzahl der Ergebnisse oder {@code -1}
   */
  int getTotal();

  /**
   * Schließt die laufende Suche ab.
   */
  void close();
}
