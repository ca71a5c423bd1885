package de.galbevo.common.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Ein Komparator Basis-klasse in der die Richtung (ASC, DESC) geführt wird.
 *
 * @param <T> Typ der mit diesem Komparator verglichen werden kann
 *
 */
public abstract class AbstractComparator<T>
   implements Comparator<T>, Serializable
{
   /**
    * Versionsnummer für die Serialisierung.
    */
   private static final long serialVersionUID = 0L;

   /**
    * Richtung des Vergleichs: aufsteigend oder absteigend.
    */
   private boolean _ascending;

   /**
    * Standard-Konstruktor mit Voreinstellung aufsteigend.
    */
   public AbstractComparator()
   {
      this(true);
   }

   /**
    * Erzeugt einen Komparator mit absteigender oder aufsteigender Vergleichsrichtung.
    *
    * @param ascending
    *           <code>true</code> für aufsteigenden Vergleich, <code>false</code>
    *           für absteigenden Vergleich
    */
   public AbstractComparator(final boolean ascending)
   {
      _ascending = ascending;
   }

   /**
    * Gibt an, ob die Sortierung aufsteigend ist.
    *
    * @return <code>true</code> für aufsteigende Sortierung, <code>false</code>
    *         für absteigende Sortierung
    */
   public boolean isAscending()
   {
      return _ascending;
   }

   /**
    * Legt die Richtung des Vergleichs fest.
    *
    * @param flag
    *           <code>true</code> für aufsteigend, <code>false</code> für
    *           absteigend
    */
   public void setAscending(final boolean flag)
   {
      _ascending = flag;
   }

   /**
    * Vergleicht unter Berücksichtigung von Null-Referenzen und der Richtung; <code>null</code>
    * gilt als kleiner als jeder andere Wert, alle übrigen Fälle übernimmt {@link #doCompare}.
    */
   @Override
   public int compare(final T left, final T right)
   {
      // Identity, including both arguments being null, counts as equal before any direction
      // applies.
      if (left == right)
      {
         return 0;
      }
      int result;
      // Null sorts first when ascending, and last once the result is inverted for descending.
      if (left == null)
      {
         result = -1;
      }
      else if (right == null)
      {
         result = 1;
      }
      else
      {
         result = doCompare(left, right);
      }
      // if descending, just invert the result: desc = -(asc).
      if (_ascending)
      {
         return result;
      }
      // Negating Integer.MIN_VALUE gives Integer.MIN_VALUE, so doCompare should not return it.
      return -result;
   }

   /**
    * Führt den eigentlichen Vergleich ohne Berücksichtigung der Richtung
    * bzw. eine möglichen Null-Referenz durch.
    *
    * @param left
    *           linker Operand, dieser Wert ist nicht <code>null</code>
    * @param right
    *           rechter Operand, dieser Wert ist nicht <code>null</code>
    * @return ein negativer Wert wenn der linke Operand kleiner als der rechte
    *         ist, 0 bei Gleichheit, ansonsten ein positiver Wert
    */
   protected abstract int doCompare(final T left, final T right);

   /**
    * Liefert für von {@link Comparable} abgeleitete Typen einen aufsteigenden standard Komparator.
    *
    * @param <T>
    *           Er muss von {@link Comparable} ableiten
    * @return Aufsteigender Komparator
    */
   public static <T extends Comparable<T>> AbstractComparator<T> asc()
   {
      // One shared raw instance serves every T. It is unchecked, and setAscending on it would
      // change the order for all callers.
      return ComparableComperator.ASCENDING;
   }

   /**
    * Liefert für von {@link Comparable} abgeleitete Typen einen absteigenden standard Komparator.
    *
    * @param <T>
    *           Er muss von {@link Comparable} ableiten
    * @return Absteigender Komparator
    */
   public static <T extends Comparable<T>> AbstractComparator<T> desc()
   {
      return ComparableComperator.DESCENDING;
   }

   /**
    * Standard-Komparator basierend auf dem natürlichen Ordnen der Komparator-Typen, welche mit
    * dem {@link Comparable}-Interface implementiert sein müssen.
    *
    * @param <T>
    *           Er muss von {@link Comparable} ableiten
    */
   private static final class ComparableComperator<T extends Comparable<T>>
      extends AbstractComparator<T>
   {
      /**
       * Versionsnummer für die Serialisierung.
       */
      private static final long serialVersionUID = 0L;

      /**
       * Aufsteigender Komperator
       */
      static final ComparableComperator ASCENDING = new ComparableComperator(true);

      /**
       * Absteigender Komperator
       */
      static final ComparableComperator DESCENDING = new ComparableComperator(false);

      /**
       * Erzeugt einen Komparator mit der angegebenen Sortierrichtung.
       *
       * @param ascending
       *           <code>true</code> für aufsteigenden Vergleich, <code>false</code>
       *           für absteigenden Vergleich
       */
      public ComparableComperator(boolean ascending)
      {
         super(ascending);
      }

      /**
       * Führt den tatsächlichen Vergleich durch.
       */
      @Override
      protected int doCompare(final T left, final T right)
      {
         return left.compareTo(right);
      }
   }
}
