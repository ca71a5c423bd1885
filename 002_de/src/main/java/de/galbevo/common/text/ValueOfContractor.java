package de.galbevo.common.text;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Anzeigen der valueOf-Verpflichtung.
 * Parsen von Objekten zu Strings und umgekehrt.
 *
 */
public interface ValueOfContractor {

  class Invoke {

    /**
     * Erstellung einer statischen Instanz durch
     * {@link Class#getDeclaredMethod(String, Class...)} mit dem "valueOf"-String
     * Methode und dem {@link String Klassen-Type}-Parameter.
     *
     * Optional lässt sich das Objekt auch über {@link Method#invoke(Object, Object...)}
     * erzeugen.
     *
     * @param <T>
     *          Signatur
     * @param clasz
     *          Klasse eines Objektes
     * @param value
     *          Wert des Parameters
     * @return Öffentliche Klasse
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static <T> T valueOf(Class<T> clasz, Object value)
                    throws SecurityException, NoSuchMethodException, IllegalArgumentException,
                    IllegalAccessException, InvocationTargetException {
      // Only methods declared on this exact class are found; an inherited valueOf(String) yields
      // NoSuchMethodException.
      Method m = clasz.getDeclaredMethod("valueOf", String.class);
      // An instance method named valueOf is rejected with the same exception type as a missing
      // one.
      if (!Modifier.isStatic(m.getModifiers())) {
        throw new NoSuchMethodException(clasz.getName() + ".valueOf(String) is not static!");
      }
      // The first invoke argument is ignored for static methods. A value that is not a String
      // makes invoke throw IllegalArgumentException.
      return clasz.cast(m.invoke(clasz, value));
    }
  }

}
