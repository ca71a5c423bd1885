/*
 * Static collection operations for template expressions: size and emptiness checks, printing,
 * conversion to lists, sets and strings, the '+' operator, min and max, filter, map, distinct and
 * fold. Every method takes the evaluator as its first argument and uses it for output, warnings,
 * default expressions and context handling. printElement and nvl replace null elements with the
 * evaluator's default expression or log a warning. The String forms of filter and map become
 * lambdas through getLambdaFunction, and the comparators at the end rank null values last.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.Lambda;
import de.galbevo.firstspirit.parser.impl.FailSafeComperator;
import de.galbevo.firstspirit.parser.impl.MethodLambda;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.Range;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class CollectionEnhancer {
    private CollectionEnhancer() {
    }

    /**
     * the number of contained elements
     */
    @ApiDoc(comment = "the number of contained elements", since = "4.0.0")
    public static int size(final Evaluator evaluator, final Collection<?> c) {
        return c.size();
    }

    /**
     * Gives the same result as size.
     */
    public static int length(final Evaluator evaluator, final Collection<?> c) {
        return c.size();
    }

    /**
     * check if the collection contains any elment
     */
    @ApiDoc(comment = "check if the collection contains any elment", since = "4.0.0")
    public static boolean isEmpty(final Evaluator evaluator, final Collection<?> c) {
        return c.isEmpty();
    }

    /**
     * An empty collection prints [] and returns. The first element goes straight to
     * evaluator.print, and later ones go through printElement. So in [1, null, 3], the null is
     * replaced by the default expression and the output is bracketed and comma-separated.
     */
    public static void print(final Evaluator evaluator, final Collection<?> c) throws IOException {
        if (c.isEmpty()) {
            evaluator.getOut().write("[]");
            return;
        }
        // print a-la Java (with paranthesis)
        final Writer out = evaluator.getOut();
        out.write("[");
        final Iterator<?> it = c.iterator();
		evaluator.print(it.next());
        if(it.hasNext()) {
            do {
                out.write(", ");
                printElement(evaluator, it.next());
            } while(it.hasNext());
		}
        out.write("]");
    }

	/**
	 * A null value prints the default expression if one is set. Otherwise a warning is logged and
	 * nothing is written for that element.
	 */
	static void printElement(final Evaluator evaluator, final Object value) throws IOException {
		if(value != null) {
			evaluator.print(value);
		} else {
			final Object defaultExpression = evaluator.getDefaultExpression();
			if(defaultExpression != null) {
				evaluator.print(defaultExpression);
			} else {
				evaluator.logWarning("printing collection with <null> value - expression: " + evaluator.getTopStackElement());
			}
		}
	}

	/**
	 * Unlike the one-argument print, an empty collection writes nothing, and no brackets surround
	 * the output. String.valueOf turns a null delimiter into the text null.
	 */
	public static void print(final Evaluator evaluator, final Collection<?> instance, final Object delimiter) throws IOException {
        if (instance.isEmpty()) {
            return;
        }
        final Writer out = evaluator.getOut();
        final Iterator<?> it = instance.iterator();
        evaluator.print(it.next());
        if (it.hasNext()) {
            final String sDelimiter = String.valueOf(delimiter);
            do {
                out.write(sDelimiter);
                printElement(evaluator, it.next());
            } while (it.hasNext());
        }
    }

    /**
     * for loop support
     */
    public static <T> Iterator<T> iterator(final Evaluator evaluator, final Collection<T> c) {
        return c.iterator();
    }

    @ApiDoc(comment = "Converts an iterator to a list.", since = "4.2.14")
    public static <T> List<T>  toList(Evaluator evaluator, Iterator<T> it) {
        List<T> result = new ArrayList<T>();
        while (it.hasNext()) {
            result.add(it.next());
        }

        return result;
    }

    @ApiDoc(comment = "Converts a collection to a list.", since = "5.2.416")
    public static <T> List<T>  toList(Evaluator evaluator, Collection<T> collection) {
        // Returns a new list, so later changes to it do not affect the collection.
        return new ArrayList<T>(collection);
    }

    @ApiDoc(comment = "Converts an iterator to a set.", since = "4.2.14")
    public static <T> Set<T>  toSet(Evaluator evaluator, Iterator<T> it) {
        // Duplicates collapse, and iteration order is not kept, because the result is a HashSet.
        Set<T> result = new HashSet<T>();
        while (it.hasNext()) {
            result.add(it.next());
        }

        return result;
    }

    /**
     * adds the element to the collection (called for operator '+')
     */
    @ApiDoc(comment = "adds the element to the collection (called for operator '+')", since = "4.0.0")
    public static Collection plus(final Evaluator evaluator, final Collection c, final Object o) {
        // Changes the given collection in place and returns that same instance, so a + b alters a.
        // An unmodifiable collection makes add throw.
        c.add(o);
        return c;
    }

    /**
     * appends all elements to this collection (called for operator '+')
     */
    @ApiDoc(comment = "appends all elements to this collection (called for operator '+')", since = "4.0.0")
    public static Collection plus(final Evaluator evaluator, final Collection c, final Collection c2) {
        // The same in-place rule applies: every element of c2 is added to c, which is returned.
        c.addAll(c2);
        return c;
    }

    /**
     * appends all elements to this collection (called for operator '+')
     */
    @ApiDoc(comment = "appends all elements to this collection (called for operator '+')", since = "4.0.0")
    public static List plus(final Evaluator evaluator, final Range range, final Collection c) {
        // Builds a new list of the range's values followed by the elements of c; the range is left
        // unchanged.
        final List list = new ArrayList<Object>(range);
        list.addAll(c);
        return list;
    }

    /**
     * delivers the maximum element (only applicable if elements are compareable)
     */
    @ApiDoc(comment = "delivers the maximum element (only applicable if elements are compareable)", since = "4.0.0")
    public static Object max(final Evaluator evaluator, final Collection c) {
        // Null elements sort before all others, so max returns null only if every element is
        // null; min prefers non-null values as well.
        return Collections.max(c, FailSafeComperator.instance);
    }

    /**
     * delivers the maximum element concerning to the given comparator
     */
    @ApiDoc(comment = "delivers the maximum element concerning to the given comparator", since = "4.0.0")
    public static Object max(final Evaluator evaluator, final Collection c, final Comparator comparator) {
        // Like every max and min here, Collections.max throws NoSuchElementException on an empty
        // collection.
        return Collections.max(c, comparator);
    }

    /**
     * delivers the maximum element concerning to the given comparator
     */
    @ApiDoc(comment = "delivers the maximum element concerning to the given comparator", since = "4.0.0")
    public static Object max(final Evaluator evaluator, final Collection c, final Lambda lambda) {
        // The lambda is evaluated for both elements in every comparison, and the results are
        // ranked by FailSafeNullAtEndComparator, where null ranks above every non-null value. An
        // element whose lambda result is null is therefore picked as the maximum when present.
        return Collections.max(c, new LambdaComparator(lambda));
    }

    /**
     * delivers the minimum element (only applicable if elements are compareable)
     */
    @ApiDoc(comment = "delivers the minimum element (only applicable if elements are compareable)", since = "4.0.0")
    public static Object min(final Evaluator evaluator, final Collection c) {
        // Nulls rank above all other values here, so min returns a non-null element unless every
        // element is null.
        return Collections.min(c, FailSafeNullAtEndComparator.getInstance());
    }

    /**
     * delivers the minimum element concerning to the given comparator
     */
    @ApiDoc(comment = "delivers the minimum element concerning to the given comparator", since = "4.0.0")
    public static Object min(final Evaluator evaluator, final Collection c, final Comparator comparator) {
        return Collections.min(c, comparator);
    }

    /**
     * delivers the minimum element concerning to the given comparator
     */
    @ApiDoc(comment = "delivers the minimum element concerning to the given comparator", since = "4.0.0")
    public static Object min(final Evaluator evaluator, final Collection c, final Lambda lambda) {
        // Elements whose lambda result is null rank highest, so min picks one of them only if no
        // other results exist.
        return Collections.min(c, new LambdaComparator(lambda));
    }

    /**
     * delivers a filtered collection
     */
    @SuppressWarnings({"unchecked"})
    @ApiDoc(comment = "delivers a filtered collection", since = "4.0.0")
    public static Object filter(final Evaluator evaluator, final Collection c, final Lambda lambda) {
        // The result keeps the kind of input: a Set gives a HashSet, and anything else gives an
        // ArrayList in iteration order.
        final Collection target;
        if (c instanceof Set) {
            target = new HashSet(c.size());
        } else {
            target = new ArrayList(c.size());
        }
        for (final Object o : c) {
            // Only a result equal to Boolean.TRUE keeps the element; false, null or non-boolean
            // results drop it.
            if (Boolean.TRUE.equals(lambda.eval(o))) {
                target.add(o);
            }
        }
        return target;
    }

    /**
     * delivers a filtered collection, the last parameter converted to a lambda expression
     */
    @ApiDoc(comment = "delivers a filtered collection, the last parameter converted to a lambda expression", since = "4.0.0")
    public static Object filter(final Evaluator evaluator, final Collection c, final String lambda) throws Exception {
        // getLambdaFunction has already logged a parse failure; here the failure yields null
        // instead of a collection.
        try {
            final Lambda func = getLambdaFunction("filter", lambda, evaluator);
            return filter(evaluator, c, func);
        } catch (final ParsingError e) {
            // simply ignore the lambda body
            return null;
        }
    }

    /**
     * delivers a mapped collection
     */
    @SuppressWarnings({"unchecked"})
    @ApiDoc(comment = "delivers a mapped collection", since = "4.0.0")
    public static Object map(final Evaluator evaluator, final Collection c, final Lambda lambda) {
        // Equal mapped values merge in the HashSet, so {1, 2, 3} mapped by x % 2 gives two
        // elements.
        final Collection target;
        if (c instanceof Set) {
            // a Set is mapped to another set
            target = new HashSet(c.size());
        } else {
            target = new ArrayList(c.size());
        }
        for (final Object o : c) {
            target.add(lambda.eval(o));
        }
        return target;
    }

    /**
     * delivers a mapped collection, the last parameter converted to a lambda expression
     */
    @ApiDoc(comment = "delivers a mapped collection, the last parameter converted to a lambda expression", since = "4.0.0")
    public static Object map(final Evaluator evaluator, final Collection c, final String lambda) throws Exception {
        // Same handling as the String form of filter: a parse failure returns null.
        try {
            final Lambda func = getLambdaFunction("map", lambda, evaluator);
            return map(evaluator, c, func);
        } catch (final ParsingError e) {
            // simply ignore the lambda body
            return null;
        }
    }

    /**
     * filters a collection and returns only the first occurrence relating to a lambda expression
     */
    @SuppressWarnings({"unchecked"})
    @ApiDoc(comment = "filters a collection and returns only the first occurrence relating to a lambda expression", since = "4.1")
    public static Collection<?> distinct(final Evaluator evaluator, final Collection<?> c, final Lambda lambda) throws Exception {
        // The result is always an ArrayList in iteration order. An element is kept only when its
        // lambda key is not yet in distinctKeys, so a, ab, b keyed by first letter gives a, b.
        final Collection<Object> result = new ArrayList<Object>(c.size());
        final Set<Object> distinctKeys = new HashSet<Object>();
        for (final Object o : c) {
            if (distinctKeys.add(lambda.eval(o))) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * folds the collection with the given lambda expression and start value
     */
    @ApiDoc(comment = "folds the collection with the given lambda expression and start value", since = "4.0.0")
    @SuppressWarnings({"unchecked"})
    public static Object fold(final Evaluator evaluator, final Collection c, final Lambda lambda, final Map params) throws Exception {
        // extract initial parameter values
        if (params.size() == 0) {
            // params must hold exactly one entry, the accumulator name and its start value; an
            // empty map or more entries is rejected.
            throw new IllegalArgumentException("missing initial value for 'fold'");
        } else if (params.size() != 1) {
            throw new IllegalArgumentException("too many parameters for 'fold': " + params);
        }
        // The accumulator lives in a new context pushed on the evaluator, so the lambda can read
        // it by name, and each lambda result is stored back. With start 0 and a lambda adding the
        // element to the accumulator, [1, 2, 3] yields 1, 3, 6. An empty collection returns the
        // start value.
        final Context context = new ContextImpl(params, "lambda");
        final String varName = params.keySet().iterator().next().toString();
        Object result = context.getVariableValue(varName);
        evaluator.pushContext(context);
        try {
            for (final Object o : c) {
                result = lambda.eval(o);
                context.setVariableValue(varName, result);
            }
            return result;
        } finally {
            // Popping in finally restores the evaluator's context stack even when the lambda
            // throws.
            evaluator.popContext();
        }
    }

    /**
     * converts the collection to a string where the elements are separated by the provided delimiter
     */
    @ApiDoc(comment = "converts the collection to a string where the elements are separated by the provided delimiter", since = "4.0.0")
    @SuppressWarnings({"unchecked"})
    public static String toString(final Evaluator evaluator, final Collection c, final String delimiter) {
        // Elements are joined with the delimiter. nvl replaces nulls, so with no default
        // expression they become empty text after a logged warning.
        if (c.size() == 0) {
            return "";
        } else {
            final StringBuffer result = new StringBuffer();
            final Iterator it = c.iterator();
			final Object defaultExpression = evaluator.getDefaultExpression();
			result.append(nvl(it.next(), evaluator, defaultExpression));
            if (it.hasNext()) {
                do {
                    result.append(delimiter);
					result.append(nvl(it.next(), evaluator, defaultExpression));
                } while (it.hasNext());
            }
            return result.toString();
        }
    }

    /**
     * Short form for collection.map(attribute).toString(delimiter)
     */
    @ApiDoc(comment = "Short form for collection.map(attribute).toString(delimiter)", since = "4.0.0")
    public static String toString(final Evaluator evaluator, final Collection c, final String attribute, final String delimiter) throws Exception {
        // Each element's attribute is read through the evaluator. The delimiter is added only once
        // the buffer holds text, so values empty then x give just x. An Undefined result logs its
        // own warning and appends the default expression as it stands.
        if (c.size() == 0) {
            return "";
        } else {
            final StringBuffer result = new StringBuffer();
            final Object defaultExpression = evaluator.getDefaultExpression();
            for (final Object element : c) {
                if (result.length() > 0) {
                    result.append(delimiter);
                }
                final Object value = evaluator.getAttribute(element, attribute);
                if (value instanceof Undefined) {
                    ((Undefined) value).warn(evaluator);
                    result.append(defaultExpression);
                } else {
                    result.append(nvl(value, evaluator, defaultExpression));
                }
            }
            return result.toString();
        }
    }

	/**
	 * Returns o unless it is null. A null becomes the default expression, or empty text plus a
	 * logged warning when no default is set.
	 */
	private static Object nvl(final Object o, final Evaluator evaluator,
                              final Object defaultExpression) {
		if(o == null) {
			if (defaultExpression != null) {
				return defaultExpression;
			} else {
				evaluator.logWarning("printing collection with <null> value - expression: " + evaluator.getTopStackElement());
			}
			return "";
		}
		return o;
	}

	/**
     * make a (shallow) copy
     */
    @SuppressWarnings({"unchecked"})
    @ApiDoc(comment = "make a (shallow) copy", since = "4.0.0")
    public static Collection copy(final Evaluator evaluator, final Collection c) {
        // The copy keeps the kind of collection: a Set becomes a HashSet, so the order of a sorted
        // or linked set is lost, and anything else becomes an ArrayList.
        final Collection result;
        if (c instanceof Set) {
            result = new HashSet(c.size());
        } else {
            result = new ArrayList(c.size());
        }
        result.addAll(c);
        return result;
    }

    /**
     * checks if the provided element is contained
     */
    @ApiDoc(comment = "checks if the provided element is contained", since = "4.0.0")
    public static boolean contains(final Evaluator evaluator, final Collection c, final Object o) {
        return c.contains(o);
    }

    /**
     * checks if all elements of the provided element are contained
     */
    @ApiDoc(comment = "checks if all elements of the provided element are contained", since = "4.0.0")
    public static boolean containsAll(final Evaluator evaluator, final Collection c, final Collection other) {
        return c.containsAll(other);
    }

    /**
     * for case support
     */
    public static boolean isCase(final Evaluator evaluator, final Collection c, final Object o) {
        // Case matching on a collection is a membership test.
        return c.contains(o);
    }

    /**
     * converts all non-lambda expressions supplied as last method parameter to a lambda expression automatically
     */
    static Lambda getLambdaFunction(final String m, final String s, Evaluator evaluator) throws Exception {
        // Wraps s as the body of x -> x.s, parses it, logs a deprecation warning and evaluates the
        // result into a Lambda. On a parse failure, an error is logged and the ParsingError is
        // rethrown, which the String overloads of filter and map turn into null.
        try {
            final MethodLambda method = (MethodLambda) Parser.parseExpression(new StringReader("x -> x." + s));
            evaluator.logWarning("'" + m + "(\"" + s + "\")': syntax is deprecated, replace with '" + m + "(x -> x." + s + ")'");
            return method.eval(evaluator);
        } catch (final ParsingError e) {
            evaluator.logError("Parsing error for '" + s + "' at position " + (e.getColumn() - 12) + ": " + e.getFailure());
            throw e;
        }
    }

    /**
     * Calls print on each remaining element with no separators, consuming the iterator.
     */
    public static void print(final Evaluator evaluator, final Iterator<?> c) throws Exception {
        while (c.hasNext()) {
            evaluator.invokeMethod(c.next(), "print", Collections.emptyList());
        }
    }

    /**
     * Ranks null after every non-null value and compares two non-null values with
     * FailSafeComperator, so compare(null, 5) is 1 and compare(5, null) is -1.
     */
    public static final class FailSafeNullAtEndComparator implements Comparator {
        /**
         * Stateless shared instance, also used by LambdaComparator.
         */
        public static final Comparator instance = new FailSafeNullAtEndComparator();

        public static <T> Comparator<T> getInstance() {
            return (Comparator<T>) instance;
        }

        public int compare(final Object a, final Object b) {
            if (a == null) {
                if (b == null)
                    return 0;
                else
                    return 1;
            } else {
                if (b == null) {
                    return -1;
                } else {
                    return FailSafeComperator.instance.compare(a, b);
                }
            }
        }
    }

    /**
     * Orders elements by the results of the lambda, compared with nulls last.
     */
    public static final class LambdaComparator implements Comparator {
        private final Lambda _lambda;

        public LambdaComparator(final Lambda lambda) {
            _lambda = lambda;
        }

        public int compare(final Object o1, final Object o2) {
            final Object a = _lambda.eval(o1);
            final Object b = _lambda.eval(o2);
            return FailSafeNullAtEndComparator.instance.compare(a, b);
        }
    }
}
