package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.Lambda;
import de.galbevo.firstspirit.parser.impl.Range;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

/**
 * Template operations on java.util.List; most of them change the list passed in and return that
 * same instance rather than a copy.
 */
public final class ListEnhancer {

  /**
   * Singleton
   */
  private ListEnhancer() {
  }

  /**
   * Methode print fuer Listen; Listen, die das Interface RandomAccess implementieren, werden direkt ausgegeben.
   *
   * @param list Liste
   * @throws IOException IOException
   */
  public static void print(final Evaluator evaluator, final List<Object> list) throws IOException {
    final int len = list.size();
    if (len == 0) {
      evaluator.getOut().write("[]");
      // --- Optimierung: spezielle print - Methode nur aufrufen wenn Liste random access unterstuetzt ---
    } else if (list instanceof RandomAccess) {
      final Writer out = evaluator.getOut();
      out.write("[");
      final Object value = list.get(0);
      // Printing the first element before the loop means the separator goes only between elements,
      // so [1, 2] has no trailing ", ".
      CollectionEnhancer.printElement(evaluator, value);
      for (int i = 1; i < len; i++) {
        out.write(", ");
        CollectionEnhancer.printElement(evaluator, list.get(i));
      }
      out.write("]");
    } else {
      CollectionEnhancer.print(evaluator, list);
    }
  }

  /**
   * @param list      List<Object>
   * @param delimiter Objekt
   * @throws IOException IOException
   */
  @SuppressWarnings({"ConstantValue", "UnnecessaryToStringCall"})
  public static void print(final Evaluator evaluator, final List<Object> list, final Object delimiter) throws IOException {
    final int len = list.size();
    // An empty list prints nothing at all, not even "[]" as in the single-argument print.
    if (len == 0) {
      // do nothing
    } else if (list instanceof RandomAccess) {
      final String sDelimiter = String.valueOf(delimiter);
      final Writer out = evaluator.getOut();
      CollectionEnhancer.printElement(evaluator, list.get(0));
      for (int i = 1; i < len; i++) {
        out.write(sDelimiter);
        CollectionEnhancer.printElement(evaluator, list.get(i));
      }
    } else {
      CollectionEnhancer.print(evaluator, list, delimiter);
    }
  }


  /**
   * Stellt einen Wert in einer Liste unter dem angegebenen Index ein.
   *
   * @param list  Liste
   * @param index an der Stelle
   * @param value Wert
   * @return modifizierte Liste
   */
  public static List<Object> set(final Evaluator evaluator, final List<Object> list, final int index, final Object value) {
    // An index equal to the size appends, so a list can be grown one slot at a time; a larger
    // index lets List.set throw.
    if (list.size() == index) {
      list.add(value);
    } else {
      list.set(index, value);
    }
    return list;
  }


  /**
   * Holt eine SubList aus einer Liste mit Hilfe eines Ranges.
   *
   * @param list  Liste aus welcher die Elemente entnommen werden sollen
   * @param range Bereich
   * @return Liste
   */
  @SuppressWarnings("unchecked")
  public static Object get(final Evaluator evaluator, final List<Object> list, final Range range) {
    // The Range end is inclusive, hence the +1 for subList's exclusive end; the result is a view
    // backed by the list.
    return list.subList(range.getStart(), range.getEnd() + 1);
  }


  /**
   * Sortiert eine liste entsprechend ihrer Elemente.
   *
   * Liste muss {@link Comparable}-T enthalten.
   *
   * @param list  List<T>
   * @return list
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> List<T> sort(final Evaluator evaluator, final List<T> list) {
    // Sorts the list in place; the comparator puts nulls at the end.
    Collections.sort((List)list, CollectionEnhancer.FailSafeNullAtEndComparator.getInstance());
    return list;
  }


  /**
   * Sortiert eine liste gemaesz des uebergebenen Comperator.
   *
   * @param list  Liste
   * @param comperator <T>
   * @return sortierteListe
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <T> List<T> sort(final Evaluator evaluator, final List<T> list, final Comparator<T> comperator) {
    Collections.sort((List)list, comperator);
    return list;
  }


  /**
   * Sortiert eine liste gemaesz des uebergebenen Lambda - Ausdrucks.
   *
   * @param list  Liste welche sortiert werden soll.
   * @param lamda Ausdruck zur Bestimmung der Sortierung
   * @return sortierteListe
   */
  public static List<Object> sort(final Evaluator evaluator, final List<Object> list, final Lambda lamda) {
    Collections.sort(list, new CollectionEnhancer.LambdaComparator(lamda));
    return list;
  }


  /**
   * Sortiert eine liste gemaesz des uebergebenen Lambda - Ausdrucks.
   *
   * @param list  Liste welche sortiert werden soll.
   * @param lamda Ausdruck zur Bestimmung der Sortierung
   * @return sortierteListe, oder null wenn der Lambda - Ausdruck nicht geparsed werden kann
   * @throws Exception Exception
   */
  public static List<Object> sort(final Evaluator evaluator, final List<Object> list, final String lamda) throws Exception {
    try {
      return sort(evaluator, list, CollectionEnhancer.getLambdaFunction("sort", lamda, evaluator));
    } catch (ParsingError e) {
      // A lambda string that cannot be parsed yields null instead of an error.
      return null;
    }
  }


  /**
   * Dreht die Reihenfolge einer Liste um
   *
   * @param list zu drehende Liste
   * @return gedrehte Liste
   */
  public static List<Object> reverse(final Evaluator evaluator, final List<Object> list) {
    Collections.reverse(list);
    return list;
  }

  /**
   * @param list   Liste die das Element enthalten soll
   * @return erstes Element
   */
  public static Object first(final Evaluator evaluator, final List<Object> list) {
    if (list.size() == 0) {
      return null;
    }
    return list.get(0);
  }


  /**
   * @param list   Liste die das Element enthalten soll
   * @return letztes Element
   */
  public static Object last(final Evaluator evaluator, final List<Object> list) {
    if (list.size() == 0) {
      return null;
    }
    return list.get(list.size() - 1);
  }


  /**
   * Hängt ein Element an eine Liste an.
   *
   * @param list    Liste
   * @param element Element
   * @return Liste + Element
   */
  @SuppressWarnings({"unchecked"})
  public static Collection plus(final Evaluator evaluator, final List<Object> list, final Object element) {
    // A Range is copied into an ArrayList first, so the element is appended to a copy and the
    // range itself is never changed.
    if (list instanceof Range) {
      return CollectionEnhancer.plus(evaluator, new ArrayList(list), element);
    }
    return CollectionEnhancer.plus(evaluator, list, element);
  }


  /**
   * Hängt die Elemente einer Collection an eine Liste an.
   *
   * @param list    Liste
   * @param element Collection
   * @return Liste + Elemente
   */
  @SuppressWarnings({"unchecked"})
  public static Collection plus(final Evaluator evaluator, final List<Object> list, final Collection element) {
    if (list instanceof Range) {
      return CollectionEnhancer.plus(evaluator, new ArrayList(list), element);
    }
    return CollectionEnhancer.plus(evaluator, list, element);
  }


  /**
   * Schneidet eine Liste vorne ab: l.sublist(2)
   *
   * @param list  Liste
   * @param start Index ab welche Elemente ausgeschnitten werden sollen
   * @return gekuerzte Liste
   */
  public static List sublist(final Evaluator evaluator, final List<Object> list, final int start) {
    return subList(evaluator, list, start);
  }


  /**
   * Schneidet eine Liste vorne ab: l.subList(2)
   *
   * @param list  Liste
   * @param start Index ab welchem Elemente ausgeschnitten werden sollen
   * @return gekuerzte Liste
   */
  public static List subList(final Evaluator evaluator, final List<Object> list, final int start) {
    // A start past the end gives a new empty list rather than an IndexOutOfBoundsException;
    // otherwise the result is a view that shares storage with the list.
    return (start >= list.size()) ? new ArrayList<>() : list.subList(start, list.size());
  }


  /**
   * Schneidet eine Liste vorne die gewuenschte Anzahl an Elementen ab: l.sublist(2,4)
   *
   * @param list  Liste
   * @param start Index ab welchem Elemente ausgeschnitten werden sollen
   * @param end   Indexbereich für Elemente die ausgeschnitten werden sollen
   * @return List<Object>
   */
  public static List sublist(final Evaluator evaluator, final List<Object> list, final int start, final int end) {
    return subList(evaluator, list, start, end);
  }

  /**
   * Schneidet eine Liste vorne die gewuenschte Anzahl an Elementen ab: l.subList(2,4)
   *
   * @param list  Liste
   * @param start Index ab welchem Elemente ausgeschnitten werden sollen
   * @param end   Indexbereich für Elemente die ausgeschnitten werden sollen
   * @return List<Object>
   */
  public static List subList(final Evaluator evaluator, final List<Object> list, final int start, final int end) {
    // end is clamped to the size: on 3 elements, subList(1, 10) gives elements 1 and 2; a negative
    // start or end < start still throws.
    return (start >= list.size()) ? new ArrayList<>() : list.subList(start, Math.min(list.size(), end));
  }


  /**
   * Fuegt zwei Listen zusammen.
   *
   * @param a erste Liste
   * @param b zweite Liste
   * @return zusammengesetzte Liste
   */
  @SuppressWarnings({"ConstantConditions", "unchecked"})
  public static List add(final Evaluator evaluator, final List<Object> a, final List<Object> b) {
    // Liste a um b erweitern und modifizierte Liste a zurueckliefern
    a.addAll(b);
    return a;
  }


  /**
   * Method add for List
   *
   * @param list  List<Object>
   * @param value Objekt
   * @return List<Object>
   */
  public static List add(final Evaluator evaluator, final List<Object> list, final Object value) {
    list.add(value);
    return list;
  }
}
