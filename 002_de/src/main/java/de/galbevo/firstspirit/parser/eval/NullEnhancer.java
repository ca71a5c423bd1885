package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

public final class NullEnhancer {
  /**
   * Shared sentinel that templates see as null.
   */
  public static final Null NULL = new Null();


  /**
   * singleton
   */
  private NullEnhancer() {
  }


  /**
   * compares this item with any other.
   *
   * @return 0 wenn gleich, sonst -1 (so sind alle anderen Objekte größer)
   */
  public static int compareTo(final Evaluator evaluator, final Null instance, final Object b) {
    // NULL sorts below every value it does not equal.
    return instance.equals(b) ? 0 : -1;
  }


  /**
   * @return true if the other object is null or undefined
   */
  public static boolean equals(final Evaluator evaluator, final Null instance, final Object b) {
    return instance.equals(b);
  }


  public static boolean isNull(final Evaluator evaluator, final Null instance) {
    return true;
  }


  /**
   * @return true if instance is empty
   */
  public static boolean isEmpty(final Evaluator evaluator, final Null instance) {
    return true;
  }


  /**
   * @return der String "NULL"
   */
  public static String type(final Evaluator evaluator, final Null instance) {
    return "NULL";
  }


  /**
   * prints an error message.
   */
  public static void print(final Evaluator evaluator, final Null instance) {
    // Printing null writes nothing to the output and only logs an error.
    evaluator.logError("Expression delivers 'null'", null);
  }


  /**
   * @return "null"
   */
  public static String toString(final Evaluator evaluator, final Null instance) {
    return "null";
  }


  /**
   * @return null
   */
  @SuppressWarnings("rawtypes")
  public static Class getClass(final Evaluator evaluator, final Null instance) {
    return null;
  }


  /**
   * @return false
   */
  public static boolean isCase(final Evaluator evaluator, final Null instance,
                               Object b) {
    return false;
  }


  /**
   * NULL - Default - Typ
   */
  public final static class Null {
    Null() {
    }

    @Override
    public String toString() {
      return "null";
    }

    @Override
    public int hashCode() {
      return 513;
    }

    @Override
    public boolean equals(final Object obj) {
      // NULL equals itself, Java null and any Undefined.
      return obj == this || obj == null || obj instanceof Undefined;
    }

  }
}
