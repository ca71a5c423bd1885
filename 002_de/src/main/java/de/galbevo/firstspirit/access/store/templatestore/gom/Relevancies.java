package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Utility extending {@link Relevancy}.
 *
 * @see Relevancy
 */
public enum Relevancies {
  ;

  /**
   * Selects the stronger one of two {@linkplain Relevancy} options.
   * The order of relevancy increases from {@linkplain Relevancy#NONE none},
   * {@linkplain Relevancy#DEFAULT default} up to {@linkplain Relevancy#HIGH high},
   * and is equivalent to the order of their {@linkplain Relevancy#ordinal ordinal value}.
   *
   * @param first Relevancy
   * @param second Relevancy
   *
   * @return Relevancy
   *
   * @hide
   */
  public static Relevancy max(final Relevancy first, final Relevancy second) {
    // A null second argument yields first unchanged; a null first argument with a non-null second
    // throws NullPointerException.
    if (second == null)
      return first;
    // On equal levels first is returned; this relies on the declaration order NONE, DEFAULT, HIGH.
    return first.compareTo(second) >= 0 ? first : second;
  }

}
