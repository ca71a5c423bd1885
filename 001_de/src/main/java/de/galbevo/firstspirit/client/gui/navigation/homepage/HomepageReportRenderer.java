package de.galbevo.firstspirit.client.gui.navigation.homepage;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Interface für den Renderer einzelner Dashboard-Einträge (z.B. {@link SearchResult}).
 *
 * @param <T> Typs des Dashboard-Eintrages.
 */
public interface HomepageReportRenderer<T> extends ListCellRenderer<T> {

  /**
   * Liefert die Komponente, welche angezeigt wird, wenn die Maus über der Komponente steht.
   *
   * @param list Liste
   * @param result Wert, für welchen die Komponente geladen werden soll
   * @param index Index
   * @return Komponente, welche bei Mouseover verwendet werden soll
   */
  Component getMouseOverComponent(JList<T> list, T result, int index);

  /**
   * Der Renderer wird gestartet, wenn das Panel angezeigt wird. Ideal zum Laden von Icons etc.
   */
  void start();

  /**
   * Der Renderer wird geschlossen, wenn das Panel nicht mehr angezeigt wird.
   */
  void close();
}
