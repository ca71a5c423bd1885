package de.galbevo.common.tools;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.imaging.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit {@link java.awt.Image}-Objekten bereit.
 *
 */
public final class Images
{
  @HideJavaDoc
  private Images()
  {
  }

  /**
   * Erzeugt ein effizientes {@link java.awt.image.BufferedImage} aus einem <code>InputStream</code>.
   * Für optimale Performance sollte der <code>InputStream</code> wenn möglich gepuffert sein.
   * <p>
   * Dieser Aufruf ist gleichbedeutend mit {@link de.galbevo.common.imaging.ImageUtil#loadImageFromStream(InputStream)}.
   * Dabei wird im Unterschied zu den mitgelieferten Methoden in der Klasse
   * {@link javax.imageio.ImageIO} ein effizienterer Algorithmus eingesetzt, der das Laden verkürzen
   * und die Speicherbelegung reduzieren kann.
   *
   * @return Das gelesene Bild.
   * @see de.galbevo.common.imaging.ImageUtil#loadImageFromStream(InputStream)
   */
  public static BufferedImage fromStream( final InputStream stream )
  {
    // All loading behaviour, including null and error handling, is left to ImageUtil.
    return ImageUtil.loadImageFromStream(stream);
  }
}
