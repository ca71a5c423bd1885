package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.parser.eval.Invoker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

/**
 * This comparator defines a total order for all {@link Object java objects} including {@code null}.
 * <p>
 *   If objects are of a different class, the Comparator compares the appropriate class name.
 *   If both objects are Numbers or both are CharSequences, they are converted to BigDecimal
 *   or String respectively and compared.
 * </p>
 * <p>
 *   Uses the {@code natural ordering} if for all other objects implementing {@link Comparable} (for example)
 *   if the are of the same class or an order defined by the two objects {@link Object#hashCode() hash codes}
 *   for all other objects.
 * </p>
 */
public class FailSafeComperator
	implements Comparator<Object>, Serializable
{
	public static final FailSafeComperator	instance	= new FailSafeComperator();

	private static final long serialVersionUID = 5922666118469176162L;

	private FailSafeComperator()
	{
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public int compare(Object a, Object b)
	{
		if (a == b)
			return 0; // a and b are the same object or both NULL
		else if (a == null)
			return -1; // a comes with an undefined or null value -> comes first
		else if (b == null)
			return 1; // b comes with an undefined or null value -> comes first

		// Same-class values use their natural order. Mixed numbers compare by BigDecimal value, so
		// Integer 2 and Double 2.0 are equal.
		if (a instanceof Comparable && b instanceof Comparable)
		{
			if (a.getClass() == b.getClass())
				return ((Comparable) a).compareTo(b);
			if (a instanceof Number && b instanceof Number)
			{
				BigDecimal _a = Objects.requireNonNull(Invoker.coerce(a, BigDecimal.class));
				BigDecimal _b = Objects.requireNonNull(Invoker.coerce(b, BigDecimal.class));

				return _a.compareTo(_b);
			}
			if (a instanceof CharSequence && b instanceof CharSequence)
			{
				String _a = Objects.requireNonNull(Invoker.coerce(a, String.class));
				String _b = Objects.requireNonNull(Invoker.coerce(b, String.class));

				return _a.compareTo(_b);
			}
		}

		// Same-class values that are not comparable are ordered by hash code; unequal objects with
		// equal hashes compare as 0.
		if (a.getClass() == b.getClass())
		{
			// means they are from the SAME CLASS
			int hashA = a.hashCode();
			int hashB = b.hashCode();
			return Integer.compare(hashA, hashB);
		}
		else
		{
			// other cases:
			// return the comparison of the class' type names
			String classNameA = comparableClassName(a);
			String classNameB = comparableClassName(b);
			return classNameA.compareTo(classNameB);
		}
	}

	/**
	 * Returns the class name of the specified instance.<br>
	 * In particular, it returns {@code N} for all subclasses of {@link Number} and {@code S} for all subclasses of
	 * {@link java.lang.CharSequence CharSequence}. This enables the Comparator to order a list containing different Objects
	 * of different classes but including more than one {@link Number}.
	 *
	 * @param instance
	 *          The instance of interest
	 * @return
	 *         The assigned class name fo the instance
	 */
	private String comparableClassName(Object instance)
	{
		if (instance instanceof Number)
			return "N";
		if (instance instanceof CharSequence)
			return "S";

		return instance.getClass().getName();
	}

	/**
	 * Keeps the singleton when deserialised.
	 */
	private Object readResolve()
	{
		return instance;
	}
}
