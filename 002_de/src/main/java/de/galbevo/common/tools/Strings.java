package de.galbevo.common.tools;

import de.galbevo.common.HideJavaDoc;

import java.util.Collection;
import java.util.Iterator;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit {@link String}-Objekten bereit.
 *
 */
public final class Strings
{
  @HideJavaDoc
  private Strings()
  {
  }

  /**
   * Garantiert einen <code>String</code> statt <code>null</code>
   *
   * @param string String
   * @return String
   */
  public static String notNull( final String string )
  {
    // Only null is replaced; an empty string is returned unchanged.
    return string != null ? string : "";
  }

  /**
   * Prüft, ob der String <code>null</code> oder leer ist.
   *
   * @param s String
   * @return <code>true</code> falls String <code>null</code> oder leer ist, sonst <code>false</code>
   */
  public static boolean isEmpty( final String s)
  {
    return s == null || s.isEmpty();
  }

  /**
   * Implode-Funktion, nach dem Vorbild der PHP-Funktion.
   * @param collection Objekte, die man für den String verwenden will.
   * @param delimiter String der für die Erzeugung des joinStrings verwendet wird.
   * @return Eine String-Repräsentation der Strings des Objektarrays.
   */
  public static String implode(final Collection<?> collection, final String delimiter) {
    // Null elements are written as "null". An empty collection gives "", and a null collection
    // throws.
    StringBuilder buf = new StringBuilder();
      Iterator<?> iterator = collection.iterator();
      while (iterator.hasNext()) {
          buf.append(iterator.next());
          if (iterator.hasNext()) {
              // A null delimiter joins the elements with nothing between them. No delimiter
              // follows the last element.
              buf.append(notNull(delimiter));
          }
      }
      return buf.toString();
  }
}
