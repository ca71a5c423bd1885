package de.galbevo.common.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Interface für Screenshots
 */
public interface ScreenShotTaker {
    /**
     * Konstante für Png als Format für Screenshot
     */
    String PNG = "png";

    /**
     * Sichert einen Screenshot vom Desktop als PNG.
     *
     * @param imageFilePath Pfad zum Sichern der PNG-Datei
     * @return Pfad zur geschriebenen Datei oder <code>null</code>, falls dieses Service für die
     * aktuelle Plattform nicht implementiert ist.
     */
    String saveDesktopAsPng(String imageFilePath);

    /**
     * Erstellt einen Screenshot vom Desktop.
     *
     * @return Screenshot oder <code>null</code>, falls dieses Service für die aktuelle Plattform
     * nicht implementiert ist.
     */
    BufferedImage takeDesktopScreenshot();

    /**
     * Erstellt einen Screenshot von einem Fenster.
     * Wenn im Vordergrund ausser einem Application-Fenster nichts anderes angezeigt wird,
     * dann wird ein Screenshot der möglicherweise aktiven Applikation erstellt.
     * Andernfalls ein Screenshot vom Desktop.
     *
     * @return Screenshot oder <code>null</code>, falls dieses Service für die aktuelle Plattform
     * nicht implementiert ist.
     */
    BufferedImage takeBestScreenshot();

    /**
     * Speichert einen Screenshot von einem bestimmten Component als PNG.
     *
     * @param component     Component
     * @param imageFilePath Datei, unter dem der Screenshot zu speichern ist
     * @return Name und Pfad der Datei oder <code>null</code>, falls dieses Service für die aktuelle Plattform
     * nicht implementiert ist.
     */
    String saveComponentAsPng(Component component, String imageFilePath);

    /**
     * Erstellt einen Screenshot von einem Component.
     *
     * @param component Component
     * @return Screenshot oder <code>null</code>, falls dieses Service für die aktuelle Plattform
     * nicht implementiert ist.
     */
    BufferedImage takeScreenshotOf(Component component);

    /**
     * Erstellt einen Screenshot von einem Bereich auf dem Bildschirm.
     *
     * @param rectangle Bereich
     * @return Screenshot als {@link java.awt.image.BufferedImage BufferedImage} oder <code>null</code>, falls dieses Service
     * für die aktuelle Plattform nicht implementiert ist.
     */
    BufferedImage takeScreenshot(Rectangle rectangle);

    /**
     * Liefert den konfigurierten Basis-Pfad für die Ergebnisse.
     *
     * @return den konfigurierten Basis-Pfad für die Ergebnisse.
     */
    String getBaseOutputPath();

    /**
     * Öffnet den Screenshot mit System-Programm-Default
     *
     * @param imageFilePath Pfad der PNG-Datei
     */
    void open(final String imageFilePath);

}
