package de.galbevo.common.tools;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.NullSafe;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit {@link Object}-Objekten bereit.
 *
 */
public final class Objects
{
  @HideJavaDoc
  private Objects()
  {
  }

  /**
   * Verhindert das Vergleichen von Objekten bei einer möglichen Null-Referenz auf einem der Objekte.
   *
   * @param a Objekt A
   * @param b Objekt B
   * @return <code>true</code> bei Gleichheit der Objekte, <code>false</code> sonst
   */
  public static boolean equal( final Object a, final Object b )
  {
    // Delegates all null handling to NullSafe. The bound D extends T lets the default be a subtype
    // while the result keeps T.
    return NullSafe.equal( a, b );
  }

  /**
   * Überprüft auf NULL. Bei <code>null</code> wird ein Default-Objekt benutzt.
   * Es wird dabei ein zum auszuwertenden Typen abgeleiteter Wert erwartet.
   * Durch diese Vorgehensweise ist der zurückzuliefernde Typ der durch
   * die Typ-Hierarchie nächste Vorfahr.
   *
   * @param value Wert, auf welchen <code>null</code> geprüft wird
   * @param defaultValue Wert, der bei <code>null</code> zurückgeliefert wird
   * @return <code>defaultValue</code> bei <code>null</code>, sonst <code>value</code>
   */
  public static <T, D extends T> T nvl(T value, D defaultValue)
  {
    // The default is returned only when value is null, as the contract above describes.
    return NullSafe.nvl(value, defaultValue);
  }
}
