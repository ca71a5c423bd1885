package de.galbevo.firstspirit.client.gui.navigation.homepage;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Interface für das Model der Daten, welche in einem {@link HomepageReportPanel} dargestellt werden.
 *
 * @param <T> Typ der Ergebnisse, z.B. {@link SearchResult}.
 */
public interface HomepageReportModel<T> {

  /**
   * Liefert eine eindeutige ID des Reports.
   * 
   * @return Report-ID
   */
  String getIdentifier();

  /**
   * Liefert ein Icon, welche der Report in Panels repräsentiert.
   *
   * @return {@link Icon} oder {@code null}.
   */
  Icon getIcon();

  /**
   * Liefert den Titel des Report-Panels.
   *
   * @return Titel des Report-Panels.
   */
  String getTitle();

  /**
   * Liefert den {@link HomepageReportTransferHandler} für das Report-Panel.
   * <p>
   * Optional.
   *
   * @return {@link HomepageReportTransferHandler}
   */
  HomepageReportTransferHandler<T> createTransferHandler();

  /**
   * Liefert die Komponente, welche die Ergebnisse liefert.
   *
   * @return Komponente, welche die Ergebnisse liefert.
   */
  HomepageReportProvider<T> createProvider();

  /**
   * Liefert den {@link HomepageReportRenderer} für jedes Element im Panel.
   *
   * @param list Liste
   * @return {@link HomepageReportRenderer} oder {@code null}.
   */
  HomepageReportRenderer<T> createRenderer(HomepageReportList<T> list);

  /**
   * Liefert die Aktion, welches bei Klick auf ein Ergebnis des Panels ausgeführt wird.
   * <p>
   * Optional.
   *
   * @return {@link ClickProcedure} oder {@code null}.
   */
  ClickProcedure<T> createClickProcedure();

  /**
   * Öffnet zusätzliche den Report (z.B. als Karteikarte), wenn verfügbar.
   */
  void open();

  /**
   * Interface für einen Klick auf ein Ergebnis der Liste.
   */
  public interface ClickProcedure<T> {
    /**
     * The mouse event is passed along so an implementation can place UI, such as a popup, at the
     * click position.
     */
    void onClick(T result, MouseEvent event);
  }
}
