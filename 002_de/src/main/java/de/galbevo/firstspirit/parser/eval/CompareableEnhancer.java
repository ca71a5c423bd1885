/*
 * Comparison helpers for templates where only one side is Comparable.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

public class CompareableEnhancer {
    public static <T> int compareTo(final Evaluator evaluator, final T a, final Comparable<T> b) {
        // Negating keeps a's point of view: when b.compareTo(a) is negative, a is greater, and a
        // positive value is returned.
        return -b.compareTo(a);
    }

    public static <T> int compareTo(final Evaluator evaluator, final Comparable<T> a, final T b) {
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
