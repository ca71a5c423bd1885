package de.galbevo.common.tools;

import java.awt.Color;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit {@link java.awt.Color}-Objekten bereit.
 *
 */
public enum Colors {
  ;
  /**
   * The channel weights add up to 1.0, so white gives a luminosity of 1.0 and black gives 0.0.
   */
  private static final double RED = 0.2126;
  private static final double GREEN = 0.7152;
  private static final double BLUE = 0.0722;
  private static final double GAMMA = 2.2;

  /**
   * Berechnet die absolute Helligkeit gemäß der standardisierten Formel.
   *
   * @param color Die Farbe, deren Luminanz berechnet werden soll
   *
   * @return Die Luminanz der Farbe
   */
  public static double luminosity(final Color color) {
    // Each channel is scaled to 0..1 and then linearised with the power GAMMA before weighting.
    // Alpha is ignored.
    double red = color.getRed() / 255.0;
    double green = color.getGreen() / 255.0;
    double blue = color.getBlue() / 255.0;

    return RED * Math.pow(red, GAMMA) + GREEN * Math.pow(green, GAMMA) + BLUE * Math.pow(blue, GAMMA);
  }

  /**
   * Interpoliert ausgehend von der {@code source}-Farbe und der {@code destination}-Farbe einen
   * Zwischenwert. Wenn amount 0.0 ist, wird als Ergebnis die {@code source}-Farbe zurückgegeben;
   * wenn amount 1.0 ist, ist das Resultat die {@code destination}-Farbe.
   *
   * @param source Ausgangsfarbe des Verlaufs
   * @param destination Endfarbe des Verlaufs
   * @param amount Wert zwischen 0 und 1
   *
   * @return Interpolierte Farbe in Abhängigkeit der übergebenen Werte.
   */
  public static Color interpolate(final Color source, final Color destination, final double amount) {
    // Bounds are inclusive, so both 0.0 and 1.0 are accepted. NaN fails both tests and gets
    // through.
    if ((amount < 0) || (amount > 1)) {
      throw new IllegalArgumentException("amount must in range of [0.0, 1.0]");
    }

    int red = interpolate(source.getRed(), destination.getRed(), amount);
    int green = interpolate(source.getGreen(), destination.getGreen(), amount);
    int blue = interpolate(source.getBlue(), destination.getBlue(), amount);

    // The alpha of both colours is dropped, so the result is always opaque.
    return new Color(red, green, blue);
  }

  private static int interpolate(final int source, final int destination, final double amount) {
    int difference = destination - source;

    Double adjustment = difference * amount;

    // intValue truncates toward zero. Red 0 to 255 at 0.5 gives 127. The clamp keeps the result
    // within Color's range.
    return Math.max(0, Math.min(255, source + adjustment.intValue()));
  }
}
